package com.obvilin.blood;

/**
 * Pure RNG and origin rules for corpse-owned ground-pool streams.
 */
public final class CorpseBloodPolicy {
    public static final double MAX_CENTER_OFFSET = 0.2D;

    private CorpseBloodPolicy() {
    }

    public static boolean shouldStart(boolean configuredEnabled, boolean ragdollPresent) {
        return configuredEnabled && ragdollPresent;
    }

    /**
     * Systemic bleeding at level three or above always yields three streams.
     * Otherwise two or three streams are chosen with equal probability.
     */
    public static int streams(boolean systemicBleeding, int bleedingLevel, double unitSample) {
        if (systemicBleeding && bleedingLevel >= 3) {
            return 3;
        }
        return finiteUnit(unitSample) < 0.5D ? 2 : 3;
    }

    /**
     * Uniformly distributed horizontal offset within a disc of radius
     * {@link #MAX_CENTER_OFFSET} around the corpse origin.
     */
    public static Offset centerOffset(double radiusUnit, double angleUnit) {
        // The square root keeps points uniform over the disc's area rather than bunched at the
        // center. A sample of 0.25 gives radius 0.1, half of MAX_CENTER_OFFSET.
        double radius = MAX_CENTER_OFFSET * Math.sqrt(finiteUnit(radiusUnit));
        double angle = finiteUnit(angleUnit) * Math.PI * 2.0D;
        return new Offset(Math.cos(angle) * radius, Math.sin(angle) * radius);
    }

    /**
     * Non-finite samples become 0 and the rest are clamped to [0, 1]. So NaN picks two streams and
     * a zero-radius offset.
     */
    private static double finiteUnit(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    public record Offset(double x, double z) {
    }
}
