/*
 * Maps a raw damage value onto a localized scale by comparing it with a reference pair, either in
 * proportion or along a power curve, then scales the result and caps it. Each non-finite input is
 * replaced by a fallback before use.
 */
package com.obvilin.combat;

public final class NaturalDamageCurve {
    private NaturalDamageCurve() {}

    public static double normalize(
            double originalDamage,
            double referenceRawDamage,
            double referenceLocalizedDamage,
            double balanceMultiplier,
            double exponent,
            double cap,
            boolean curved
    ) {
        // Inputs are floored at 0.1 so the division by referenceRaw can never be by zero. A zero
        // or non-finite balance multiplier becomes scale 0, which makes the result 0.
        double raw = Math.max(0.1, Double.isFinite(originalDamage) ? originalDamage : 0.1);
        double referenceRaw = Math.max(0.1, finiteOr(referenceRawDamage, 0.1));
        double referenceLocalized = Math.max(0.1, finiteOr(referenceLocalizedDamage, 0.1));
        double scale = Math.max(0.0, finiteOr(balanceMultiplier, 0.0));
        double safeCap = Math.max(0.1, finiteOr(cap, 0.1));
        // The curve compresses large hits. With raw 20, reference raw 10, reference localized 5,
        // exponent 0.5 and scale 1, it gives 5 × 2^0.5 ≈ 7.07, where the linear branch gives 10.
        // The exponent falls back to 0.68 and is held in [0.05, 1.0].
        double normalized = curved
                ? referenceLocalized * Math.pow(raw / referenceRaw, clamp(finiteOr(exponent, 0.68), 0.05, 1.0)) * scale
                : referenceLocalized * raw / referenceRaw * scale;
        return Math.min(safeCap, Math.max(0.0, normalized));
    }

    private static double finiteOr(double value, double fallback) {
        return Double.isFinite(value) ? value : fallback;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
