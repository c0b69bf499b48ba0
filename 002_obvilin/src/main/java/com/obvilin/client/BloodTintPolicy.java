/*
 * Maps a droplet's age in ticks to a blood colour that darkens from fresh red to dark over 600
 * ticks at a fixed alpha of 0.86. Whole-tick ages read a table filled once at class load;
 * fractional ages are computed on demand.
 */
package com.obvilin.client;

import net.minecraft.util.Mth;

public final class BloodTintPolicy {
    public static final int FRESH_TO_DARK_TICKS = 600;
    public static final float ALPHA = 0.86F;

    private static final float FRESH_R = 0.62F, DARK_R = 0.30F;
    private static final float FRESH_G = 0.03F;
    private static final float FRESH_B = 0.018F;
    private static final float DARK_G = 0.0F, DARK_B = 0.0F;
    private static final Tint[] TICKS = new Tint[FRESH_TO_DARK_TICKS + 1];

    static {
        for (int age = 0; age < TICKS.length; age++) TICKS[age] = calculate(age);
    }

    private BloodTintPolicy() {}

    /**
     * Ages at or below zero and at or above 600 clamp to the end entries; only fractional ages in
     * between are recomputed.
     */
    public static Tint atAge(float age) {
        if (age <= 0.0F) return TICKS[0];
        if (age >= FRESH_TO_DARK_TICKS) return TICKS[FRESH_TO_DARK_TICKS];
        if (age == (int) age) return TICKS[(int) age];
        return calculate(age);
    }

    private static Tint calculate(float age) {
        float progress = Mth.m_14036_(age / FRESH_TO_DARK_TICKS, 0.0F, 1.0F);
        // Ease-out: blood darkens quickly at first, then slows down.
        float dryProgress = 1.0F - (1.0F - progress) * (1.0F - progress);
        // Progress 0.5 (age 300) gives a dry progress of 1 - 0.5 * 0.5 = 0.75, so the colour is
        // three quarters of the way to dark halfway through.
        return new Tint(
                Mth.m_14179_(dryProgress, FRESH_R, DARK_R),
                Mth.m_14179_(dryProgress, FRESH_G, DARK_G),
                Mth.m_14179_(dryProgress, FRESH_B, DARK_B),
                ALPHA
        );
    }

    public record Tint(float red, float green, float blue, float alpha) {}
}
