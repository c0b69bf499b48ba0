/*
 * Decides whether a target bleeds not at all, by seeping or systemically, then derives the visible
 * level, particle timing and impact scale from that mode. resolve holds the priority rules. allows
 * asks only whether resolve yields something other than NONE, and passes false for superficial
 * damage, so seeping never makes allows true.
 */
package com.obvilin.combat;

/**
 * Central rule for whether a target can bleed and in which mode.
 */
public final class BleedingTargetPolicy {
    public static final int SEEPING_DURATION_TICKS = 20 * 8;
    public static final int SEEPING_VISUAL_INTERVAL_TICKS = 20;
    public static final double SEEPING_IMPACT_VISUAL_SCALE = 0.35D;

    public enum Mode {
        NONE,
        SEEPING,
        SYSTEMIC
    }

    private BleedingTargetPolicy() {}

    public static boolean allows(Boolean explicitOverride,
                                 boolean explicitlyDenied,
                                 boolean bleedingAllowed,
                                 boolean biologicalByDefault) {
        return resolve(explicitOverride, explicitlyDenied, bleedingAllowed,
            biologicalByDefault, false) != Mode.NONE;
    }

    public static Mode resolve(Boolean explicitOverride,
                               boolean explicitlyDenied,
                               boolean bleedingAllowed,
                               boolean biologicalByDefault,
                               boolean superficiallyDamageableByDefault) {
        // An explicit override outranks every other input: true forces SYSTEMIC and false forces
        // NONE.
        if (explicitOverride != null) {
            return explicitOverride ? Mode.SYSTEMIC : Mode.NONE;
        }
        // Denial outranks both the allow flag and biology; SEEPING is reached only when none of
        // the earlier checks matched.
        if (explicitlyDenied) return Mode.NONE;
        if (bleedingAllowed) return Mode.SYSTEMIC;
        if (biologicalByDefault) return Mode.SYSTEMIC;
        return superficiallyDamageableByDefault ? Mode.SEEPING : Mode.NONE;
    }

    /** Clamps the stored level to what the given mode can show. */
    public static int visibleLevel(Mode mode, int storedHitBleeding) {
        // The level is clamped to 0..3 before the mode cap, so a stored 5 shows as 3 when systemic
        // and 1 when seeping.
        int level = Math.max(0, Math.min(3, storedHitBleeding));
        return mode == Mode.NONE ? 0
            : mode == Mode.SEEPING ? Math.min(1, level)
            : level;
    }

    /**
     * Systemic wounds pulse at ticks 0, 7 and 14 of every 20-tick cycle;
     * seeping wounds trickle once per second.
     */
    public static int visualIntervalTicks(Mode mode, long gameTime) {
        if (mode == Mode.SEEPING) return SEEPING_VISUAL_INTERVAL_TICKS;
        // floorMod keeps the phase in 0..19 even for negative game time; the result is the number
        // of ticks until the next pulse, e.g. 4 at phase 10 and 5 at phase 15.
        int phase = Math.floorMod(gameTime, SEEPING_VISUAL_INTERVAL_TICKS);
        if (phase < 7) return 7 - phase;
        if (phase < 14) return 14 - phase;
        return SEEPING_VISUAL_INTERVAL_TICKS - phase;
    }

    public static double impactVisualScale(Mode mode) {
        return mode == Mode.NONE ? 0.0D
            : mode == Mode.SEEPING ? SEEPING_IMPACT_VISUAL_SCALE
            : 1.0D;
    }
}
