/*
 * An enum table of per-category weapon tuning. Each constant fixes ten constructor values, exposed
 * through plain getters: reference, body and defense damage, a max scale, a structural durability
 * ratio, three wear multipliers, and bleeding and grindstone flags. Other methods compute further
 * per-category answers by switching on the constant itself, and some of them also switch on an
 * ArmorResponse. The deprecated methods are aliases that forward to the current names, so callers
 * of either name get identical values.
 */
package com.obvilin.combat;

public enum WeaponCategory {
    /**
     * Arguments follow the constructor order. For example, SWORD has reference 6.0, body 4.0,
     * defense 0.80, max scale 2.8, durability ratio 1.0, and wear multipliers 1.00/1.00/1.25 for
     * flesh/effective/ineffective.
     */
    SWORD(6.0, 4.0, 0.80, 2.8, 1.0, 1.00, 1.00, 1.25, true, true),
    HEAVY_SWORD(8.0, 5.0, 1.40, 2.5, 1.25, 0.90, 0.80, 1.00, true, true),
    DAGGER(5.0, 2.0, 0.35, 2.4, 0.65, 0.90, 1.25, 1.60, true, true),
    PIERCING_DAGGER(5.0, 2.0, 1.60, 2.4, 0.55, 0.95, 1.15, 1.80, true, true),
    AXE(9.0, 5.0, 1.20, 2.4, 1.10, 1.00, 0.85, 1.00, true, true),
    HEAVY_AXE(10.0, 6.0, 1.80, 2.3, 1.35, 0.90, 0.75, 0.85, true, true),
    SPEAR(7.0, 3.0, 1.30, 2.3, 0.80, 1.10, 1.00, 1.30, true, true),
    ARMOR_PIERCING_POLEARM(7.0, 4.0, 3.00, 2.3, 1.10, 1.05, 0.85, 1.00, true, true),
    RAPIER(6.0, 3.4, 1.55, 2.2, 0.70, 1.10, 1.25, 1.65, true, true),
    THRUSTING_SWORD(6.0, 3.5, 2.55, 2.2, 0.90, 1.05, 1.00, 1.40, true, true),
    HAMMER(8.0, 4.0, 2.60, 2.2, 1.30, 0.75, 0.65, 0.75, false, false),
    STAFF(4.0, 2.0, 0.45, 2.5, 0.70, 1.10, 1.05, 1.20, false, false),
    SCYTHE(8.0, 6.0, 1.00, 2.4, 1.10, 0.95, 0.85, 1.20, true, true),
    BOW(6.0, 3.0, 0.80, 2.4, 0.85, 1.00, 1.00, 1.00, true, false),
    CROSSBOW(8.0, 4.0, 1.60, 2.4, 1.00, 1.00, 1.00, 1.00, true, false),
    PISTOL(6.0, 6.0, 2.20, 2.2, 0.75, 1.00, 1.00, 1.00, true, false),
    RIFLE(8.0, 8.0, 3.80, 2.2, 0.95, 1.00, 1.00, 1.00, true, false),
    PICKAXE(5.0, 3.0, 2.80, 2.3, 1.20, 0.90, 0.75, 0.80, true, true),
    TRIDENT(8.0, 4.0, 1.40, 2.3, 1.00, 1.00, 0.90, 1.20, true, true),
    /**
     * FALLBACK is the only constant that is grindstone-sharpenable but not bleeding-capable.
     * WeaponStats substitutes it whenever a null category is passed in.
     */
    FALLBACK(6.0, 2.5, 0.45, 3.0, 1.00, 1.00, 1.00, 1.00, false, true);

    private final double referenceDamage;
    private final double baseBodyDamage;
    private final double baseDefenseDamage;
    private final double maxScale;
    private final double structuralDurabilityRatio;
    private final double fleshWearMultiplier;
    private final double effectiveWearMultiplier;
    private final double ineffectiveWearMultiplier;
    private final boolean bleedingCapable;
    private final boolean grindstoneSharpenable;

    /**
     * Values are stored as given, with no range checks, so a new constant must keep this argument
     * order exactly.
     */
    WeaponCategory(double referenceDamage, double baseBodyDamage, double baseDefenseDamage, double maxScale, double structuralDurabilityRatio, double fleshWearMultiplier, double effectiveWearMultiplier, double ineffectiveWearMultiplier, boolean bleedingCapable, boolean grindstoneSharpenable) {
        this.referenceDamage = referenceDamage;
        this.baseBodyDamage = baseBodyDamage;
        this.baseDefenseDamage = baseDefenseDamage;
        this.maxScale = maxScale;
        this.structuralDurabilityRatio = structuralDurabilityRatio;
        this.fleshWearMultiplier = fleshWearMultiplier;
        this.effectiveWearMultiplier = effectiveWearMultiplier;
        this.ineffectiveWearMultiplier = ineffectiveWearMultiplier;
        this.bleedingCapable = bleedingCapable;
        this.grindstoneSharpenable = grindstoneSharpenable;
    }

    public double referenceDamage() { return referenceDamage; }
    public double baseBodyDamage() { return baseBodyDamage; }

    public double baseDefenseDamage() {
        return baseDefenseDamage;
    }

    /**
     * The guard returns 0 instead of dividing by a zero or negative body damage. For example,
     * PIERCING_DAGGER gives 1.60 / 2.0 = 0.8 and RIFLE gives 3.80 / 8.0 = 0.475.
     */
    public double defenseToBodyDamageRatio() {
        return baseBodyDamage <= 0.0D ? 0.0D : this.baseDefenseDamage / this.baseBodyDamage;
    }

    /**
     * Kept with forRemoval = false; it returns exactly what baseBodyDamage returns.
     */
    @Deprecated(forRemoval = false)
    public double baseLethality() {
        return baseBodyDamage();
    }

    @Deprecated(forRemoval = false)
    public double basePenetration() {
        return baseDefenseDamage();
    }

    @Deprecated(forRemoval = false)
    public double penetrationLethalityRatio() {
        return defenseToBodyDamageRatio();
    }

    /**
     * Returns 1.0 for a null, NONE or SHIELD response; otherwise it looks the value up in a
     * per-response, per-category table. Each inner switch names all twenty constants and has no
     * default, so adding a constant will not compile until it gets a value in all three tables.
     * Values range from 0.25 (DAGGER vs SOFT) up to 3.50 (HAMMER vs SOFT).
     */
    public double armorDefenseMultiplier(ArmorResponse response) {
        if (response == null || response == ArmorResponse.NONE || response == ArmorResponse.SHIELD) {
            return 1.0;
        }
        return switch (response) {
            case SOFT -> switch (this) {
                case SWORD, THRUSTING_SWORD -> 0.60;
                case HEAVY_SWORD -> 0.55;
                case RAPIER -> 0.55;
                case DAGGER -> 0.25;
                case PIERCING_DAGGER -> 0.40;
                case PICKAXE -> 0.80;
                case AXE -> 0.80;
                case HEAVY_AXE -> 1.00;
                case ARMOR_PIERCING_POLEARM -> 0.65;
                case SPEAR -> 0.65;
                case BOW -> 0.80;
                case CROSSBOW -> 0.70;
                case TRIDENT -> 0.65;
                case PISTOL -> 0.45;
                case RIFLE -> 0.30;
                case HAMMER -> 3.50;
                case STAFF -> 0.65;
                case SCYTHE -> 0.65;
                case FALLBACK -> 1.00;
            };
            case MAIL -> switch (this) {
                case SWORD, RAPIER -> 1.15;
                case THRUSTING_SWORD, DAGGER -> 1.25;
                case HEAVY_SWORD -> 0.85;
                case PIERCING_DAGGER -> 1.05;
                case PICKAXE, AXE, SPEAR, TRIDENT, CROSSBOW -> 0.90;
                case HEAVY_AXE -> 0.80;
                case ARMOR_PIERCING_POLEARM -> 0.85;
                case BOW -> 1.05;
                case PISTOL -> 0.65;
                case RIFLE -> 0.40;
                case HAMMER -> 1.20;
                case STAFF -> 0.90;
                case SCYTHE -> 1.15;
                case FALLBACK -> 1.00;
            };
            case HARD -> switch (this) {
                case SWORD, SPEAR, TRIDENT -> 1.00;
                case THRUSTING_SWORD -> 0.95;
                case HEAVY_SWORD -> 0.95;
                case AXE -> 0.95;
                case CROSSBOW -> 0.95;
                case RAPIER, DAGGER -> 1.10;
                case PIERCING_DAGGER -> 1.00;
                case PICKAXE -> 0.70;
                case BOW -> 1.10;
                case HEAVY_AXE -> 1.00;
                case ARMOR_PIERCING_POLEARM -> 0.90;
                case PISTOL -> 0.90;
                case RIFLE -> 0.62;
                case HAMMER -> 0.75;
                case STAFF -> 1.10;
                case SCYTHE -> 1.20;
                case FALLBACK -> 1.00;
            };
            // This case is unreachable because of the early return above. The outer switch has no
            // default, so it compiles only while its cases cover every ArmorResponse value.
            case NONE, SHIELD -> 1.0;
        };
    }

    /**
     * A fixed ratio per category: HAMMER is highest at 0.30, and eight categories get 0.00. The
     * switch is exhaustive with no default, so a new constant must be listed here too.
     */
    public double hardArmorImpactTransferRatio() {
        return switch (this) {
            case HAMMER -> 0.30;
            case HEAVY_AXE -> 0.12;
            case ARMOR_PIERCING_POLEARM -> 0.15;
            case THRUSTING_SWORD, TRIDENT, CROSSBOW, FALLBACK -> 0.15;
            case PICKAXE -> 0.20;
            case STAFF -> 0.16;
            case HEAVY_SWORD -> 0.06;
            case PISTOL -> 0.08;
            case RIFLE -> 0.12;
            case SWORD, RAPIER, DAGGER, PIERCING_DAGGER, AXE, BOW, SPEAR, SCYTHE -> 0.00;
        };
    }

    /**
     * True only for HAMMER and STAFF.
     */
    public boolean transfersLowDamageThroughRigidArmor() {
        return this == HAMMER || this == STAFF;
    }

    /**
     * A null response gives false. The four categories on the first case return true for MAIL or
     * HARD, the five on the next case only for MAIL, and every other category always returns
     * false. SOFT, NONE and SHIELD never return true.
     */
    public boolean retainsPartialRigidArmorDefenseDamage(ArmorResponse response) {
        if (response == null) return false;
        return switch (this) {
            case THRUSTING_SWORD, PICKAXE, ARMOR_PIERCING_POLEARM, RIFLE ->
                    response == ArmorResponse.MAIL || response == ArmorResponse.HARD;
            case RAPIER, PIERCING_DAGGER, SPEAR, CROSSBOW, PISTOL -> response == ArmorResponse.MAIL;
            default -> false;
        };
    }

    @Deprecated(forRemoval = false)
    public boolean retainsPartialRigidArmorPenetration(ArmorResponse response) {
        return retainsPartialRigidArmorDefenseDamage(response);
    }

    /**
     * Eight categories return true. Every constant is listed on one side or the other, with no
     * default, so the compiler forces a choice for any new constant.
     */
    public boolean supportsKnockback() {
        return switch (this) {
            case HEAVY_SWORD, AXE, PICKAXE, HEAVY_AXE, HAMMER, ARMOR_PIERCING_POLEARM, STAFF, SCYTHE -> true;
            case SWORD, THRUSTING_SWORD, RAPIER, DAGGER, PIERCING_DAGGER, SPEAR,
                    BOW, TRIDENT, CROSSBOW, PISTOL, RIFLE, FALLBACK -> false;
        };
    }

    public double maxScale() { return maxScale; }
    public double structuralDurabilityRatio() { return structuralDurabilityRatio; }
    public double fleshWearMultiplier() { return fleshWearMultiplier; }
    public double effectiveWearMultiplier() { return effectiveWearMultiplier; }
    public double ineffectiveWearMultiplier() { return ineffectiveWearMultiplier; }
    public boolean bleedingCapable() { return bleedingCapable; }
    public boolean grindstoneSharpenable() { return grindstoneSharpenable; }

    /**
     * Exactly BOW, CROSSBOW, PISTOL and RIFLE, which are also four of the six constants whose
     * grindstoneSharpenable flag is false.
     */
    public boolean isRangedLauncher() {
        return this == BOW || this == CROSSBOW || this == PISTOL || this == RIFLE;
    }

    /**
     * Twelve categories return true; daggers, ranged weapons, TRIDENT and FALLBACK return false.
     */
    public boolean supportsWeaponGuard() {
        return switch (this) {
            case SWORD, THRUSTING_SWORD, HEAVY_SWORD, RAPIER, AXE, PICKAXE, HEAVY_AXE,
                    SPEAR, ARMOR_PIERCING_POLEARM, HAMMER, STAFF, SCYTHE -> true;
            case DAGGER, PIERCING_DAGGER, BOW, TRIDENT, CROSSBOW, PISTOL, RIFLE, FALLBACK -> false;
        };
    }
}
