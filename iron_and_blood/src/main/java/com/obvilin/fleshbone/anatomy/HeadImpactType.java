/*
 * Classifies how a head hit injures, from the weapon category and the way the hit was delivered. A
 * direct projectile counts as penetrating and a direct unarmed hit as concussive; both are checked
 * in that order before the category. A null category is treated as FALLBACK, which is concussive.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.combat.WeaponCategory;

public enum HeadImpactType {
    BEHEADING,
    CONCUSSIVE,
    PENETRATING;

    public static HeadImpactType classify(WeaponCategory category, boolean directProjectile, boolean directUnarmed) {
        if (directProjectile) {
            return PENETRATING;
        }
        if (directUnarmed) {
            return CONCUSSIVE;
        }
        WeaponCategory resolved = category == null ? WeaponCategory.FALLBACK : category;
        // The switch covers every constant with no default, so a new WeaponCategory constant stops
        // this compiling until it is given a case.
        return switch (resolved) {
            case SWORD, HEAVY_SWORD, AXE, HEAVY_AXE, SCYTHE -> BEHEADING;
            case DAGGER, PIERCING_DAGGER, SPEAR, ARMOR_PIERCING_POLEARM, RAPIER,
                    THRUSTING_SWORD, BOW, CROSSBOW, PISTOL, RIFLE, PICKAXE, TRIDENT -> PENETRATING;
            case HAMMER, STAFF, FALLBACK -> CONCUSSIVE;
        };
    }
}
