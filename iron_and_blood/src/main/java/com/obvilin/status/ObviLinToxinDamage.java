/*
 * Builds and recognizes damage sources of the iron_and_blood toxin damage type, identified by a
 * fixed registry resource key.
 */
package com.obvilin.status;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.level.Level;

public final class ObviLinToxinDamage {
	private static final ResourceKey<DamageType> TYPE = ResourceKey.m_135785_(
			Registries.f_268580_, new ResourceLocation("iron_and_blood", "toxin"));

	private ObviLinToxinDamage() {
	}

	public static DamageSource source(Level level) {
		// The type is looked up in the given level's registry on every call rather than cached.
		return new DamageSource(level.m_9598_().m_175515_(Registries.f_268580_).m_246971_(TYPE));
	}

	public static boolean is(DamageSource source) {
		// A null source returns false instead of being checked.
		return source != null && source.m_276093_(TYPE);
	}
}
