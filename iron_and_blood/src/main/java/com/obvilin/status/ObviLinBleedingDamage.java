/*
 * Names the iron_and_blood:bleeding damage type, builds sources of it from a level's registry
 * access, and tests whether a given source carries it.
 */
package com.obvilin.status;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class ObviLinBleedingDamage {
    private static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("iron_and_blood", "bleeding"));

    private ObviLinBleedingDamage() {}

    public static DamageSource source(Level level) {
        // Each call looks up the type holder again and creates a new source that has no attacker
        // or position.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE));
    }

    public static boolean is(DamageSource source) {
        // A null source yields false rather than an exception.
        return source != null && source.m_276093_(TYPE);
    }
}
