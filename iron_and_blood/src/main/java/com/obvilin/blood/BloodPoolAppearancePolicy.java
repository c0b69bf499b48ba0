/*
 * Grows a newly landed pool's displayed size from 60 percent to full over 12 ticks with smoothstep
 * easing.
 */
package com.obvilin.blood;

public final class BloodPoolAppearancePolicy {
    public static final int LANDING_GROWTH_TICKS = 12;
    public static final float LANDING_START_SCALE = 0.60F;

    private BloodPoolAppearancePolicy() {}

    /** Returns the pool's displayed footprint using deterministic C1 easing. */
    public static float landingScale(float elapsedTicks) {
        // NaN or infinite elapsed time counts as zero, and 6 ticks gives progress 0.5 and scale
        // 0.8.
        float progress = clamp(elapsedTicks / LANDING_GROWTH_TICKS);
        float eased = progress * progress * (3.0F - 2.0F * progress);
        return LANDING_START_SCALE + ((1.0F - LANDING_START_SCALE) * eased);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, Float.isFinite(value) ? value : 0.0F));
    }
}
