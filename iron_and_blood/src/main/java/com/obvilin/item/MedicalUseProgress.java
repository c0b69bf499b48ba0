package com.obvilin.item;

/**
 * Presented use progress for medical items. Durations up to the long-channel threshold are linear;
 * longer uses ramp in over a short intro and then loop smoothly back and forth between two bounds.
 */
public final class MedicalUseProgress {
    private static final int LONG_CHANNEL_THRESHOLD = 200;
    private static final float INTRO_TICKS = 14F;
    private static final float LOOP_HALF_TICKS = 34F;
    private static final float LOOP_START = 0.22F;
    private static final float LOOP_END = 0.88F;

    private MedicalUseProgress() {
    }

    public static float calculate(int duration, float usedTicks) {
        // A zero or negative duration returns 0, which also keeps the division below from dividing
        // by zero.
        if (duration <= 0) {
            return 0F;
        }

        float used = Math.max(0F, usedTicks);
        if (duration <= LONG_CHANNEL_THRESHOLD) {
            return clamp(used / duration);
        }

        if (used < INTRO_TICKS) {
            // This ramps from 0 up to LOOP_START over the intro, so the loop starts without a
            // jump.
            return LOOP_START * used / INTRO_TICKS;
        }

        // One full back-and-forth takes 68 ticks. For example, used 48 gives phase 1 and returns
        // LOOP_END, 0.88.
        float cycleTicks = LOOP_HALF_TICKS * 2F;
        float cycle = (used - INTRO_TICKS) % cycleTicks;
        float phase = cycle / LOOP_HALF_TICKS;
        float pingPong = phase <= 1F ? phase : 2F - phase;
        // Smoothstep slows the motion near both bounds.
        float smooth = pingPong * pingPong * (3F - 2F * pingPong);
        return LOOP_START + (LOOP_END - LOOP_START) * smooth;
    }

    private static float clamp(float value) {
        return Math.max(0F, Math.min(1F, value));
    }
}
