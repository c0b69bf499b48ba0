/*
 * Immutable output of one combat calculation: damage values, the defense figures behind them, and
 * the hit type.
 */
package com.obvilin.combat;

import com.obvilin.api.EffectiveHitType;

public record CombatResult(
    double hpDamage,
    double staminaDamage,
    double effectiveDefense,
    double weaponDefenseDamageBias,
    double attackDefenseDamageRatio,
    double noDamageThreshold,
    double minimumDamageRatio,
    EffectiveHitType effectiveHitType
) {
}
