/*
 * Scales blood output by the victim's maximum health, treating 20 as a full-size humanoid. This
 * covers particle counts, the highest impact pool level, pool deposit caps, drips per pulse and
 * corpse streams. Zero, negative, NaN or infinite health means no reduction in each of these.
 */
package com.obvilin.blood;

/** Scales blood volume by the victim's maximum health. */
public final class BloodVolumePolicy {
    public static final double HUMANOID_REFERENCE_HEALTH = 20D;
    public static final int UNRESTRICTED_POOL_DEPOSITS = 45;

    private BloodVolumePolicy() {}

    /** Quadratic scale relative to humanoid health; invalid health means full scale. */
    public static double particleScale(double maximumHealth) {
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0D) return 1D;
        // Health 10 gives 0.25, and any health at or above 20 gives 1.
        double ratio = clamp(maximumHealth / HUMANOID_REFERENCE_HEALTH, 0D, 1D);
        return ratio * ratio;
    }

    public static int scaledParticleCount(int resolvedParticles, double maximumHealth) {
        int safe = Math.max(1, resolvedParticles);
        // Both the input and the result are at least 1, so even a tiny victim emits one particle.
        return Math.max(1, (int)Math.round(safe * particleScale(maximumHealth)));
    }

    public static int maximumImpactPoolLevel(double maximumHealth) {
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0D || maximumHealth >= HUMANOID_REFERENCE_HEALTH) return 5;
        // Below 20 health the level is floor(h / 4) - 1, clamped to 0..3: 7 gives 0, 8 gives 1, 12
        // gives 2, and 16 to 19 give 3. Level 4 is never returned.
        return clamp((int)Math.floor(maximumHealth / 4D) - 1, 0, 3);
    }

    /** Total impact deposits allowed for the health-limited pool level. */
    public static int maximumPoolDeposits(double maximumHealth) {
        int level = maximumImpactPoolLevel(maximumHealth);
        if (level <= 1) return 1;
        if (level >= 5) return UNRESTRICTED_POOL_DEPOSITS;
        // Levels 2 and 3 give 6 and 11 deposits, five more per level above 1.
        return 1 + ((level - 1) * UNRESTRICTED_POOL_DEPOSITS / 9);
    }

    public static int dripsPerPulse(double maximumHealth) {
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0D) return 2;
        return maximumHealth < 12D ? 1 : 2;
    }

    /** Caps corpse blood streams by maximum health. */
    public static int corpseStreams(int requested, double maximumHealth) {
        int safe = clamp(requested, 1, 3);
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0D) return safe;
        // Requested streams are clamped to 1..3, then capped at 1 below 12 health and at 2 below
        // 20. For example, a request of 3 at 15 health gives 2.
        int cap = maximumHealth < 12D ? 1 : maximumHealth < 20D ? 2 : 3;
        return Math.min(safe, cap);
    }

    private static int clamp(int value, int minimum, int maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
