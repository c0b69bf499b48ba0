/*
 * Models firearm hits against armor with pure static functions over a fixed gun table keyed by
 * string id. A caller looks up a Gun and gets a speed fraction for the distance from
 * speedEnvelope. residualEnergy turns that speed into the energy left after armor resistance.
 * wound scales body damage by that residual, and conditionLoss gives the wear on the armor.
 * stoppedPelletTrauma covers only blunderbuss pellets that hard armor stops fully, meaning the
 * residual energy is zero.
 */
package com.obvilin.combat;

import java.util.Map;

public final class ArtificeBallisticsPolicy {
    public static final double STOPPED_SHOT_HP_CAP = 0.5;

    /**
     * Ballistic reference values for one gun: native damage and pellet count,
     * wound and penetration ratings, and the speed fractions at 30, 60 and 100 blocks.
     */
    public record Gun(double nativeDamage, int nativePellets, double wound, double penetration, double speed30, double speed60, double speed100,
                      WeaponCategory category) {
    }

    /**
     * The map is immutable, and gun returns null for any id not listed.
     */
    private static final Map<String, Gun> GUNS = Map.of(
            "flintlock", new Gun(20, 1, 5.2, 14, 0.85, 0.68, 0.52, WeaponCategory.PISTOL),
            "musket", new Gun(18, 1, 8, 22, 0.90, 0.75, 0.60, WeaponCategory.RIFLE),
            "blackpowder_revolver", new Gun(10, 1, 4.2, 11, 0.88, 0.70, 0.55, WeaponCategory.PISTOL),
            "six_shooter", new Gun(8, 1, 3.6, 12, 0.90, 0.76, 0.62, WeaponCategory.PISTOL),
            "arquebus", new Gun(12, 1, 6.5, 18, 0.88, 0.72, 0.58, WeaponCategory.RIFLE),
            "clockwork_rifle", new Gun(7, 1, 4.8, 16, 0.93, 0.83, 0.72, WeaponCategory.RIFLE),
            "blunderbuss", new Gun(22, 8, 8, 4.5, 0.72, 0.45, 0.28, WeaponCategory.RIFLE)
    );

    private ArtificeBallisticsPolicy() {
    }

    public static Gun gun(String id) {
        return GUNS.get(id);
    }

    public static double materialFactor(ArmorResponse response) {
        // HARD and every other response not listed map to 1.0. A null response throws
        // NullPointerException.
        return switch (response) {
            case SOFT -> 0.35;
            case MAIL -> 0.45;
            default -> 1.0;
        };
    }

    public static double speedEnvelope(Gun gun, double distance) {
        if (!Double.isFinite(distance)) {
            return 0.0;
        }
        // Speed is full within 10 blocks and piecewise linear up to 100. For example, a musket at
        // 45 blocks gets lerp(0.90, 0.75, 0.5) = 0.825.
        if (distance <= 10) {
            return 1.0;
        }
        if (distance <= 30) {
            return lerp(1.0, gun.speed30(), (distance - 10) / 20);
        }
        if (distance <= 60) {
            return lerp(gun.speed30(), gun.speed60(), (distance - 30) / 30);
        }
        if (distance <= 100) {
            return lerp(gun.speed60(), gun.speed100(), (distance - 60) / 40);
        }
        // Beyond 100 blocks the speed decays exponentially, starting at speed100 with the same
        // slope as the 60–100 segment, so the curve stays continuous. For a musket at 140 blocks:
        // 0.60 × e^(−0.25) ≈ 0.467.
        return gun.speed100() * Math.exp(-(distance - 100) * (gun.speed60() - gun.speed100()) / (40 * gun.speed100()));
    }

    private static double lerp(double start, double end, double fraction) {
        return start + (end - start) * fraction;
    }

    public static double residualEnergy(double penetration, double speed, double resistance) {
        if (!Double.isFinite(penetration) || !Double.isFinite(speed) || !Double.isFinite(resistance)) {
            return 0.0;
        }
        // Speed is clamped to [0, 1], so the energy never exceeds 1.
        double velocity = Math.max(0.0, Math.min(1.0, speed));
        if (resistance <= 0) {
            return velocity * velocity;
        }
        if (penetration <= 0) {
            return 0.0;
        }
        // Penetration must beat resistance at the given speed. For penetration 22, resistance 11
        // and speed 0.9, the barrier is 0.5 and the energy is 0.81 − 0.25 = 0.56.
        double barrier = resistance / penetration;
        return Math.max(0.0, velocity * velocity - barrier * barrier);
    }

    public static double wound(double bodyDamage, double penetration, double speed, double resistance) {
        if (!Double.isFinite(bodyDamage) || bodyDamage <= 0) {
            return 0.0;
        }
        // Continuing that example, 0.56^0.6 ≈ 0.706 of the body damage gets through. Zero residual
        // energy gives no wound.
        return bodyDamage * Math.pow(residualEnergy(penetration, speed, resistance), 0.6);
    }

    public static double conditionLoss(double penetration, double speed, double resistance, double pelletCount) {
        if (penetration <= 0 || speed <= 0 || resistance <= 0 || !Double.isFinite(pelletCount) || pelletCount < 1) {
            return 0.0;
        }
        // The proxy is the smaller of (penetration × speed)² and resistance². Penetration 14,
        // speed 1 and resistance 20 give 196, so the loss is 0.001. The per-pellet cap 0.004/count
        // limits a blunderbuss to 0.0005 per pellet.
        double impactEnergyProxy = Math.min(penetration * penetration * speed * speed, resistance * resistance);
        return Math.min(0.004 / pelletCount, 0.001 * impactEnergyProxy / (14.0 * 14.0));
    }

    /**
     * Trauma left by a blunderbuss pellet that hard armor stopped completely,
     * scaled by pellet speed, plate transfer and shot power.
     */
    public static double stoppedPelletTrauma(String gun, ArmorResponse armor, double bodyDamage, double penetration, double speed, double resistance, double count) {
        if (!"blunderbuss".equals(gun) || armor != ArmorResponse.HARD || !Double.isFinite(bodyDamage) || bodyDamage <= 0
                || !Double.isFinite(count) || count < 1 || !Double.isFinite(speed) || speed <= 0
                || !Double.isFinite(resistance) || resistance <= 0 || !Double.isFinite(penetration)
                || penetration <= 0 || residualEnergy(penetration, speed, resistance) > 0) {
            return 0.0;
        }
        double velocity = Math.min(1.0, speed);
        // Power compares the total shot damage to the gun's wound rating (8 for the blunderbuss)
        // and saturates at 1.
        double power = Math.min(1.0, bodyDamage * count / GUNS.get(gun).wound());
        // Resistance at or below 13 transfers fully. Resistance 52 transfers 0.5.
        double plateTransfer = Math.min(1.0, Math.sqrt(13.0 / resistance));
        // Each pellet gets 1/count of the 0.5 cap, so the full volley stays at or below it. For
        // count 8, speed 0.5, resistance 52 and power 1: 0.5/8 × 0.25 × 0.5 = 0.0078.
        return STOPPED_SHOT_HP_CAP / count * velocity * velocity * plateTransfer * power;
    }
}
