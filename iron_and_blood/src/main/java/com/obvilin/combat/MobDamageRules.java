/*
 * Connects MobDamagePolicy to live entities: it reads the attacker's EntityStats override and the
 * global config flag, then applies the policy's decisions to WeaponStats.
 */
package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.EntityStatOverrideLoader;
import com.obvilin.data.EntityStats;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class MobDamageRules {
    private MobDamageRules() {
    }

    public static boolean usesVanillaDamage(LivingEntity attacker) {
        if (attacker == null) {
            return false;
        }
        // An absent override and a null vanillaMobDamage both end as null, which makes the policy
        // defer to ObviLinConfig.USE_VANILLA_MOB_DAMAGE.
        Boolean override = EntityStatOverrideLoader.resolve(attacker)
                .map(EntityStats::vanillaMobDamage)
                .orElse(null);
        return MobDamagePolicy.usesVanilla(
                !(attacker instanceof Player),
                ObviLinConfig.USE_VANILLA_MOB_DAMAGE.get(),
                override
        );
    }

    public static WeaponStats applyNaturalOverrides(LivingEntity attacker, WeaponStats stats) {
        EntityStats override = EntityStatOverrideLoader.resolve(attacker).orElse(null);
        if (override == null) {
            // Without an override, the same WeaponStats instance is returned unchanged.
            return stats;
        }
        MobDamagePolicy.DamagePair adjusted = MobDamagePolicy.applyNaturalOverrides(
                stats.bodyDamage(),
                stats.defenseDamage(),
                override.naturalBodyDamage(),
                override.naturalDefenseDamage(),
                override.naturalDamageMultiplier()
        );
        // Only the two damage values change; every other field is copied across from the incoming
        // stats.
        return new WeaponStats(
                adjusted.bodyDamage(),
                adjusted.defenseDamage(),
                stats.bleedingCapable(),
                stats.category(),
                stats.bleedingExplicitlyDisabled(),
                stats.staminaDamageMultiplier(),
                stats.stunMultiplier(),
                stats.naturalAttackType()
        );
    }
}
