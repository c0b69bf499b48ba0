/*
 * Splits a whole into torso, head and systemic fractions for a tier. Torso fractions apply at
 * tiers 3 to 6. Head fractions apply only at tiers 5 and 6, and only when the torso is crippled.
 * Whatever the two localized fractions leave over becomes systemic.
 */
package com.obvilin.fleshbone.anatomy;

public final class ToxinAnatomyModel
{
    private ToxinAnatomyModel() { }

    public static Distribution distribution(int tier, boolean torsoCrippled, double torso3,
                                            double torso4, double torso5, double torso6,
                                            double head5, double head6)
    {
        // Out-of-range tiers are pinned to the nearest end, so tier 9 acts as 6 and any negative
        // tier as 0, which has no localized share.
        int clamped = Math.max(0, Math.min(6, tier));
        double torsoFraction = switch (clamped)
        {
            case 3 -> fraction(torso3);
            case 4 -> fraction(torso4);
            case 5 -> fraction(torso5);
            case 6 -> fraction(torso6);
            default -> 0.0;
        };

        double headFraction = 0.0;

        if (torsoCrippled)
        {
            headFraction = switch (clamped)
            {
                case 5 -> fraction(head5);
                case 6 -> fraction(head6);
                default -> 0.0;
            };
        }

        double localizedFraction = torsoFraction + headFraction;

        // Rescaling keeps the torso to head ratio. For example, torso 0.8 and head 0.6 sum to 1.4
        // and become about 0.571 and 0.429, leaving systemic at 0.
        if (localizedFraction > 1.0)
        {
            torsoFraction /= localizedFraction;
            headFraction /= localizedFraction;
            localizedFraction = 1.0;
        }

        double systemicFraction = 1.0 - localizedFraction;

        return new Distribution(torsoFraction, headFraction, systemicFraction);
    }

    private static double fraction(double value)
    {
        // A NaN or infinite input counts as a zero share instead of spreading through the sums.
        if (!Double.isFinite(value))
        {
            return 0.0;
        }

        return Math.max(0.0, Math.min(1.0, value));
    }

    public record Distribution(double torsoFraction, double headFraction,
                               double systemicFraction) { }
}
