/*
 * Supplies boss combat values for an entity by looking up a BossProfile on every call. The lookup
 * takes the loader's entry for the entity type if one exists, otherwise a fixed profile for either
 * of two specific types, otherwise the default profile. Most getters read a single profile field.
 * Defense is also scaled while the entity reports a perched phase, and max health is reconciled
 * with any user entity-stats override.
 */
package com.obvilin.combat;

import com.obvilin.data.BossProfile;
import com.obvilin.data.BossProfileLoader;
import com.obvilin.data.EntityStats;
import com.obvilin.data.EntityStatsUserOverrides;

import java.lang.reflect.Method;
import java.util.Locale;
import java.util.OptionalDouble;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

/**
 * Resolves combat values that belong to a boss encounter rather than to an ordinary entity-stat entry.
 *
 * Data-loaded boss profiles take precedence; the built-in profiles for the two vanilla bosses are fallbacks.
 */
public final class BossProfileResolver {
	private BossProfileResolver() {
	}

	public static double defenseOverride(LivingEntity entity, double fallbackDefense) {
		return defenseOverrideValue(entity).orElse(fallbackDefense);
	}

	public static OptionalDouble defenseOverrideValue(LivingEntity entity) {
		BossProfile profile = profile(entity);
		// A profile without a defense yields empty, which defenseOverride replaces with the
		// caller's fallback; for example, defense 30 with a perched multiplier of 0.5 gives 15
		// while perched.
		if (profile.defense() == null) return OptionalDouble.empty();

		double defense = profile.defense();
		if (isDragonPerched(entity)) defense *= profile.perchedDefenseMultiplier();
		return OptionalDouble.of(defense);
	}

	public static double damageTakenMultiplier(LivingEntity entity) {
		return profile(entity).damageTakenMultiplier();
	}

	public static double staminaDamageTakenMultiplier(LivingEntity entity) {
		return profile(entity).staminaDamageTakenMultiplier();
	}

	public static double woundedThresholdMultiplier(LivingEntity entity) {
		return profile(entity).woundedThresholdMultiplier();
	}

	public static double bleedingMultiplier(LivingEntity entity) {
		return profile(entity).bleedingMultiplier();
	}

	public static OptionalDouble maxHealthOverride(LivingEntity entity) {
		Double bossHealth = profile(entity).maxHealth();
		// The user override's max health is used only when it is present and non-null;
		// HealthOverrideReconciliationPolicy decides whether it or the profile's health wins.
		OptionalDouble localHealth = EntityStatsUserOverrides.resolve(entity.m_6095_())
			.map(EntityStats::maxHealth)
			.filter(value -> value != null)
			.map(OptionalDouble::of)
			.orElseGet(OptionalDouble::empty);
		return HealthOverrideReconciliationPolicy.selectBossHealth(localHealth,
			bossHealth == null ? OptionalDouble.empty() : OptionalDouble.of(bossHealth));
	}

	/**
	 * The profile's final stamina value, or empty if the profile sets none.
	 */
	public static OptionalDouble finalStaminaOverride(LivingEntity entity) {
		Double finalStamina = profile(entity).finalStamina();
		return finalStamina == null ? OptionalDouble.empty() : OptionalDouble.of(finalStamina);
	}

	public static double staminaMultiplier(LivingEntity entity) {
		return profile(entity).staminaMultiplier();
	}

	/**
	 * True if a data-loaded or built-in boss profile applies to the entity.
	 */
	public static boolean hasProfile(LivingEntity entity) {
		// Checks the same two types that builtinProfile handles, so a false result means profile
		// would return the default profile.
		return BossProfileLoader.get(entity.m_6095_()).isPresent()
			|| entity.m_6095_() == EntityType.f_20496_
			|| entity.m_6095_() == EntityType.f_20565_;
	}

	private static BossProfile profile(LivingEntity entity) {
		return BossProfileLoader.get(entity.m_6095_()).orElseGet(() -> builtinProfile(entity));
	}

	/**
	 * Consulted only when the loader has no entry for the entity's type.
	 */
	private static BossProfile builtinProfile(LivingEntity entity) {
		if (entity.m_6095_() == EntityType.f_20496_) {
			return new BossProfile(0.0D, 1.0D, 1.0D, 0.90D, 3.0D, 0.0D, 50.0D, 448.0D, 3.0D);
		}
		if (entity.m_6095_() == EntityType.f_20565_) {
			return new BossProfile(30.0D, 1.0D, 1.0D, 0.85D, 2.0D, 0.0D, 100.0D, 358.0D, 2.4D);
		}
		return BossProfile.defaultProfile();
	}

	private static boolean isDragonPerched(LivingEntity entity) {
		try {
			// The phase is found reflectively by public method name, so entity classes that lack
			// getPhaseManager or getCurrentPhase reach the caught exception and count as not
			// perched; otherwise the phase's lower-cased string is searched for "sitting" or
			// "landing".
			Method getPhaseManager = entity.getClass().getMethod("getPhaseManager");
			Object phaseManager = getPhaseManager.invoke(entity);
			Method getCurrentPhase = phaseManager.getClass().getMethod("getCurrentPhase");
			Object phase = getCurrentPhase.invoke(phaseManager);
			String text = String.valueOf(phase).toLowerCase(java.util.Locale.ROOT);
			return text.contains("sitting") || text.contains("landing");
		} catch (ReflectiveOperationException ignored) {
			return false;
		}
	}
}
