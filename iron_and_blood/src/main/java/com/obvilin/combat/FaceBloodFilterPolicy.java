package com.obvilin.combat;

/** Face blood filter opacity, growing with accumulated splash alpha up to a fixed cap. */
public final class FaceBloodFilterPolicy {
    public static final float MAX_OPACITY = 0.14F;
    private static final float FULL_FILTER_SPLASH_ALPHA = 1.50F;

    private FaceBloodFilterPolicy() {
    }

    /**
     * Opacity grows linearly to MAX_OPACITY at an accumulated alpha of 1.5 and stays there. For
     * example, 0.75 gives 0.07. NaN, infinite or negative input gives 0.
     */
    public static float opacity(float accumulatedSplashAlpha) {
        float safeAlpha = Float.isFinite(accumulatedSplashAlpha) ? Math.max(0.0F, accumulatedSplashAlpha) : 0.0F;
        float intensity = Math.min(1.0F, safeAlpha / FULL_FILTER_SPLASH_ALPHA);
        return MAX_OPACITY * intensity;
    }
}
