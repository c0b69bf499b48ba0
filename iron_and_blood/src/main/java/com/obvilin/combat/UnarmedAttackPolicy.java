package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

/** Body damage of a player's bare fist. */
public final class UnarmedAttackPolicy {
    private UnarmedAttackPolicy() {
    }

    /**
     * The configured damage is what a full-strength punch deals. A swing made before the attack
     * has recharged reaches the game with less than the attack damage attribute, and is scaled
     * down by the same ratio. For example, configured 0.30 with 0.5 of an attribute of 1.0 gives
     * 0.15. The ratio is held within 0..1, so attribute bonuses never raise the configured value.
     */
    public static double scaleConfiguredDamage(double configured, float originalDamage, double attackDamage) {
        if (!Double.isFinite(configured) || configured <= 0.0D || !(originalDamage > 0.0F)) {
            return 0.0D;
        }
        // Without a usable attribute there is nothing to compare against, so the punch counts as
        // full strength.
        if (!Double.isFinite(attackDamage) || attackDamage <= 0.0D) {
            return configured;
        }
        return configured * Math.min(1.0D, originalDamage / attackDamage);
    }

    /**
     * A fist to the head is as imprecise as a creature's empty-handed contact, so it shares that
     * cap.
     */
    public static double capDirectHeadDamage(double hpDamage) {
        if (!(hpDamage > 0.0D)) {
            return hpDamage;
        }
        return Math.min(hpDamage, ObviLinConfig.IMPRECISE_NATURAL_HEAD_DAMAGE_CAP.get());
    }
}
