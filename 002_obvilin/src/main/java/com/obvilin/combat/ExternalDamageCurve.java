/*
 * Converts raw damage from an external source into HP damage, either by passing it through or by
 * running it through a per-profile power curve with an upper cap. Each Profile holds its curve
 * constants plus a Family and a body-damage flag that callers can read. normalize applies the
 * curve. magnitudePolicy picks between preserving the raw value and curving it, based on whether
 * the source is living. resolveMagnitude then applies that choice to one raw value.
 */
package com.obvilin.combat;

public final class ExternalDamageCurve {
    private ExternalDamageCurve() {
    }

    public enum Family {
        PHYSICAL,
        MAGIC,
        SYSTEMIC,
        TRUE
    }

    /**
     * Damage curve per source kind:
     * hpDamage = referenceHpDamage * (raw / referenceRawDamage)^exponent, capped at capHp.
     */
    public enum Profile {
        /**
         * Worked examples: EXPLOSIVE with raw 16 gives ratio 2 and 8 × 2^0.9 ≈ 14.93, which is
         * under its cap of 40. TOXIN with raw 100 gives 0.1 × 100^0.6 ≈ 1.58, which is cut to its
         * cap of 0.5.
         */
        GENERIC_SPECIAL(6.0, 3.0, 0.85, 20.0, Family.MAGIC, true),
        PHYSICAL_HAZARD(6.0, 6.0, 0.90, 40.0, Family.PHYSICAL, false),
        CRUSHING(6.0, 6.0, 1.00, 80.0, Family.PHYSICAL, true),
        EXPLOSIVE(8.0, 8.0, 0.90, 40.0, Family.PHYSICAL, true),
        ARCANE(6.0, 4.5, 0.85, 24.0, Family.MAGIC, true),
        FORCE(8.0, 6.0, 0.85, 30.0, Family.MAGIC, true),
        ELECTRIC(4.0, 4.0, 0.90, 20.0, Family.SYSTEMIC, true),
        FIRE_TICK(1.0, 1.0, 0.85, 3.0, Family.SYSTEMIC, true),
        THERMAL_CONTACT(1.0, 1.0, 0.85, 4.0, Family.SYSTEMIC, true),
        HOT_SURFACE(1.0, 1.0, 0.80, 3.0, Family.SYSTEMIC, true),
        MOLTEN_CONTACT(4.0, 4.0, 0.85, 12.0, Family.SYSTEMIC, true),
        HEAT_STRESS(2.0, 1.0, 0.85, 4.0, Family.SYSTEMIC, true),
        COLD_STRESS(2.0, 0.8, 0.85, 3.0, Family.SYSTEMIC, true),
        TOXIN(1.0, 0.10, 0.60, 0.5, Family.SYSTEMIC, true),
        NECROTIC(1.0, 0.5, 0.85, 3.0, Family.SYSTEMIC, true),
        CORROSIVE(1.0, 0.75, 0.90, 6.0, Family.SYSTEMIC, true),
        HYPOXIC(2.0, 0.5, 0.90, 3.0, Family.SYSTEMIC, true),
        DEHYDRATION(1.0, 0.25, 0.80, 2.0, Family.SYSTEMIC, true),
        RADIATION(1.0, 0.2, 0.75, 1.5, Family.SYSTEMIC, true),
        TRUE_DAMAGE(1.0, 1.0, 1.0, Double.POSITIVE_INFINITY, Family.TRUE, true);

        private final double referenceRawDamage;
        private final double referenceHpDamage;
        private final double exponent;
        private final double capHp;
        private final Family family;
        private final boolean systemicBodyDamage;

        Profile(double referenceRawDamage, double referenceHpDamage, double exponent,
                double capHp, Family family, boolean systemicBodyDamage) {
            this.referenceRawDamage = referenceRawDamage;
            this.referenceHpDamage = referenceHpDamage;
            this.exponent = exponent;
            this.capHp = capHp;
            this.family = family;
            this.systemicBodyDamage = systemicBodyDamage;
        }

        public Family family() {
            return family;
        }

        /**
         * Only PHYSICAL_HAZARD is built with false here.
         */
        public boolean systemicBodyDamage() {
            return systemicBodyDamage;
        }

        /**
         * Only TRUE_DAMAGE passes raw damage through, so its unit constants and infinite cap are
         * never used by normalize.
         */
        public boolean preservesRawDamage() {
            return this == TRUE_DAMAGE;
        }
    }

    public static double normalize(Profile profile, double rawDamage) {
        // Null profile, NaN, infinite, zero and negative inputs all yield 0, so callers never get
        // a negative or non-finite result from here.
        if (profile == null || !Double.isFinite(rawDamage) || rawDamage <= 0) {
            return 0.0;
        }
        if (profile.preservesRawDamage()) {
            return rawDamage;
        }
        double ratio = rawDamage / profile.referenceRawDamage;
        // Every profile has a positive reference raw value, so the ratio is positive once
        // rawDamage has passed the guard.
        double normalized = profile.referenceHpDamage * Math.pow(Math.max(0.0, ratio), profile.exponent);
        // The result is clamped to the range [0, capHp]. With CRUSHING's exponent of 1, raw 12
        // maps linearly to 12 HP.
        return Math.max(0.0, Math.min(profile.capHp, normalized));
    }

    /**
     * Damage from a living source keeps its raw magnitude; all other damage
     * goes through the profile curve.
     */
    public static MagnitudePolicy magnitudePolicy(boolean hasLivingSource) {
        return hasLivingSource ? MagnitudePolicy.PRESERVE_SOURCE : MagnitudePolicy.CURVE_NORMALIZED;
    }

    public static double resolveMagnitude(Profile profile, MagnitudePolicy policy, double rawDamage) {
        // This check is repeated here because PRESERVE_SOURCE skips normalize. That branch returns
        // raw damage even when the profile is null. A null policy falls through to the curve.
        if (!Double.isFinite(rawDamage) || rawDamage <= 0) {
            return 0.0;
        }
        return policy == MagnitudePolicy.PRESERVE_SOURCE ? rawDamage : normalize(profile, rawDamage);
    }

    public enum MagnitudePolicy {
        CURVE_NORMALIZED,
        PRESERVE_SOURCE
    }
}
