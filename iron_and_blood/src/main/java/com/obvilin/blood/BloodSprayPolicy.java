/*
 * Converts a hit's damage and the victim's health into spray parameters. resolve builds a Burst
 * holding the particle count and speed range. The landing-style methods choose whether a drop
 * leaves a plain deposit or an authored pool of some level, and limitLandingForHealth caps that
 * level. Health-based counts and caps come from BloodVolumePolicy. NaN, infinite and out-of-range
 * inputs are clamped or replaced rather than rejected. Bleeding runs in pulses at fixed ticks of
 * each 20-tick cycle.
 */
package com.obvilin.blood;

public final class BloodSprayPolicy {
    private static final int BASE_MIN_PARTICLES = 6;
    private static final int BASE_MAX_PARTICLES = 44;
    public static final double PREVIOUS_PARTICLE_COUNT_MULTIPLIER = 3.2D;
    public static final double PARTICLE_DENSITY_MULTIPLIER = 0.60D;
    private static final double PARTICLE_COUNT_MULTIPLIER = 2.304D;
    public static final int BLOOD_LIFETIME_TICKS = 20_000;
    public static final double PREVIOUS_HORIZONTAL_SPEED_MULTIPLIER = 1.6D;
    public static final double PRE_REDUCTION_HORIZONTAL_SPEED_MULTIPLIER =
        PREVIOUS_HORIZONTAL_SPEED_MULTIPLIER * 1.6D;
    public static final double SPRAY_RANGE_MULTIPLIER = 0.60D;
    /**
     * These multiply to 1.6 × 1.6 × 0.6 = 1.536, the factor that horizontalSpeed applies.
     */
    public static final double HORIZONTAL_SPEED_MULTIPLIER =
        PRE_REDUCTION_HORIZONTAL_SPEED_MULTIPLIER * SPRAY_RANGE_MULTIPLIER;

    public static final float BASE_CLIENT_GRAVITY = 0.35F;
    public static final float PREVIOUS_GRAVITY_MULTIPLIER = 1.8F;
    /**
     * Gravity works out to 0.35 × 1.8 × 1.6 = 1.008, which makes GRAVITY_PER_TICK 0.04032.
     */
    public static final float GRAVITY_MULTIPLIER = PREVIOUS_GRAVITY_MULTIPLIER * 1.6F;
    public static final float CLIENT_GRAVITY = BASE_CLIENT_GRAVITY * GRAVITY_MULTIPLIER;
    public static final double GRAVITY_PER_TICK = CLIENT_GRAVITY * 0.04D;
    public static final float FRICTION = 0.92F;
    private static final double MINIMUM_PITCH_RADIANS = Math.toRadians(-34.0D);
    private static final double MAXIMUM_PITCH_RADIANS = Math.toRadians(40.0D);
    private static final double BACK_SPATTER_HALF_ANGLE_RADIANS = Math.toRadians(18.0D);

    public record Burst(
            int particles,
            double minimumSpeed,
            double maximumSpeed,
            double upwardLift,
            double spread) {}

    /**
     * Authored pools built here have deposits equal to 1 + (visualLevel - 1) × 5. A true nearOnly
     * makes landingReachFraction keep the landing within the first 30 percent of reach.
     */
    public record LandingStyle(int deposits, boolean authoredPool, int visualLevel, boolean nearOnly) {}

    private BloodSprayPolicy() {}

    public static Burst resolve(double hpDamage, double maximumHealth) {
        // Example with damage 6 against 20 health: the ratio is 0.3 and the base is round(3 + 9.9
        // + 5.4) = 18. Times 2.304 that gives 41 particles, unchanged by full-health scaling.
        // Energy is sqrt(1.5) ≈ 1.22, so speeds run from about 0.145 to 0.50. Zero damage is
        // raised to the floor of 6, which gives 14 particles and energy 0.70.
        double damage = finitePositive(hpDamage);
        double maxHealth = Math.max(1.0D, finitePositive(maximumHealth));
        double ratio = clamp(damage / maxHealth, 0D, 1D);
        int baseParticles = clamp(
                (int)Math.round(3D + (damage * 1.65D) + (ratio * 18D)),
                BASE_MIN_PARTICLES,
                BASE_MAX_PARTICLES);
        int particles = (int)Math.round(baseParticles * PARTICLE_COUNT_MULTIPLIER);
        // The raw maximumHealth is passed on so that BloodVolumePolicy applies its own rule that
        // invalid health means full scale.
        particles = BloodVolumePolicy.scaledParticleCount(particles, maximumHealth);

        // Launch energy grows with the square root of damage, within fixed bounds.
        double energy = clamp(Math.sqrt(damage / 4D), 0.70D, 2.20D);
        return new Burst(
                particles,
                0.12D + (energy * 0.020D),
                0.42D + (energy * 0.065D),
                0.05D + (energy * 0.015D),
                0.035D + (energy * 0.010D));
    }

    public static double horizontalSpeed(double baseSpeed) {
        // Negative or non-finite speeds become 0 before the 1.536 factor is applied.
        return finitePositive(baseSpeed) * HORIZONTAL_SPEED_MULTIPLIER;
    }

    // Scales horizontal scatter by the reduced spray range.
    public static double horizontalScatter(double rawScatter) {
        // Unlike horizontalSpeed, this keeps the sign of its input.
        return Double.isFinite(rawScatter) ? rawScatter * SPRAY_RANGE_MULTIPLIER : 0D;
    }

    // The severity does not affect the drip count.
    public static int bleedingDripCount(int bleedingSeverity) {
        return 2;
    }

    /** Drip count scaled by the victim's maximum health. */
    public static int bleedingDripCount(int bleedingSeverity, double maximumHealth) {
        // Severity is ignored: the count is 1 drip below 12 maximum health and 2 otherwise.
        return BloodVolumePolicy.dripsPerPulse(maximumHealth);
    }

    // Keeps a visual with the reduced density probability.
    public static boolean emitsReducedDensityVisual(double sample) {
        // Samples are expected in [0, 1), and a NaN counts as 0, so it is kept. With uniform
        // samples, 60 percent pass.
        double safe = clamp(Double.isFinite(sample) ? sample : 0D, 0D, Math.nextDown(1D));
        return safe < PARTICLE_DENSITY_MULTIPLIER;
    }

    public static int reducedParticleCount(int originalCount) {
        // Counts below 1 are raised to 1 first, and the result is at least 1; for example, 10
        // gives 6.
        return Math.max(1, (int)Math.round(Math.max(1, originalCount) * PARTICLE_DENSITY_MULTIPLIER));
    }

    // Keeps at least one particle unless the scale is zero.
    public static int scaledParticleCount(int originalCount, double scale) {
        double safe = Double.isFinite(scale) ? clamp(scale, 0D, 1D) : 0D;
        // A NaN scale gives 0 particles. A count of 10 at scale 0.04 rounds to 0 but is raised to
        // 1.
        return safe <= 0D ? 0 : Math.max(1, (int)Math.round(Math.max(1, originalCount) * safe));
    }

    public static double remainingBloodScale(double currentHealth, double maximumHealth) {
        if (!Double.isFinite(maximumHealth) || maximumHealth <= 0D) return 1D;
        double safeHealth = Double.isFinite(currentHealth) ? Math.max(0D, currentHealth) : 0D;
        double remaining = clamp(safeHealth / maximumHealth, 0D, 1D);
        // The quadratic makes blood drop off quickly as health falls: half health gives 0.325 and
        // zero health gives the 0.10 floor. Invalid maximum health means full scale.
        return 0.10D + 0.90D * remaining * remaining;
    }

    // Ordinary impacts are intentionally quiet; only beheading earns full emission.
    public static double impactBurstScale(boolean lethalBeheading, double currentHealth, double maximumHealth) {
        // A surviving hit at half health gets 0.25 × 0.325 ≈ 0.081.
        return lethalBeheading ? 1D : 0.25D * remainingBloodScale(currentHealth, maximumHealth);
    }

    /** Delay until the next pulse at tick 0, 7 or 14 of every second. */
    public static int nextBleedingPulseDelayTicks(long gameTime) {
        // floorMod keeps negative game times in the 0 to 19 range. Phase 0 waits 7 rather than 0,
        // phase 14 waits 6 and phase 19 waits 1, so the delay is always 1 to 7 ticks.
        int phase = Math.floorMod(gameTime, 20);
        if (phase < 7) return 7 - phase;
        if (phase < 14) return 14 - phase;
        return 20 - phase;
    }

    public static LandingStyle bleedingLandingStyle(int bleedingSeverity) {
        // Severity below 1 acts as 1 and above 3 acts as 3. The top band leaves a level-2 pool of
        // 6 deposits.
        return switch (clamp(bleedingSeverity, 1, 3)) {
            case 1 -> new LandingStyle(1, false, 0, false);
            case 2 -> new LandingStyle(1, true, 1, false);
            default -> new LandingStyle(6, true, 2, false);
        };
    }

    // Maps a sample onto the spray pitch range.
    public static double pitchRadians(double sample) {
        double safeSample = clamp(Double.isFinite(sample) ? sample : 0.5D, 0D, 1D);
        // Sample 0 gives -34 degrees and 1 gives 40 degrees. NaN falls back to the midpoint, 3
        // degrees.
        return MINIMUM_PITCH_RADIANS + (MAXIMUM_PITCH_RADIANS - MINIMUM_PITCH_RADIANS) * safeSample;
    }

    /** Offsets the back spatter within its half angle on either side. */
    public static double backSpatterAngleOffset(double sample) {
        double safe = clamp(Double.isFinite(sample) ? sample : 0.5D, 0D, 1D);
        // Sample 0 gives -18 degrees, 1 gives +18 degrees and NaN gives 0.
        return ((safe * 2D) - 1D) * BACK_SPATTER_HALF_ANGLE_RADIANS;
    }

    // Each particle gets an equal slice of the full reach, jittered within its slice.
    public static double reachFraction(int particleIndex, int particleCount, double jitter) {
        int count = Math.max(1, particleCount);
        int index = clamp(particleIndex, 0, count - 1);
        double safeJitter = clamp(Double.isFinite(jitter) ? jitter : 0.5D, 0D, Math.nextDown(1D));
        // Particle 2 of 4 with jitter 0.5 gives 0.625. Because jitter stays below 1, each result
        // stays inside its own slice and under 1.
        return (index + safeJitter) / count;
    }

    // Near-only landings stay within the first 30% of the reach.
    public static double landingReachFraction(double reachFraction, boolean nearOnly) {
        double safe = clamp(Double.isFinite(reachFraction) ? reachFraction : 0D, 0D, 1D);
        return nearOnly ? safe * 0.30D : safe;
    }

    public static LandingStyle landingStyle(double sample) {
        double safe = clamp(Double.isFinite(sample) ? sample : 0D, 0D, Math.nextDown(1D));
        // 89 percent of samples leave a plain deposit and 6 percent a level-1 pool. The top 5
        // percent split into bands of 0.0125 for levels 2 to 5, all near-only: 0.96 gives level 2,
        // and 0.99 gives level 5 with 21 deposits.
        if (safe < 0.89D) return new LandingStyle(1, false, 0, false);
        if (safe < 0.95D) return new LandingStyle(1, true, 1, false);

        int level = clamp(2 + (int)((safe - 0.95D) / 0.0125D), 2, 5);
        return new LandingStyle(1 + ((level - 1) * 5), true, level, true);
    }

    // A surviving ordinary hit leaves at most a level-one authored pool.
    public static LandingStyle impactLandingStyle(double sample, boolean lethalBeheading) {
        if (lethalBeheading) return landingStyle(sample);
        double safe = clamp(Double.isFinite(sample) ? sample : 0D, 0D, Math.nextDown(1D));
        // For non-lethal hits, 94 percent of samples give a plain deposit and the rest a level-1
        // pool.
        return safe < 0.94D ? new LandingStyle(1, false, 0, false)
                : new LandingStyle(1, true, 1, false);
    }

    /** Caps an authored pool's level to what the victim's maximum health allows. */
    public static LandingStyle limitLandingForHealth(LandingStyle requested, double maximumHealth) {
        // Null requests, and victims whose health allows no pool level, both get a plain deposit.
        if (requested == null) return new LandingStyle(1, false, 0, false);
        int maximumLevel = BloodVolumePolicy.maximumImpactPoolLevel(maximumHealth);
        if (maximumLevel <= 0) return new LandingStyle(1, false, 0, false);
        if (!requested.authoredPool()) return requested;
        // The level and deposits are rebuilt from the cap, and near-only is kept only at level 2
        // or above. A level-4 near-only request at 12 health becomes a near-only level-2 pool with
        // 6 deposits.
        int level = clamp(requested.visualLevel(), 1, maximumLevel);
        int deposits = 1 + ((level - 1) * 5);
        return new LandingStyle(deposits, true, level, requested.nearOnly() && level >= 2);
    }

    private static double finitePositive(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
