/*
 * Names the iron_and_blood:physiological damage type, makes sources of it for a given level, and
 * recognises sources of that type.
 */
package com.obvilin.status;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class ObviLinPhysiologicalDamage {
    private static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(
            Registries.f_268580_,
            new ResourceLocation("iron_and_blood", "physiological"));

    private ObviLinPhysiologicalDamage() {}

    public static DamageSource source(Level level) {
        // Each call creates a fresh source that wraps only the looked-up type, with no causing
        // entity attached.
        return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE));
    }

    public static boolean is(DamageSource source) {
        // A null source returns false instead of throwing.
        return source != null && source.m_276093_(TYPE);
    }
}
