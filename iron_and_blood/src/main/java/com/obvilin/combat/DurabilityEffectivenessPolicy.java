package com.obvilin.combat;

/**
 * Pure equipment-effectiveness curve.
 */
public final class DurabilityEffectivenessPolicy {

    private DurabilityEffectivenessPolicy() {
    }

    /**
     * @param condition normalized synthetic condition, where 1 is intact and 0 is broken.
     * @return effectiveness in the inclusive range 0.20..1.00.
     */
    public static double effectiveness(boolean enabled, double condition) {
        if (!enabled) {
            return 1.0D;
        }
        // Disabled or non-finite input means full effectiveness, not the 0.20 floor.
        if (!Double.isFinite(condition)) {
            return 1.0D;
        }
        double clamped = Math.max(0.0D, Math.min(1.0D, condition));
        // Example: condition 0.5 gives 0.2 + 0.8 × 0.518 ≈ 0.61.
        return 0.2D + 0.8D * Math.pow(clamped, 0.95D);
    }
}
