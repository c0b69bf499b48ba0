package com.obvilin.combat;

/**
 * Repeated-exposure duration stacking. Applied together, n exposures of the same duration last
 * duration × n^exponent, so with the default exponent 0.5 each application adds less time than
 * the one before, without a hard cap.
 */
public final class ToxinDurationStackModel {
    private ToxinDurationStackModel() {
    }

    /**
     * The first application (no previous stacks) lasts its full duration from now. Each later one
     * extends the current last expiry by duration × ((n + 1)^exponent − n^exponent), where n is
     * the number of previous stacks; with exponent 0.5 the second adds about 0.41 of the duration
     * and the third about 0.32. A new exposure never expires before its own duration has run from
     * now.
     */
    public static long nextExpiry(long now, long currentLastExpiry, int durationTicks, int previousStacks, double exponent) {
        long duration = Math.max(0, durationTicks);
        long fresh = saturatingAdd(now, duration);
        if (previousStacks <= 0) {
            return fresh;
        }
        // Out-of-range or non-finite exponents fall back to linear stacking, the config's upper
        // bound.
        double safeExponent = Double.isFinite(exponent) && exponent > 0.0D ? Math.min(1.0D, exponent) : 1.0D;
        double stacks = previousStacks;
        double extension = duration * (Math.pow(stacks + 1.0D, safeExponent) - Math.pow(stacks, safeExponent));
        long extended = saturatingAdd(Math.max(now, currentLastExpiry), Math.round(Math.max(0.0D, extension)));
        return Math.max(fresh, extended);
    }

    private static long saturatingAdd(long base, long addition) {
        if (addition <= 0L) {
            return base;
        }
        return base > Long.MAX_VALUE - addition ? Long.MAX_VALUE : base + addition;
    }
}
