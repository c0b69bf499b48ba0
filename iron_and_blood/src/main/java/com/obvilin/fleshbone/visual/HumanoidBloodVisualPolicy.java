/*
 * Turns a body part's injury percent and bleeding amount into blood-overlay decisions for the
 * six-part body: whether blood shows, a tier from 0 to 3, and an alpha. Parallel armor variants
 * also fold in accumulated spray exposure. Every public method is a pure static function, so
 * callers may use them in any order. Inputs pass through finite or clamp first, so NaN, infinite
 * and negative values count as zero instead of spreading.
 */
package com.obvilin.fleshbone.visual;

import com.obvilin.fleshbone.anatomy.BodyPart;

/**
 * Pure visual rules for blood on the six-part body.
 */
public final class HumanoidBloodVisualPolicy {
    public static final int PART_COUNT = 6;

    /**
     * Injury at or above 4 percent, or bleeding strictly above 0.05, makes blood visible. The
     * bleeding threshold is shared by visible and activelyBleeding.
     */
    private static final double MIN_VISIBLE_INJURY_PERCENT = 4.0;
    private static final double MIN_VISIBLE_BLEEDING = 0.05;

    private HumanoidBloodVisualPolicy() {
    }

    /** Quantizes a clamped percentage into an unsigned byte. */
    public static byte quantizePercent(double percent) {
        // Multiplying by 2.55 maps 0–100 onto 0–255, and the byte cast wraps values above 127. For
        // example, 100 gives 255, stored as -1, which decodePercent reads back unsigned as 100.0.
        // An input of 50 rounds 127.5 up to 128, which decodes to about 50.2.
        return (byte) Math.round(clamp(percent, 0.0, 100.0) * 2.55);
    }

    public static double decodePercent(byte encoded) {
        return Byte.toUnsignedInt(encoded) * (100.0 / 255.0);
    }

    public static boolean visible(double injuryPercent, double bleeding) {
        return finite(injuryPercent) >= MIN_VISIBLE_INJURY_PERCENT
            || finite(bleeding) > MIN_VISIBLE_BLEEDING;
    }

    public static int tier(double injuryPercent, double bleeding) {
        if (!visible(injuryPercent, bleeding)) {
            return 0;
        }

        // Bleeding is scaled by 12 and capped at 100 so it competes with injury on one scale.
        // Injury 10 and bleeding 3 give max(10, 36) = 36, which is tier 2. Bleeding of 0.06 alone
        // is visible but gives severity 0.72, which is tier 1.
        double severity = Math.max(finite(injuryPercent),
            Math.min(100.0, finite(bleeding) * 12.0));
        if (severity < 25.0) {
            return 1;
        }
        return severity < 60.0 ? 2 : 3;
    }

    public static float alpha(double injuryPercent, double bleeding) {
        if (!visible(injuryPercent, bleeding)) {
            return 0.0F;
        }

        double damage = clamp(injuryPercent, 0.0, 100.0) / 100.0;
        double flow = clamp(bleeding, 0.0, 8.0) / 8.0;
        // The base of 0.44 gains up to 0.28 from injury and up to 0.18 from bleeding capped at 8.
        // Injury 50 and bleeding 4 give 0.44 + 0.14 + 0.09 = 0.67. The full sum of 0.90 is capped
        // at 0.88.
        return (float)clamp(0.44 + damage * 0.28 + flow * 0.18, 0.44, 0.88);
    }

    /**
     * Bloodiness of worn equipment from accumulated spray exposure plus the
     * wearer's injury and active bleeding.
     */
    public static double armorBloodiness(double injuryPercent, double bleeding, double sprayExposurePercent) {
        return armorBloodiness(injuryPercent, bleeding, sprayExposurePercent, false);
    }

    /**
     * When washed clean, only the spray exposure counts; injury and bleeding
     * add no staining.
     */
    public static double armorBloodiness(double injuryPercent, double bleeding, double sprayExposurePercent,
                                         boolean washedClean) {
        double spray = clamp(sprayExposurePercent, 0.0, 100.0) / 100.0;
        if (washedClean) {
            return spray;
        }
        // Spray alone keeps a stain even when the wearer shows no blood.
        if (!visible(injuryPercent, bleeding) && spray <= 0.0) {
            return 0.0;
        }

        // Injury adds at most 0.12 and bleeding at most 0.08 on top of spray. Spray 20, injury 50
        // and bleeding 4 give 0.20 + 0.06 + 0.04 = 0.30, which armorTier places in tier 2.
        double damage = clamp(injuryPercent, 0.0, 100.0) / 100.0 * 0.12;
        double flow = clamp(bleeding, 0.0, 8.0) / 8.0 * 0.08;
        return clamp(spray + damage + flow, 0.0, 1.0);
    }

    public static int armorTier(double injuryPercent, double bleeding, double sprayExposurePercent) {
        return armorTier(injuryPercent, bleeding, sprayExposurePercent, false);
    }

    public static int armorTier(double injuryPercent, double bleeding, double sprayExposurePercent,
                                boolean washedClean) {
        double bloodiness = armorBloodiness(injuryPercent, bleeding, sprayExposurePercent, washedClean);
        if (bloodiness <= 0.0) {
            return 0;
        }
        if (bloodiness < 0.25) {
            return 1;
        }
        return bloodiness < 0.60 ? 2 : 3;
    }

    public static float armorAlpha(double injuryPercent, double bleeding, double sprayExposurePercent) {
        return armorAlpha(injuryPercent, bleeding, sprayExposurePercent, false);
    }

    public static float armorAlpha(double injuryPercent, double bleeding, double sprayExposurePercent,
                                   boolean washedClean) {
        double bloodiness = armorBloodiness(injuryPercent, bleeding, sprayExposurePercent, washedClean);
        if (bloodiness <= 0.0) {
            return 0.0F;
        }
        double flow = clamp(bleeding, 0.0, 8.0) / 8.0;
        // Bleeding flow is added again here, even when washedClean, as long as bloodiness is above
        // zero. The example above gives 0.30 + 0.126 + 0.06 = 0.486.
        return (float)clamp(0.30 + bloodiness * 0.42 + flow * 0.12, 0.30, 0.84);
    }

    /** Maps the cumulative composite splash canvas into a bounded stain delta. */
    public static double sprayExposureGainPercent(double compositeSplashAlpha) {
        // Splash alpha is capped at 1.5, so one call yields at most 67.5 percent, and non-finite
        // input yields 0.
        return clamp(compositeSplashAlpha, 0.0, 1.5) * 45.0;
    }

    /**
     * Share of spray exposure each part receives: head most, then torso,
     * arms, and legs least.
     */
    public static double sprayPartMultiplier(BodyPart part) {
        // A null part takes no spray.
        if (part == null) {
            return 0.0;
        }
        return switch (part) {
            case HEAD -> 1.00;
            case TORSO -> 0.75;
            case LEFT_ARM, RIGHT_ARM -> 0.55;
            case LEFT_LEG, RIGHT_LEG -> 0.30;
        };
    }

    /** True while bleeding is above the visible threshold. */
    public static boolean activelyBleeding(double bleeding) {
        return finite(bleeding) > MIN_VISIBLE_BLEEDING;
    }

    private static double finite(double value) {
        // Unlike clamp, finite has no upper bound, so injury above 100 still raises severity in
        // tier.
        return Double.isFinite(value) && value > 0.0 ? value : 0.0;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values, positive infinity included, fall to the minimum rather than the
        // maximum.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
