/*
 * Models a lock-on state with grace and cooldown windows measured in game ticks, and turns it into
 * a reduction multiplier and a backstab ratio. observe derives the next immutable State from the
 * latest lock flag. multiplier and backstabRatio only read a State, and consumeBackstab restarts
 * both windows. behind is a separate geometric test for the rear arc.
 */
package com.obvilin.combat;

public final class StealthDefensePolicy {
    private StealthDefensePolicy() {}

    public record State(boolean locked, long graceUntil, long cooldownUntil) {
        /**
         * The fresh state is unlocked, with both windows expired at time 0.
         */
        public static State fresh() {
            return new State(false, 0L, 0L);
        }
    }

    public static State observe(
            State previous,
            boolean locked,
            long now,
            int graceTicks,
            int cooldownTicks
    ) {
        // New windows start only on a rising edge outside the cooldown. For example, a lock at 100
        // with grace 20 and cooldown 200 gives graceUntil 120 and cooldownUntil 300; a relock at
        // 250 keeps those windows.
        if (locked && !previous.locked() && now >= previous.cooldownUntil()) {
            return new State(true, now + graceTicks, now + cooldownTicks);
        }
        return new State(locked, previous.graceUntil(), previous.cooldownUntil());
    }

    public static double multiplier(
            State state, long now, double unawareReduction, double acquiredReduction
    ) {
        // Awareness stage 0 means the wary reduction is never consulted.
        return multiplier(
                state,
                now,
                0,
                unawareReduction,
                unawareReduction,
                acquiredReduction
        );
    }

    public static double multiplier(
            State state,
            long now,
            int awarenessStage,
            double unawareReduction,
            double waryReduction,
            double acquiredReduction
    ) {
        if (state.locked()) {
            // While locked, the acquired reduction applies only until graceUntil, and 1.0 after
            // that.
            return now < state.graceUntil() ? 1.0 - acquiredReduction : 1.0;
        }
        // Because the smaller reduction is taken, a wary stage can lower the reduction but never
        // raise it above the unaware value.
        if (now >= state.cooldownUntil()) {
            return 1.0 - Math.min(
                    unawareReduction,
                    awarenessStage > 0 ? waryReduction : unawareReduction
            );
        }
        return 1.0;
    }

    public static double backstabRatio(
            State state,
            long now,
            int awarenessStage,
            boolean behind,
            boolean melee,
            boolean unblocked,
            boolean powered,
            double configuredRatio
    ) {
        // A backstab requires no lock, an expired cooldown, stage 0, and all four hit conditions;
        // any failure gives 0.
        return !state.locked()
                && now >= state.cooldownUntil()
                && awarenessStage == 0
                && behind
                && melee
                && unblocked
                && powered
                ? configuredRatio
                : 0.0;
    }

    public static State consumeBackstab(State state, long now, int graceTicks, int cooldownTicks) {
        // Only the windows restart; the lock flag is kept as it was.
        return new State(state.locked(), now + graceTicks, now + cooldownTicks);
    }

    public static boolean behind(
            double forwardX, double forwardZ, double offsetX, double offsetZ
    ) {
        // The test is the cosine of the angle between the facing and offset vectors, and ≤ −0.5
        // means at least 120° apart. For example, forward (0,1) with offset (0,−1) gives −1, which
        // is behind. Zero-length or non-finite vectors give false.
        double length = Math.hypot(forwardX, forwardZ) * Math.hypot(offsetX, offsetZ);
        return Double.isFinite(length)
                && length > 1.0e-6
                && (forwardX * offsetX + forwardZ * offsetZ) / length <= -0.5;
    }
}
