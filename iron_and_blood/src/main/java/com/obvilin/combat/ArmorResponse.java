package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

/**
 * Material-level response used by Iron Blood's combat rules.
 */
public enum ArmorResponse {
    NONE,
    SOFT,
    MAIL,
    HARD,
    SHIELD;

    /**
     * Configured base weapon wear for contact with this material.
     */
    public double baseWeaponWear() {
        // Exhaustive switch: adding a constant fails compilation until its wear setting is mapped.
        return switch (this) {
            case NONE -> ObviLinConfig.WEAPON_NONE_CONTACT_WEAR.get();
            case SOFT -> ObviLinConfig.WEAPON_SOFT_CONTACT_WEAR.get();
            case MAIL -> ObviLinConfig.WEAPON_MAIL_CONTACT_WEAR.get();
            case HARD -> ObviLinConfig.WEAPON_HARD_CONTACT_WEAR.get();
            case SHIELD -> ObviLinConfig.WEAPON_SHIELD_CONTACT_WEAR.get();
        };
    }
}
