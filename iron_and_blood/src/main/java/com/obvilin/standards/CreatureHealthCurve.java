/*
 * Compresses large creature health values so that growth slows above a threshold.
 */
package com.obvilin.standards;

public final class CreatureHealthCurve {
    private CreatureHealthCurve() {}

    // Health above the threshold grows by a power curve; invalid input yields 1.
    public static double scale(double rawMaxHealth, double threshold, double exponent) {
        if (!Double.isFinite(rawMaxHealth) || rawMaxHealth <= 0.0D) {
            return 1.0D;
        }
        // Thresholds below 1 are raised to 1.
        double safeThreshold = Math.max(1.0D, threshold);
        if (rawMaxHealth <= safeThreshold) {
            return rawMaxHealth;
        }
        // Keeping the exponent within 0.1 to 1 means the result never exceeds the raw value.
        double safeExponent = Math.max(0.1D, Math.min(1.0D, exponent));
        // For raw 100, threshold 25 and exponent 0.5, this gives 25 * 4^0.5 = 50.
        return safeThreshold * Math.pow(rawMaxHealth / safeThreshold, safeExponent);
    }
}
