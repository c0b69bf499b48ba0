/*
 * Scales resolved physical HP damage by a configured multiplier, with zero-power contacts passing
 * through unscaled.
 */
package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

public final class PhysicalHpDamagePolicy {
    private PhysicalHpDamagePolicy() {}

    public static double apply(double resolvedHp, boolean zeroPowerContact) {
        return apply(
                resolvedHp,
                ObviLinConfig.PHYSICAL_HP_DAMAGE_MULTIPLIER.get(),
                zeroPowerContact
        );
    }

    // Zero-power contacts pass through without HP-domain multiplication.
    public static double apply(double resolvedHp, double multiplier, boolean zeroPowerContact) {
        // Non-finite or non-positive damage yields 0 before any other rule applies, including the
        // zero-power pass-through.
        if (!Double.isFinite(resolvedHp) || resolvedHp <= 0.0) {
            return 0.0;
        }
        if (zeroPowerContact) {
            return resolvedHp;
        }
        // A multiplier outside [0.1, 100] or non-finite falls back to 1.0 rather than being
        // clamped, so a value of 200 leaves damage unscaled.
        double scale = Double.isFinite(multiplier) && multiplier >= 0.1 && multiplier <= 100.0
                ? multiplier
                : 1.0;
        // Capping at Float.MAX_VALUE keeps the product within float range.
        return Math.min(Float.MAX_VALUE, resolvedHp * scale);
    }
}
