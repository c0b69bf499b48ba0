/*
 * Turns a healing amount into a finite positive value, hands it to the body data when both exist,
 * and returns that value whether or not it was applied.
 */
package com.obvilin.fleshbone.recovery;

import com.obvilin.fleshbone.data.IBodyData;

public final class BodyHealingPolicy {
    private BodyHealingPolicy() {
    }

    public static double synchronize(IBodyData data, double allowedHealing) {
        double healing = finitePositive(allowedHealing);
        if (data != null && healing > 0.0) {
            data.applyEntityHealing(healing);
        }
        return healing;
    }

    /**
     * NaN, infinities, zero and negatives all become 0.0, so synchronize skips the call; for
     * example -3.0 returns 0.0.
     */
    private static double finitePositive(double amount) {
        return Double.isFinite(amount) && amount > 0.0 ? amount : 0.0;
    }
}
