/*
 * Bundles the inputs of one attack for CombatCalculator as an immutable record. The attacker may
 * be null; the calculator reads the weapon stats, defense values, armor response, direction, block
 * type, raw damage, and the target's broken and exposed flags.
 */
package com.obvilin.combat;

import com.obvilin.api.BlockType;
import com.obvilin.api.DirectionType;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

public record CombatContext(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        float originalDamage,
        WeaponStats weaponStats,
        double defense,
        double defenseFloorBase,
        ArmorResponse armorResponse,
        DirectionType direction,
        BlockType blockType,
        boolean targetBroken,
        boolean targetExposed,
        double counterExposedDefenseControlLoss,
        double exhaustedMinimumBodyDamageRatio,
        int targetShakenLevel,
        double targetStamina,
        double targetMaxStamina) {
}
