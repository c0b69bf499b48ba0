package com.obvilin.combat;

/**
 * Tooltip durations for managed toxins. A potion tooltip shows its effect's duration multiplied
 * by the item's duration scale (lingering potions and tipped arrows use less than 1), while the
 * server raises every applied poison to its minimum duration.
 */
public final class ToxinTooltipDurationModel {
    private ToxinTooltipDurationModel() {
    }

    /**
     * Returns a backing duration that, once scaled for display, shows at least the minimum the
     * server will apply. Durations already long enough are returned as they are. For example, a
     * minimum of 6000 ticks at scale 0.25 gives 24000. A scale that is not positive and finite
     * leaves the duration unchanged.
     */
    public static int standardizedBackingDuration(int durationTicks, float tooltipScale, int minimumTicks) {
        if (!Float.isFinite(tooltipScale) || tooltipScale <= 0.0F || minimumTicks <= 0) {
            return durationTicks;
        }
        if ((double) durationTicks * tooltipScale >= minimumTicks) {
            return durationTicks;
        }
        double backing = Math.ceil(minimumTicks / (double) tooltipScale);
        // Saturates at Integer.MAX_VALUE instead of wrapping.
        return backing >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) backing;
    }
}
