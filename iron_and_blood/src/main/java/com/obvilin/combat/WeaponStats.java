/*
 * An immutable record of one weapon's resolved attack values, together with its WeaponCategory and
 * a NaturalAttackType. The compact constructor normalises every input, and the three shorter
 * constructors fill in defaults before delegating to the canonical one, so every instance passes
 * through that normalisation. Armor-impact, rigid-armor and knockback queries combine the
 * category's answer with the natural attack type's answer, each method in its own way.
 */
package com.obvilin.combat;

public record WeaponStats(double bodyDamage, double defenseDamage, boolean bleedingCapable,
                          WeaponCategory category, boolean bleedingExplicitlyDisabled,
                          double staminaDamageMultiplier, double stunMultiplier,
                          NaturalAttackType naturalAttackType) {
    /**
     * Same as the canonical form, with the natural attack type fixed to NONE.
     */
    public WeaponStats(double bodyDamage, double defenseDamage, boolean bleedingCapable,
                       WeaponCategory category, boolean bleedingExplicitlyDisabled,
                       double staminaDamageMultiplier, double stunMultiplier) {
        this(bodyDamage, defenseDamage, bleedingCapable, category, bleedingExplicitlyDisabled,
                staminaDamageMultiplier, stunMultiplier, NaturalAttackType.NONE);
    }

    /**
     * Defaults: bleeding not explicitly disabled, both multipliers 1.0, and no natural attack.
     */
    public WeaponStats(double bodyDamage, double defenseDamage, boolean bleedingCapable,
                       WeaponCategory category) {
        this(bodyDamage, defenseDamage, bleedingCapable, category, false, 1.0, 1.0,
                NaturalAttackType.NONE);
    }

    /**
     * Uses the FALLBACK category along with the same defaults as the four-argument form.
     */
    public WeaponStats(double bodyDamage, double defenseDamage, boolean bleedingCapable) {
        this(bodyDamage, defenseDamage, bleedingCapable, WeaponCategory.FALLBACK, false, 1.0, 1.0,
                NaturalAttackType.NONE);
    }

    /**
     * Negative damages are clamped to 0. Multipliers are clamped to at least 0, while a NaN or
     * infinite multiplier becomes 1.0; for example, a stunMultiplier of -2 becomes 0 and Infinity
     * becomes 1.0. Null category and natural-attack references are replaced, so the methods below
     * can dereference them without checks.
     */
    public WeaponStats {
        bodyDamage = Math.max(0.0, bodyDamage);
        defenseDamage = Math.max(0.0, defenseDamage);
        staminaDamageMultiplier = finiteNonNegative(staminaDamageMultiplier, 1.0);
        stunMultiplier = finiteNonNegative(stunMultiplier, 1.0);
        if (category == null) {
            category = WeaponCategory.FALLBACK;
        }
        if (naturalAttackType == null) {
            naturalAttackType = NaturalAttackType.NONE;
        }
    }

    /**
     * Gives the fraction of total damage that is defense damage. For example, body 4.0 and defense
     * 0.8 give 0.8 / 4.8 ≈ 0.167, and a total of 0 gives 0.
     */
    public double defenseDamageBias() {
        double total = bodyDamage + defenseDamage;
        return total <= 0.0D ? 0.0D : defenseDamage / total;
    }

    /**
     * Deprecated aliases that return the same fields and values as the current names.
     */
    @Deprecated(forRemoval = false)
    public double lethality() {
        return bodyDamage;
    }

    @Deprecated(forRemoval = false)
    public double penetration() {
        return defenseDamage;
    }

    @Deprecated(forRemoval = false)
    public double penetrationBias() {
        return defenseDamageBias();
    }

    /**
     * Without a natural attack, only the category's ratio counts. With one, the larger of the two
     * ratios wins, so a natural attack can raise the ratio but never lower it.
     */
    public double hardArmorImpactTransferRatio() {
        return naturalAttackType == NaturalAttackType.NONE
                ? category.hardArmorImpactTransferRatio()
                : Math.max(category.hardArmorImpactTransferRatio(), naturalAttackType.hardArmorImpactTransferRatio());
    }

    /**
     * Either source alone is enough to make this true.
     */
    public boolean transfersLowDamageThroughRigidArmor() {
        return category.transfersLowDamageThroughRigidArmor()
                || naturalAttackType.transfersThroughRigidArmor();
    }

    /**
     * Unlike the two methods above, any natural attack type other than NONE fully replaces the
     * category's answer instead of being combined with it.
     */
    public boolean supportsKnockback() {
        return naturalAttackType == NaturalAttackType.NONE
                ? category.supportsKnockback()
                : naturalAttackType.supportsKnockback();
    }

    /**
     * NaN and infinities map to the fallback; finite negatives map to 0.
     */
    private static double finiteNonNegative(double value, double fallback) {
        return Double.isFinite(value) ? Math.max(0.0, value) : fallback;
    }
}
