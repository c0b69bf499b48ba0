package com.obvilin.combat;

/**
 * Dose units and the six toxin tiers. Tier n begins at dose n, so Tier VI begins at 6; any load
 * above that stays Tier VI.
 */
public final class ToxinDoseModel {
    static final int MAX_TIER = 6;
    /**
     * Keeps a dose that lands on a tier boundary only through floating-point rounding in that
     * tier.
     */
    static final double TIER_EPSILON = 1.0E-9D;

    private ToxinDoseModel() {
    }

    /**
     * One exposure at a potency peaks in the middle of that potency's tier. For example, potency 1
     * gives 1.5 and potency 6 gives 6.5, so a single exposure shows its own tier at its peak and
     * then falls through the lower tiers as it is metabolized. Potency is clamped to 1..6.
     */
    public static double doseForPotency(int potency) {
        return Math.max(1, Math.min(MAX_TIER, potency)) + 0.5D;
    }

    /**
     * Non-finite doses and doses below 1 give tier 0. For example, 2.99 gives tier 2 and 42 gives
     * tier 6.
     */
    public static int tierForDose(double dose) {
        if (!Double.isFinite(dose) || dose + TIER_EPSILON < 1.0D) {
            return 0;
        }
        return (int) Math.min(MAX_TIER, Math.floor(dose + TIER_EPSILON));
    }
}
