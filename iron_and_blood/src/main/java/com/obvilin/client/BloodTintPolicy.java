/*
 * Maps an age in ticks to a tint that eases from a fresh red toward a dark red over
 * `FRESH_TO_DARK_TICKS`, with a fixed alpha.
 */
package com.obvilin.client;

import net.minecraft.util.Mth;

public final class BloodTintPolicy {
    public static final int FRESH_TO_DARK_TICKS = 600;
    public static final float ALPHA = 0.86F;

    private static final float FRESH_R = 0.62F;
    private static final float FRESH_G = 0.03F;
    private static final float FRESH_B = 0.018F;
    private static final float DARK_R = 0.30F;
    private static final float DARK_G = 0.0F;
    private static final float DARK_B = 0.0F;

    private BloodTintPolicy() {}

    public static Tint atAge(float age) {
        // Ages are divided by 600 and passed through `m_14036_` with bounds 0 and 1, so a negative
        // age gets the same treatment as age 0.
        float progress = Mth.m_14036_(age / FRESH_TO_DARK_TICKS, 0.0F, 1.0F);
        // Ease-out: darkening is fastest early and slows toward the end.
        float dryProgress = 1.0F - (1.0F - progress) * (1.0F - progress);
        return new Tint(
                Mth.m_14179_(dryProgress, FRESH_R, DARK_R),
                Mth.m_14179_(dryProgress, FRESH_G, DARK_G),
                Mth.m_14179_(dryProgress, FRESH_B, DARK_B),
                ALPHA);
    }

    /**
     * `Tint` carries the four channels that `BloodSprayParticle` applies to itself as colour and
     * alpha.
     */
    public record Tint(float red, float green, float blue, float alpha) {}
}
