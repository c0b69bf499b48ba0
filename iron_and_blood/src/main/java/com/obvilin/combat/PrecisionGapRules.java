/*
 * Only DAGGER, PIERCING_DAGGER, RAPIER and THRUSTING_SWORD make canExploitDebuffedGaps return
 * true; null or any other category gives false.
 */
package com.obvilin.combat;

public final class PrecisionGapRules {
    private PrecisionGapRules() {}

    public static boolean canExploitDebuffedGaps(WeaponCategory category) {
        return category == WeaponCategory.DAGGER
                || category == WeaponCategory.PIERCING_DAGGER
                || category == WeaponCategory.RAPIER
                || category == WeaponCategory.THRUSTING_SWORD;
    }
}
