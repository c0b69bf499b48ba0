/*
 * Holds per-boss tuning values. The nullable Double fields mean "not set," and defaultProfile
 * leaves them null while setting every multiplier to a neutral 1.0.
 */
package com.obvilin.data;

public record BossProfile(
        Double defense,
        double perchedDefenseMultiplier,
        double damageTakenMultiplier,
        double staminaDamageTakenMultiplier,
        double woundedThresholdMultiplier,
        double bleedingMultiplier,
        Double maxHealth,
        Double finalStamina,
        double staminaMultiplier
) {
    public static BossProfile defaultProfile() {
        return new BossProfile(null, 1.0, 1.0, 1.0, 1.0, 1.0, null, null, 1.0);
    }
}
