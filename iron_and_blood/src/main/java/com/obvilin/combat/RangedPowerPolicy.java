package com.obvilin.combat;

public final class RangedPowerPolicy {
    private RangedPowerPolicy() {
    }

    // Saturating curve towards the category's maximum scale; the reference damage maps to a scale of 1.
    public static double shotScale(WeaponCategory category, double nativeDamage) {
        if (!Double.isFinite(nativeDamage) || nativeDamage <= 0.0D) {
            return 0.0D;
        }
        // maxScale must exceed 1. k makes referenceDamage map to exactly 1; for example, a maximum
        // of 2 gives k = ln 2.
        double maximum = category.maxScale();
        double k = -Math.log(1.0D - 1.0D / maximum);
        return maximum * (1.0D - Math.exp(-k * nativeDamage / category.referenceDamage()));
    }
}
