/*
 * Converts raw damage into health damage using a per-profile power curve and cap. Damage from a
 * living source, and any TRUE_DAMAGE profile, keeps its raw amount. magnitudePolicy picks the
 * policy from whether a living source exists, and resolveMagnitude applies it, calling normalize
 * only for CURVE_NORMALIZED.
 */
package com.obvilin.combat;

public final class ExternalDamageCurve {
    private ExternalDamageCurve() {
    }

    public enum MagnitudePolicy {
        CURVE_NORMALIZED,
        PRESERVE_SOURCE
    }

    public enum Family {
        PHYSICAL,
        MAGIC,
        SYSTEMIC,
        TRUE
    }

    /**
     * Each profile gives the raw damage that maps to its reference health damage, the curve
     * exponent, the health cap, a family and a systemic-body flag. Exponents below 1 make large
     * raw hits grow less than linearly.
     */
    public enum Profile {
        GENERIC_SPECIAL(6.0D, 0.75D, 0.68D, 3.5D, Family.MAGIC, true),
        PHYSICAL_HAZARD(6.0D, 0.75D, 0.68D, 3.5D, Family.PHYSICAL, false),
        EXPLOSIVE(8.0D, 1.2D, 0.62D, 5.0D, Family.PHYSICAL, true),
        ARCANE(6.0D, 0.80D, 0.70D, 3.5D, Family.MAGIC, true),
        FORCE(8.0D, 1.0D, 0.68D, 4.0D, Family.MAGIC, true),
        ELECTRIC(4.0D, 0.55D, 0.70D, 2.5D, Family.SYSTEMIC, true),
        FIRE_TICK(1.0D, 1.0D, 0.85D, 3.0D, Family.SYSTEMIC, true),
        THERMAL_CONTACT(1.0D, 1.0D, 0.85D, 4.0D, Family.SYSTEMIC, true),
        HOT_SURFACE(1.0D, 1.0D, 0.80D, 3.0D, Family.SYSTEMIC, true),
        MOLTEN_CONTACT(4.0D, 4.0D, 0.85D, 12.0D, Family.SYSTEMIC, true),
        HEAT_STRESS(2.0D, 0.25D, 0.65D, 0.75D, Family.SYSTEMIC, true),
        COLD_STRESS(2.0D, 0.20D, 0.65D, 0.65D, Family.SYSTEMIC, true),
        TOXIN(1.0D, 0.10D, 0.60D, 0.50D, Family.SYSTEMIC, true),
        NECROTIC(1.0D, 0.14D, 0.62D, 0.70D, Family.SYSTEMIC, true),
        CORROSIVE(1.0D, 0.14D, 0.65D, 0.80D, Family.SYSTEMIC, true),
        HYPOXIC(2.0D, 0.15D, 0.72D, 0.60D, Family.SYSTEMIC, true),
        DEHYDRATION(1.0D, 0.06D, 0.60D, 0.35D, Family.SYSTEMIC, true),
        RADIATION(1.0D, 0.05D, 0.55D, 0.40D, Family.SYSTEMIC, true),
        TRUE_DAMAGE(1.0D, 1.0D, 1.0D, Double.POSITIVE_INFINITY, Family.TRUE, true);

        private final double referenceRawDamage;
        private final double referenceHpDamage;
        private final double exponent;
        private final double capHp;
        private final Family family;
        private final boolean systemicBodyDamage;

        Profile(double referenceRawDamage, double referenceHpDamage, double exponent, double capHp,
                Family family, boolean systemicBodyDamage) {
            this.referenceRawDamage = referenceRawDamage;
            this.referenceHpDamage = referenceHpDamage;
            this.exponent = exponent;
            this.capHp = capHp;
            this.family = family;
            this.systemicBodyDamage = systemicBodyDamage;
        }

        public Family family() {
            return this.family;
        }

        public boolean systemicBodyDamage() {
            return this.systemicBodyDamage;
        }

        public boolean preservesRawDamage() {
            return this == TRUE_DAMAGE;
        }
    }

    /**
     * Computes referenceHpDamage * (raw / referenceRawDamage)^exponent and caps the result at
     * capHp. A null profile, or non-finite or non-positive damage, gives 0. Example: EXPLOSIVE
     * with 16 raw gives 1.2 * 2^0.62 ≈ 1.84. MOLTEN_CONTACT with 100 raw gives about 61.7, which
     * is cut to its cap of 12.
     */
    public static double normalize(Profile profile, double rawDamage) {
        if (profile == null || !Double.isFinite(rawDamage) || rawDamage <= 0.0D) {
            return 0.0D;
        }
        if (profile.preservesRawDamage()) {
            return rawDamage;
        }
        double ratio = rawDamage / profile.referenceRawDamage;
        double normalized = profile.referenceHpDamage * Math.pow(Math.max(0.0D, ratio), profile.exponent);
        return Math.max(0.0D, Math.min(profile.capHp, normalized));
    }

    public static MagnitudePolicy magnitudePolicy(boolean hasLivingSource) {
        return hasLivingSource ? MagnitudePolicy.PRESERVE_SOURCE : MagnitudePolicy.CURVE_NORMALIZED;
    }

    /**
     * PRESERVE_SOURCE returns the raw damage without reading the profile, so a null profile yields
     * 0 only under CURVE_NORMALIZED.
     */
    public static double resolveMagnitude(Profile profile, MagnitudePolicy policy, double rawDamage) {
        if (!Double.isFinite(rawDamage) || rawDamage <= 0.0D) {
            return 0.0D;
        }
        return policy == MagnitudePolicy.PRESERVE_SOURCE ? rawDamage : normalize(profile, rawDamage);
    }
}
