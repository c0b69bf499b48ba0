/*
 * Turns an entity's stamina state from OptionalEnduranceBridge into a defense multiplier between
 * 0.88 and 1.0, and returns 1.0 whenever the bridge is absent or the entity is null.
 */
package com.obvilin.combat;

import com.obvilin.api.OptionalEnduranceBridge;

import net.minecraft.world.entity.LivingEntity;

/**
 * Defense control multiplier that falls off piecewise-linearly as stamina runs low, with a fixed
 * floor while stamina is broken.
 */
public final class ExertionalFatigue {
    /**
     * These are ratio thresholds and the multiplier reached at each one. Between thresholds the
     * value is interpolated linearly, so the curve has no jumps except the drop to the broken
     * state.
     */
    private static final double UNIMPAIRED_RATIO = 0.35D;
    private static final double TIRED_RATIO = 0.15D;
    private static final double SEVERE_RATIO = 0.05D;
    private static final double TIRED_DEFENSE_MULTIPLIER = 0.97D;
    private static final double SEVERE_DEFENSE_MULTIPLIER = 0.93D;
    private static final double EXHAUSTED_DEFENSE_MULTIPLIER = 0.88D;

    private ExertionalFatigue() {
    }

    public static double defenseControlMultiplier(LivingEntity entity) {
        if (entity == null || !OptionalEnduranceBridge.present()) {
            return 1.0D;
        }
        // A broken entity gets the exhausted floor at once, before its stamina ratio is read.
        if (OptionalEnduranceBridge.broken(entity)) {
            return EXHAUSTED_DEFENSE_MULTIPLIER;
        }
        double ratio = OptionalEnduranceBridge.staminaRatio(entity);
        if (ratio >= UNIMPAIRED_RATIO) {
            return 1.0D;
        }
        // Example: a ratio of 0.25 gives progress (0.25 - 0.15) / 0.20 = 0.5, so the result is
        // 0.97 + 0.03 * 0.5 = 0.985.
        if (ratio >= TIRED_RATIO) {
            return interpolate(ratio, TIRED_RATIO, UNIMPAIRED_RATIO,
                    TIRED_DEFENSE_MULTIPLIER, 1.0D);
        }
        if (ratio >= SEVERE_RATIO) {
            return interpolate(ratio, SEVERE_RATIO, TIRED_RATIO,
                    SEVERE_DEFENSE_MULTIPLIER, TIRED_DEFENSE_MULTIPLIER);
        }
        return interpolate(ratio, 0.0D, SEVERE_RATIO,
                EXHAUSTED_DEFENSE_MULTIPLIER, SEVERE_DEFENSE_MULTIPLIER);
    }

    private static double interpolate(double value, double start, double end,
                                      double startValue, double endValue) {
        // The span is floored at 1.0E-6 so it never divides by zero. Progress is clamped, so a
        // ratio below 0 still yields 0.88.
        double progress = clamp01((value - start) / Math.max(1.0E-6D, end - start));
        return startValue + (endValue - startValue) * progress;
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
