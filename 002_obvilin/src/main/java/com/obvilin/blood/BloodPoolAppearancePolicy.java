package com.obvilin.blood;

/** Landing appearance of blood pools; pools show at full scale right away. */
public final class BloodPoolAppearancePolicy
{
    public static final int LANDING_GROWTH_TICKS = 0;
    public static final float LANDING_START_SCALE = 1.0F;

    private BloodPoolAppearancePolicy()
    {
    }

    /**
     * This always returns full scale and ignores elapsedTicks, which matches LANDING_GROWTH_TICKS
     * being 0.
     */
    public static float landingScale(float elapsedTicks)
    {
        return 1.0F;
    }
}
