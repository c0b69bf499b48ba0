package com.obvilin.blood;

/**
 * Decides when a blood pool counts as abandoned, based on how far the nearest observer is and how
 * long it has been away.
 */
public final class BloodAbandonmentPolicy
{
    public static final int SHARDS = 20;

    private BloodAbandonmentPolicy()
    {
    }

    /**
     * The radii are compared against squared distances and are squared where used. The delays use
     * the same time units as the now values passed in.
     */
    public record Settings(boolean enabled, int observedRadius, int departureRadius, long unloadedDelay, long loadedDelay)
    {
        public int outerRadius()
        {
            return Math.max(observedRadius, departureRadius);
        }

        public int forcedRadius()
        {
            // This is never below 512, even when both configured radii are smaller.
            return Math.max(512, outerRadius());
        }
    }

    /**
     * An observer within the observed radius clears the pending time. Only beyond the outer radius does
     * a new absence start; between the two radii the previous value is kept.
     */
    public static long nextAbsentSince(long previous, long now, double nearestSquared, Settings settings)
    {
        double inner = settings.observedRadius();
        double outer = settings.outerRadius();
        if (!settings.enabled() || nearestSquared <= inner * inner)
        {
            // Returning -1 means no absence is pending.
            return -1L;
        }
        // A start time later than now is treated as having no pending absence.
        if (previous > now)
        {
            previous = -1L;
        }
        if (previous < 0L && nearestSquared > outer * outer)
        {
            return now;
        }
        return previous;
    }

    public static boolean expired(long since, long now, boolean loaded, double nearestSquared, Settings settings)
    {
        if (!settings.enabled() || since < 0L || now < since)
        {
            return false;
        }
        long elapsed = now - since;
        if (!loaded)
        {
            // An unloaded pool waits at least 20 time units, even with a smaller configured delay.
            return elapsed >= Math.max(20L, settings.unloadedDelay());
        }
        double forced = settings.forcedRadius();
        // A loaded pool needs the longer of the two delays and no observer within the forced
        // radius.
        return elapsed >= Math.max(settings.unloadedDelay(), settings.loadedDelay())
                && nearestSquared > forced * forced;
    }
}
