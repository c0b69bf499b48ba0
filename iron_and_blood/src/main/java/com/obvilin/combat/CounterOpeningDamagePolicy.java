/*
 * Computes a lower bound for the body-damage ratio after a riposte or counter-window opening. The
 * bound comes from a per-weapon table of four floors, chosen by armor response and by whether the
 * hit was a perfect riposte. Perfect-riposte floors are divided by 1.5 and every result is clamped
 * to 0..0.60.
 */
package com.obvilin.combat;

/**
 * Pure lower bounds for the body damage of a completed riposte or a recovered
 * counter-window opening.
 *
 * For a perfect riposte the selected ratio is divided by the 1.5x perfect-parry
 * multiplier before clamping.
 */
public final class CounterOpeningDamagePolicy {

    /**
     * Example: HAMMER against non-mail armor on a perfect riposte takes perfectHard 0.50, divided
     * by 1.5 to give about 0.333.
     */
    private static final double PERFECT_PARRY_MULTIPLIER = 1.5D;

    private CounterOpeningDamagePolicy() {
    }

    public static double minimumBodyDamageRatio(WeaponCategory category,
            ArmorResponse armorResponse,
            boolean counterWindowOpened,
            boolean perfectRiposteHit) {
        // A floor needs one of the two flags, a known category, and a response other than NONE,
        // SOFT or SHIELD. Anything else returns 0.
        if ((!counterWindowOpened && !perfectRiposteHit)
                || category == null
                || armorResponse == null
                || armorResponse == ArmorResponse.NONE
                || armorResponse == ArmorResponse.SOFT
                || armorResponse == ArmorResponse.SHIELD) {
            return 0.0D;
        }

        OpeningFloor floor = floors(category);
        // MAIL selects the mail columns and every other remaining response uses the hard columns.
        // When both flags are true, perfectRiposteHit wins.
        double ratio = armorResponse == ArmorResponse.MAIL
                ? (perfectRiposteHit ? floor.perfectMail() : floor.recoveryMail())
                : (perfectRiposteHit ? floor.perfectHard() : floor.recoveryHard());
        if (perfectRiposteHit) {
            ratio /= PERFECT_PARRY_MULTIPLIER;
        }
        // With the current tables no result exceeds 0.40: the recovery columns peak at 0.40, and
        // 0.60 / 1.5 = 0.40. The clamp therefore only acts on non-finite or changed values.
        return clamp(ratio, 0.0D, 0.60D);
    }

    /**
     * The switch expression has no default, so adding a WeaponCategory constant without a case
     * here stops compilation.
     */
    private static OpeningFloor floors(WeaponCategory category) {
        return switch (category) {
            case SWORD -> new OpeningFloor(0.20D, 0.10D, 0.35D, 0.20D);
            case HEAVY_SWORD -> new OpeningFloor(0.25D, 0.15D, 0.40D, 0.30D);
            case DAGGER -> new OpeningFloor(0.25D, 0.15D, 0.45D, 0.30D);
            case PIERCING_DAGGER -> new OpeningFloor(0.35D, 0.25D, 0.55D, 0.40D);
            case AXE -> new OpeningFloor(0.25D, 0.15D, 0.40D, 0.25D);
            case HEAVY_AXE -> new OpeningFloor(0.30D, 0.25D, 0.50D, 0.40D);
            case SPEAR, RAPIER, THRUSTING_SWORD -> new OpeningFloor(0.30D, 0.20D, 0.50D, 0.35D);
            case ARMOR_PIERCING_POLEARM, PICKAXE -> new OpeningFloor(0.40D, 0.30D, 0.60D, 0.50D);
            case HAMMER -> new OpeningFloor(0.35D, 0.30D, 0.55D, 0.50D);
            case STAFF -> new OpeningFloor(0.20D, 0.15D, 0.35D, 0.30D);
            case SCYTHE -> new OpeningFloor(0.20D, 0.05D, 0.30D, 0.15D);
            case TRIDENT -> new OpeningFloor(0.25D, 0.15D, 0.45D, 0.30D);
            // Ranged weapons get no extra body-damage floor.
            case BOW, CROSSBOW, PISTOL, RIFLE -> OpeningFloor.ZERO;
            case FALLBACK -> new OpeningFloor(0.10D, 0.05D, 0.20D, 0.10D);
        };
    }

    /**
     * A NaN or infinite value yields min rather than propagating.
     */
    private static double clamp(double value, double min, double max) {
        if (!Double.isFinite(value)) {
            return min;
        }
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The row values at the table above are positional in this order: recovery mail, recovery
     * hard, perfect mail, perfect hard.
     */
    private record OpeningFloor(double recoveryMail,
            double recoveryHard,
            double perfectMail,
            double perfectHard) {
        private static final OpeningFloor ZERO = new OpeningFloor(0.0D, 0.0D, 0.0D, 0.0D);
    }
}
