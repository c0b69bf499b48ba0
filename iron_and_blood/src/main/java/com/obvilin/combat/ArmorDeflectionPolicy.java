/*
 * Classifies a hit as an armor deflection when it dealt essentially no finite HP damage, was not
 * stopped by a shield, and the target either has an armor response or a positive finite defense.
 */
package com.obvilin.combat;

/** Pure rule for clearly visible armor deflections. */
public final class ArmorDeflectionPolicy {
    private static final double EPSILON = 1.0E-6D;

    private ArmorDeflectionPolicy() {}

    public static boolean isArmorDeflection(double hpDamage,
                                            boolean unblockedByShield,
                                            boolean targetHasArmorResponse,
                                            double effectiveDefense) {
        // Damage at or below 1.0E-6 counts as zero, while NaN or infinite damage never qualifies.
        if (!Double.isFinite(hpDamage) || hpDamage > EPSILON || !unblockedByShield) {
            return false;
        }

        return targetHasArmorResponse
            || Double.isFinite(effectiveDefense) && effectiveDefense > EPSILON;
    }
}
