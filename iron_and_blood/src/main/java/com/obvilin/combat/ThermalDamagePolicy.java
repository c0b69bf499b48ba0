/*
 * Scales incoming damage by a configured multiplier chosen per thermal profile, then by a fixed
 * 1.8 for every thermal profile except molten contact. Non-thermal profiles are only sanitized.
 * The profile overload picks the multiplier and hands clamping to the two-argument overload, and
 * both paths pass raw damage through safeDamage, so results stay between 0 and Float.MAX_VALUE.
 */
package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

/** Converts base external behavior into final thermal body damage. */
public final class ThermalDamagePolicy {
    // Scale applied to every thermal profile except molten contact.
    private static final double FIRE_STANDARD = 1.8D;

    private ThermalDamagePolicy() {}

    public static boolean isThermal(ExternalDamageCurve.Profile profile) {
        return profile == ExternalDamageCurve.Profile.FIRE_TICK
                || profile == ExternalDamageCurve.Profile.THERMAL_CONTACT
                || profile == ExternalDamageCurve.Profile.HOT_SURFACE
                || profile == ExternalDamageCurve.Profile.MOLTEN_CONTACT;
    }

    public static double apply(ExternalDamageCurve.Profile profile, double damage) {
        if (!isThermal(profile)) {
            return safeDamage(damage);
        }
        // For example, FIRE_TICK with damage 4 and a configured multiplier of 1.5 gives 4 * 1.5 =
        // 6, then 6 * 1.8 = 10.8.
        double multiplier = switch (profile) {
            case FIRE_TICK -> ObviLinConfig.BURNING_DAMAGE_MULTIPLIER.get();
            case THERMAL_CONTACT, HOT_SURFACE -> ObviLinConfig.THERMAL_CONTACT_DAMAGE_MULTIPLIER.get();
            case MOLTEN_CONTACT -> ObviLinConfig.LAVA_DAMAGE_MULTIPLIER.get();
            default -> 1.0D;
        };
        double standard = profile == ExternalDamageCurve.Profile.MOLTEN_CONTACT ? 1.0D : FIRE_STANDARD;
        // The outer cap is needed because the 1.8 scaling can push an already capped value past
        // Float.MAX_VALUE.
        return Math.min(Float.MAX_VALUE, apply(damage, multiplier) * standard);
    }

    public static double apply(double damage, double multiplier) {
        // A NaN, infinite, negative or above-10 multiplier falls back to 1.0, so damage passes
        // unscaled; for example, 12 gives 1.0.
        double safeMultiplier = Double.isFinite(multiplier) && multiplier >= 0.0D && multiplier <= 10.0D
                ? multiplier
                : 1.0D;
        return Math.min(Float.MAX_VALUE, safeDamage(damage) * safeMultiplier);
    }

    private static double safeDamage(double damage) {
        // NaN, infinities, zero and negative damage all become 0, and very large finite values are
        // capped.
        return Double.isFinite(damage) && damage > 0.0D ? Math.min(Float.MAX_VALUE, damage) : 0.0D;
    }
}
