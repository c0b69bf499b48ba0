/*
 * Classifies how a mob's natural attack behaves and supplies per-type tuning: a damage multiplier
 * and cap, a defense damage ratio, bleeding, stamina and stun multipliers, and hard-armor impact
 * transfer. resolve picks the type from entity-type tags in a fixed priority order, then from the
 * entity class. scaleDamage then applies the chosen row to a base damage value.
 */
package com.obvilin.combat;

import com.obvilin.data.ObviLinTags;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.monster.Slime;

/**
 * Constructor order is damage multiplier, damage cap, defense damage ratio, bleeding capable,
 * stamina multiplier, stun multiplier, hard-armor impact transfer ratio, transfers through rigid
 * armor; NONE's multiplier of 1 and infinite cap make scaleDamage return a non-negative base
 * unchanged.
 */
public enum NaturalAttackType {
    NONE(1.00D, Double.POSITIVE_INFINITY, 0.00D, false, 1.00D, 1.00D, 0.00D, false),
    LIGHT_CONTACT(0.75D, 0.50D, 0.06D, false, 0.55D, 0.45D, 0.05D, false),
    UNARMED(1.00D, 1.50D, 0.12D, false, 1.00D, 1.00D, 0.15D, false),
    GENERIC_NATURAL(1.10D, 2.00D, 0.15D, false, 1.15D, 1.05D, 0.18D, false),
    BITE_CLAW(1.25D, 2.50D, 0.28D, true, 1.20D, 1.00D, 0.08D, false),
    HEAVY_IMPACT(1.50D, 3.00D, 0.20D, false, 1.70D, 1.55D, 0.45D, true),
    CRUSHING_BLOW(1.80D, 4.50D, 0.35D, false, 2.30D, 2.10D, 0.68D, true);

    private final double damageMultiplier;
    private final double damageCap;
    private final double defenseDamageRatio;
    private final boolean bleedingCapable;
    private final double staminaMultiplier;
    private final double stunMultiplier;
    private final double hardArmorImpactTransferRatio;
    private final boolean transfersThroughRigidArmor;

    NaturalAttackType(
            double damageMultiplier,
            double damageCap,
            double defenseDamageRatio,
            boolean bleedingCapable,
            double staminaMultiplier,
            double stunMultiplier,
            double hardArmorImpactTransferRatio,
            boolean transfersThroughRigidArmor
    ) {
        this.damageMultiplier = damageMultiplier;
        this.damageCap = damageCap;
        this.defenseDamageRatio = defenseDamageRatio;
        this.bleedingCapable = bleedingCapable;
        this.staminaMultiplier = staminaMultiplier;
        this.stunMultiplier = stunMultiplier;
        this.hardArmorImpactTransferRatio = hardArmorImpactTransferRatio;
        this.transfersThroughRigidArmor = transfersThroughRigidArmor;
    }

    public double scaleDamage(double base, LivingEntity attacker) {
        // A negative base is clamped to 0 before scaling; e.g. CRUSHING_BLOW with base 3 gives
        // 5.4, capped to 4.5, or to 1.80 when the attacker is an IronGolem.
        double scaled = Math.max(0.0D, base) * this.damageMultiplier;
        double cap = attacker instanceof IronGolem ? Math.min(1.80D, this.damageCap) : this.damageCap;
        return Math.min(cap, scaled);
    }

    public double defenseDamageRatio() {
        return defenseDamageRatio;
    }

    @Deprecated(forRemoval = false)
    public double penetrationRatio() {
        return defenseDamageRatio;
    }

    public boolean bleedingCapable() {
        return bleedingCapable;
    }

    public double staminaMultiplier() {
        return staminaMultiplier;
    }

    public double stunMultiplier() {
        return stunMultiplier;
    }

    public double hardArmorImpactTransferRatio() {
        return hardArmorImpactTransferRatio;
    }

    public boolean transfersThroughRigidArmor() {
        return transfersThroughRigidArmor;
    }

    public boolean supportsKnockback() {
        // The switch names every constant, so adding one fails to compile until it is listed here.
        return switch (this) {
            case NONE, LIGHT_CONTACT -> false;
            case UNARMED, GENERIC_NATURAL, BITE_CLAW, HEAVY_IMPACT, CRUSHING_BLOW -> true;
        };
    }

    public static NaturalAttackType resolve(LivingEntity attacker) {
        if (attacker == null) {
            return UNARMED;
        }
        // Tags are tested in this fixed order, so an entity type carrying several tags gets the
        // first match, and any tag overrides the Slime and IronGolem class rules below.
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_CRUSHING_BLOW)) {
            return CRUSHING_BLOW;
        }
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_HEAVY_IMPACT)) {
            return HEAVY_IMPACT;
        }
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_BITE_CLAW)) {
            return BITE_CLAW;
        }
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_LIGHT_CONTACT)) {
            return LIGHT_CONTACT;
        }
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_UNARMED)) {
            return UNARMED;
        }
        if (attacker.m_6095_().m_204039_(ObviLinTags.NATURAL_ATTACK_GENERIC)) {
            return GENERIC_NATURAL;
        }
        if (attacker instanceof Slime slime) {
            // Slimes whose m_33632_ is 4 or more hit as HEAVY_IMPACT; smaller ones hit as
            // LIGHT_CONTACT.
            return slime.m_33632_() >= 4 ? HEAVY_IMPACT : LIGHT_CONTACT;
        }
        if (attacker instanceof IronGolem) {
            return CRUSHING_BLOW;
        }
        return GENERIC_NATURAL;
    }
}
