/*
 * Pure decision helpers for reconciling entity max health with configured values: a local override
 * is picked over a boss default, tick counts gate when a deferred curve or a base-health
 * correction runs, and a current-health value is rescaled so its fraction of max survives a
 * max-health change. No state is held; callers pass every input.
 */
package com.obvilin.combat;

import java.util.OptionalDouble;

public final class HealthOverrideReconciliationPolicy {
    /**
     * Tick 1 is accepted alongside the 20-tick interval so a check can run before the first
     * interval boundary.
     */
    private static final int IMMEDIATE_RECONCILIATION_TICK = 1;
    private static final int RECONCILIATION_INTERVAL_TICKS = 20;
    private static final double EPSILON = 0.000001D;

    private HealthOverrideReconciliationPolicy() {
    }

    public static OptionalDouble selectBossHealth(OptionalDouble localOverride, OptionalDouble bossDefault) {
        return localOverride.isPresent() ? localOverride : bossDefault;
    }

    public static boolean shouldApplyDeferredCurve(int tickCount, boolean entityStandardsReady) {
        return entityStandardsReady
                && (tickCount == IMMEDIATE_RECONCILIATION_TICK
                || tickCount == RECONCILIATION_INTERVAL_TICKS);
    }

    public static boolean shouldReconcileConfiguredBase(
            int tickCount,
            boolean hasExplicitMaxHealth,
            double currentBaseHealth,
            double configuredBaseHealth
    ) {
        // Runs on tick 1 and on every tick whose floorMod by 20 is zero (0, 20, 40, and negative
        // multiples too), and only with an explicit max and finite values; e.g. configured 0.5
        // with current 1.0 returns false, because the target is raised to 1.
        if (!hasExplicitMaxHealth
                || (tickCount != IMMEDIATE_RECONCILIATION_TICK && Math.floorMod(tickCount, RECONCILIATION_INTERVAL_TICKS) != 0)
                || !Double.isFinite(currentBaseHealth)
                || !Double.isFinite(configuredBaseHealth)) {
            return false;
        }
        double expected = Math.max(1D, configuredBaseHealth);
        return Math.abs(currentBaseHealth - expected) > EPSILON;
    }

    public static double preserveHealthRatio(
            double currentHealth,
            double previousMaxHealth,
            double targetMaxHealth
    ) {
        if (!Double.isFinite(currentHealth)
                || !Double.isFinite(previousMaxHealth)
                || !Double.isFinite(targetMaxHealth)
                || currentHealth <= 0D
                || previousMaxHealth <= 0D
                || targetMaxHealth <= 0D) {
            return 0D;
        }
        // The ratio is clamped to [0, 1], so 10 of 20 moved to a max of 40 gives 20, while 30 of
        // 20 gives the full 40.
        double ratio = Math.max(0D, Math.min(1D, currentHealth / previousMaxHealth));
        return Math.max(0D, Math.min(targetMaxHealth, targetMaxHealth * ratio));
    }
}
