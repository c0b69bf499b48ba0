package com.obvilin.fleshbone.visual;

/**
 * Pure, finite rules for how much blood stains a weapon and how it is drawn.
 */
public final class WeaponBloodStainPolicy {
    private WeaponBloodStainPolicy() {
    }

    /**
     * Quantizes the stain down to steps of ten percent so only a bounded
     * number of texture variants exist.
     */
    public static double visualPercent(double stainPercent) {
        if (!Double.isFinite(stainPercent)) {
            return 0.0;
        }
        // A stain of 59.9 shows as 50, and anything below 10 shows as 0, which means no render
        // passes.
        return Math.floor(Math.max(0.0, Math.min(100.0, stainPercent)) / 10.0) * 10.0;
    }

    public static int renderPasses(double stainPercent) {
        double visual = visualPercent(stainPercent);
        if (visual <= 0.0) {
            return 0;
        }
        // A heavier stain gets a second pass.
        return visual >= 50.0 ? 2 : 1;
    }

    /**
     * Stain gained from one bleeding hit: partial, capped contact evidence
     * rather than a one-to-one copy of HP damage.
     */
    public static double gainPercent(double hpDamage, int bleedingSeverity) {
        if (!Double.isFinite(hpDamage) || hpDamage <= 0.0 || bleedingSeverity <= 0) {
            return 0.0;
        }
        // Damage is capped at 12 and severity at 3. Damage 20 with severity 5 gives 2.5 + 8.4 +
        // 7.5 = 18.4, which is capped to 15.
        double contact = Math.min(12.0, hpDamage) * 0.7;
        double bleeding = Math.min(3, bleedingSeverity) * 2.5;
        return Math.min(15.0, 2.5 + contact + bleeding);
    }
}
