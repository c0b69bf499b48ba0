/*
 * Tracks, per thread, how deeply food-tick processing is nested, so other code can ask through
 * active whether it runs inside one; each beginFoodTick must be paired with endFoodTick.
 */
package com.obvilin.status;

public final class NaturalRegenerationContext {
    private static final ThreadLocal<Integer> DEPTH = ThreadLocal.withInitial(() -> 0);

    private NaturalRegenerationContext() {
    }

    public static boolean active() {
        return DEPTH.get() > 0;
    }

    public static void beginFoodTick() {
        DEPTH.set(DEPTH.get() + 1);
    }

    public static void endFoodTick() {
        int next = DEPTH.get() - 1;
        // Reaching zero, or going below it on an unmatched end, removes the thread's entry instead
        // of storing a negative depth.
        if (next <= 0) {
            DEPTH.remove();
        } else {
            DEPTH.set(next);
        }
    }
}
