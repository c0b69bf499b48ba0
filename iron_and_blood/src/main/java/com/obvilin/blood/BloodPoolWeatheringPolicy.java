package com.obvilin.blood;

public final class BloodPoolWeatheringPolicy {
    public static final long MINECRAFT_DAY_TICKS = 24_000L;
    public static final long OUTDOOR_FADE_START_TICKS = MINECRAFT_DAY_TICKS * 7L;
    public static final long OUTDOOR_VANISH_TICKS = MINECRAFT_DAY_TICKS * 10L;

    private static final int OUTDOOR_FADE_STEPS = 32;
    private static final float WATER_STEP = 0.04F;
    private static final float RAIN_STEP = 0.0375F;

    private BloodPoolWeatheringPolicy() {}

    /** Advances dilution by one water or rain tick. */
    public static float nextDilution(float current, boolean touchingWater, boolean exposedToRain) {
        // Non-finite input restarts at zero. Water takes precedence over rain, so 25 water ticks
        // or 27 rain ticks fully dilute from clean.
        float safe = Float.isFinite(current) ? clamp(current) : 0.0F;
        float increment = touchingWater ? WATER_STEP : exposedToRain ? RAIN_STEP : 0.0F;
        return clamp(safe + increment);
    }

    /** New deposits reduce dilution, renewing the decal as fresh pigment. */
    public static float refreshedByDeposit(float current, int deposits) {
        float safe = Float.isFinite(current) ? clamp(current) : 0.0F;
        // Each deposit removes 0.08 of dilution, and negative counts remove nothing.
        return clamp(safe - Math.max(0, deposits) * 0.08F);
    }

    /**
     * C1 outdoor fade from day seven to ten, quantized to a fixed number of
     * render steps instead of changing every tick.
     */
    public static float outdoorDilution(long outdoorExposureTicks) {
        if (outdoorExposureTicks <= OUTDOOR_FADE_START_TICKS) return 0.0F;
        if (outdoorExposureTicks >= OUTDOOR_VANISH_TICKS) return 1.0F;
        double progress = (outdoorExposureTicks - OUTDOOR_FADE_START_TICKS) /
                (double) (OUTDOOR_VANISH_TICKS - OUTDOOR_FADE_START_TICKS);
        double eased = progress * progress * (3.0D - 2.0D * progress);
        // Ceiling rounding means any exposure past day seven already shows at least 1/32 dilution,
        // and the value changes in 32 steps.
        double quantized = Math.ceil(eased * OUTDOOR_FADE_STEPS) / OUTDOOR_FADE_STEPS;
        return clamp((float)quantized);
    }

    public static boolean vanished(float dilution) {
        // NaN and infinities never count as vanished.
        return Float.isFinite(dilution) && dilution >= 0.999F;
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
