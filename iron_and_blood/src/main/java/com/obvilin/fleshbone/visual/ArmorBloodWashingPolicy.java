/*
 * Sets the fixed wash rate and decides when worn armor may be washed. It also predicts how much
 * stain remains after a given number of submerged ticks.
 */
package com.obvilin.fleshbone.visual;

public final class ArmorBloodWashingPolicy {
    public static final double PERCENT_PER_TICK = 5.0;

    private ArmorBloodWashingPolicy() {
    }

    public static boolean canWashArmor(boolean removalRequired, boolean worn) {
        // Returns false only when removal is required and the armor is worn.
        return !removalRequired || !worn;
    }

    /**
     * The initial value is clamped to 0–100 (NaN counts as 0) and negative ticks count as 0. From
     * 42%, 5 ticks leave 42 − 25 = 17, and 9 ticks leave 0.
     */
    public static double remainingPercent(double initialPercent, int submergedTicks) {
        double initial = Double.isFinite(initialPercent)
                ? Math.max(0.0, Math.min(100.0, initialPercent))
                : 0.0;
        return Math.max(0.0,
                initial - Math.max(0, submergedTicks) * PERCENT_PER_TICK);
    }
}
