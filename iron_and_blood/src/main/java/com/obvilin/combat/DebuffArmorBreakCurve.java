package com.obvilin.combat;

import java.util.Arrays;

/**
 * Single source of truth for impairment-driven armour breach.
 *
 * <p>Each tier maps to an effective-defence multiplier and, separately, to a
 * guaranteed damage floor with a health cap. Precision weapons use steeper
 * curves than ordinary weapons.
 */
public final class DebuffArmorBreakCurve {

    /**
     * Every table below is indexed by tier and must hold MAX_TIER + 1 entries, for tiers 0 through
     * 6.
     */
    public static final int MAX_TIER = 6;

    /** Direct armour-piercing classes only. */
    private static final double[] PRECISION_DEFENSE = {
            1.00D, 0.86D, 0.72D, 0.57D, 0.42D, 0.28D, 0.14D
    };

    /** Default classes retain a substantial part of their defence. */
    private static final double[] GENERAL_DEFENSE = {
            1.00D, 0.94D, 0.88D, 0.80D, 0.70D, 0.55D, 0.40D
    };

    /**
     * Guaranteed damage ratios for precision classes. Tier 0 is always 0.
     */
    private static final double[] PRECISION_DAMAGE_FLOOR = {
            0.00D, 0.06D, 0.12D, 0.20D, 0.30D, 0.44D, 0.60D
    };

    /** A deliberately light floor for ordinary classes. */
    private static final double[] GENERAL_DAMAGE_FLOOR = {
            0.00D, 0.02D, 0.05D, 0.09D, 0.15D, 0.23D, 0.34D
    };

    /** Hard health limits for the floor of precision classes. */
    private static final double[] PRECISION_FLOOR_CAP_HP = {
            0.00D, 0.20D, 0.40D, 0.75D, 1.20D, 2.00D, 3.00D
    };

    /** Hard health limits for the floor of ordinary classes. */
    private static final double[] GENERAL_FLOOR_CAP_HP = {
            0.00D, 0.15D, 0.30D, 0.55D, 0.90D, 1.40D, 2.00D
    };

    private DebuffArmorBreakCurve() {
    }

    /**
     * Precision weapons are those allowed to exploit debuffed gaps; all others
     * use the general curves.
     */
    public static boolean precision(WeaponCategory category) {
        return PrecisionGapRules.canExploitDebuffedGaps(category);
    }

    public static double defenseMultiplier(int tier, WeaponCategory category) {
        int safeTier = clampTier(tier);
        // The tier is clamped first, so -1 reads tier 0 and 9 reads tier 6. At tier 3 this gives
        // 0.57 for precision classes and 0.80 for general ones.
        return precision(category) ? PRECISION_DEFENSE[safeTier] : GENERAL_DEFENSE[safeTier];
    }

    public static double minimumDamageRatio(int tier, WeaponCategory category) {
        int safeTier = clampTier(tier);
        // Tier 0 or a null category yields no floor.
        if (safeTier == 0 || category == null) {
            return 0.0D;
        }
        if (precision(category)) {
            return PRECISION_DAMAGE_FLOOR[safeTier];
        }
        // Example: AXE at tier 4 gives 0.15 × 0.72 = 0.108.
        return GENERAL_DAMAGE_FLOOR[safeTier]
                * generalWeaponWeakPointFactor(category);
    }

    /**
     * Above the higher threshold no floor applies; between the thresholds the
     * floor tier is limited to 3; at or below the lower threshold the full
     * tier applies.
     */
    public static int eligibleFloorTier(int tier, double healthRatio,
            double primaryThreshold, double repeatThreshold) {
        int safeTier = clampTier(tier);
        if (safeTier == 0 || !Double.isFinite(healthRatio)) {
            return 0;
        }
        double first = clamp01(primaryThreshold);
        double repeat = clamp01(repeatThreshold);
        // Thresholds may arrive in either order. Example with 0.5 and 0.25 at tier 5: health 0.6
        // gives 0, 0.4 gives 3 and 0.2 gives 5.
        double high = Math.max(first, repeat);
        double low = Math.min(first, repeat);
        double hp = clamp01(healthRatio);
        if (hp > high) {
            return 0;
        }
        if (hp > low) {
            return Math.min(safeTier, 3);
        }
        return safeTier;
    }

    public static double floorCapHp(int tier, WeaponCategory category) {
        int safeTier = clampTier(tier);
        return precision(category) ? PRECISION_FLOOR_CAP_HP[safeTier] : GENERAL_FLOOR_CAP_HP[safeTier];
    }

    /**
     * The highest active source has full leverage, the second source about two
     * thirds, and every later simultaneous source about one third.  The result
     * is rounded to the nearest tier.
     */
    public static int combineTiers(int... tiers) {
        if (tiers == null || tiers.length == 0) {
            return 0;
        }
        // Out-of-range tiers are clamped, zeros are dropped and the rest are sorted highest first.
        int[] sorted = Arrays.stream(tiers)
                .map(DebuffArmorBreakCurve::clampTier)
                .filter(tier -> tier > 0)
                .boxed()
                .sorted((left, right) -> Integer.compare(right, left))
                .mapToInt(Integer::intValue)
                .toArray();
        if (sorted.length == 0) {
            return 0;
        }
        // Example: tiers 4, 3 and 2 give 4 + 1.95 + 0.70 = 6.65, which rounds to 7 and is clamped
        // to 6. Tiers 3 and 3 give 4.95, which rounds to 5.
        double effective = sorted[0];
        if (sorted.length > 1) {
            effective += sorted[1] * 0.65D;
        }
        for (int index = 2; index < sorted.length; index++) {
            effective += sorted[index] * 0.35D;
        }
        return clampTier((int) Math.round(effective));
    }

    public static int clampTier(int tier) {
        return Math.max(0, Math.min(MAX_TIER, tier));
    }

    /**
     * Non-finite inputs map to 0.
     */
    private static double clamp01(double value) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Applied only to non-precision classes, on top of the general floor table.
     */
    private static double generalWeaponWeakPointFactor(WeaponCategory category) {
        return switch (category) {
            case AXE, SCYTHE -> 0.72D;
            case HEAVY_AXE -> 0.85D;
            case HEAVY_SWORD -> 0.80D;
            case HAMMER -> 0.90D;
            case SWORD -> 0.75D;
            case STAFF -> 0.60D;
            // Bows and crossbows are kept equal to fallbacks.
            case BOW, CROSSBOW, FALLBACK -> 0.50D;
            case RIFLE -> 1.00D;
            case DAGGER, PIERCING_DAGGER, RAPIER, THRUSTING_SWORD -> 1.00D;
            case SPEAR, ARMOR_PIERCING_POLEARM, PISTOL, PICKAXE, TRIDENT -> 0.95D;
        };
    }
}
