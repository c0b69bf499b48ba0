/*
 * Carries one hit's combat figures as a Forge event, so listeners can read how the damage was
 * built up and change parts of the outcome. Most values are final and fixed at construction.
 * Stamina damage, HP damage, the vulnerability HP floor, the three triggered status levels, the
 * effective hit type, the hit body part and two flags stay writable. The three constructors chain
 * from fewest to most arguments, and only the longest one assigns fields. The setters clamp their
 * input, but the constructor stores every value exactly as given, so an out-of-range level passed
 * in survives until a setter replaces it.
 */
package com.obvilin.api;

import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.WeaponCategory;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class ObviLinDamageEvent extends Event
{
    /**
     * Null when the hit has no living attacker; listeners must check before use.
     */
    @Nullable
    private final LivingEntity attacker;

    /**
     * Only the longest constructor can supply this; the two shorter ones pass null.
     */
    @Nullable
    private final DamageSource damageSource;

    private final LivingEntity target;

    private final float originalDamage;

    private final double bodyDamage;

    private final double defenseDamage;

    private final double defense;

    private final double effectiveDefense;

    private final double weaponDefenseDamageBias;

    private final double attackDefenseDamageRatio;

    private final double noDamageThreshold;

    private final double minimumDamageRatio;

    /**
     * Writable so listeners can rescale the stamina cost; the setter keeps it at zero or more.
     */
    private double staminaDamage;

    private double hpDamage;

    /**
     * Not a constructor argument, so it starts at 0.0 until a listener sets it.
     */
    private double vulnerabilityFloorHp;

    private final DirectionType direction;

    private final BlockType blockType;

    private final WeaponCategory weaponCategory;

    private final ArmorResponse armorResponse;

    private final boolean bleedingCapable;

    /**
     * Starts false for every event and is changed only through its setter.
     */
    private boolean bleedingExplicitlyDisabled;

    /**
     * Like bleedingExplicitlyDisabled, this starts false and is not a constructor argument.
     */
    private boolean nonPenetratingImpact;

    private final boolean broken;

    private final boolean exposed;

    /**
     * Derived from direction in the constructor rather than passed in, so it always agrees with
     * getDirection().
     */
    private final boolean backAttack;

    private final boolean sideAttack;

    /**
     * The constructor stores this raw; only setTriggeredShakenLevel forces it into 0 to 3.
     */
    private int triggeredShakenLevel;

    private int triggeredWoundedLevel;

    private int triggeredBleedingLevel;

    private EffectiveHitType effectiveHitType;

    /**
     * Starts empty rather than null; the setter maps null back to empty, so getHitBodyPart never
     * returns null.
     */
    private String hitBodyPart = "";

    public boolean isNonPenetratingImpact()
    {
        return nonPenetratingImpact;
    }

    public void setNonPenetratingImpact(boolean nonPenetratingImpact)
    {
        this.nonPenetratingImpact = nonPenetratingImpact;
    }

    public ObviLinDamageEvent(@Nullable LivingEntity attacker, LivingEntity target,
            float originalDamage, double bodyDamage, double defenseDamage, double defense, double effectiveDefense, double weaponDefenseDamageBias,
            double attackDefenseDamageRatio, double noDamageThreshold, double minimumDamageRatio,
            double staminaDamage, double hpDamage,
            DirectionType direction, BlockType blockType,
            boolean broken, boolean exposed,
            int triggeredShakenLevel, int triggeredWoundedLevel,
            int triggeredBleedingLevel, EffectiveHitType effectiveHitType)
    {
        // Supplies defaults for the newer combat inputs: WeaponCategory.FALLBACK,
        // ArmorResponse.NONE and bleedingCapable true. The damage source ends up null through the
        // next constructor.
        this(attacker, target, originalDamage, bodyDamage, defenseDamage, defense, effectiveDefense, weaponDefenseDamageBias,
                attackDefenseDamageRatio, noDamageThreshold, minimumDamageRatio, staminaDamage, hpDamage,
                direction, blockType, WeaponCategory.FALLBACK,
                ArmorResponse.NONE, true,
                broken, exposed,
                triggeredShakenLevel, triggeredWoundedLevel, triggeredBleedingLevel, effectiveHitType);
    }

    public ObviLinDamageEvent(@Nullable LivingEntity attacker, LivingEntity target,
            float originalDamage, double bodyDamage, double defenseDamage, double defense, double effectiveDefense, double weaponDefenseDamageBias,
            double attackDefenseDamageRatio, double noDamageThreshold, double minimumDamageRatio,
            double staminaDamage, double hpDamage,
            DirectionType direction, BlockType blockType,
            WeaponCategory weaponCategory, ArmorResponse armorResponse, boolean bleedingCapable,
            boolean broken, boolean exposed,
            int triggeredShakenLevel, int triggeredWoundedLevel,
            int triggeredBleedingLevel, EffectiveHitType effectiveHitType)
    {
        // Passes a null damage source to the full constructor, so events built here always report
        // getDamageSource() as null.
        this(null, attacker, target, originalDamage, bodyDamage, defenseDamage, defense, effectiveDefense, weaponDefenseDamageBias,
                attackDefenseDamageRatio, noDamageThreshold, minimumDamageRatio, staminaDamage, hpDamage,
                direction, blockType, weaponCategory, armorResponse, bleedingCapable,
                broken, exposed,
                triggeredShakenLevel, triggeredWoundedLevel, triggeredBleedingLevel, effectiveHitType);
    }

    public ObviLinDamageEvent(@Nullable DamageSource damageSource, @Nullable LivingEntity attacker, LivingEntity target,
            float originalDamage, double bodyDamage, double defenseDamage, double defense, double effectiveDefense, double weaponDefenseDamageBias,
            double attackDefenseDamageRatio, double noDamageThreshold, double minimumDamageRatio,
            double staminaDamage, double hpDamage,
            DirectionType direction, BlockType blockType,
            WeaponCategory weaponCategory, ArmorResponse armorResponse, boolean bleedingCapable,
            boolean broken, boolean exposed,
            int triggeredShakenLevel, int triggeredWoundedLevel,
            int triggeredBleedingLevel, EffectiveHitType effectiveHitType)
    {
        this.damageSource = damageSource;
        this.attacker = attacker;
        this.target = target;
        this.originalDamage = originalDamage;
        this.bodyDamage = bodyDamage;
        this.defenseDamage = defenseDamage;
        this.defense = defense;
        this.effectiveDefense = effectiveDefense;
        this.weaponDefenseDamageBias = weaponDefenseDamageBias;
        this.attackDefenseDamageRatio = attackDefenseDamageRatio;
        this.noDamageThreshold = noDamageThreshold;
        this.minimumDamageRatio = minimumDamageRatio;
        this.staminaDamage = staminaDamage;
        this.hpDamage = hpDamage;
        this.direction = direction;
        this.blockType = blockType;
        this.weaponCategory = weaponCategory;
        this.armorResponse = armorResponse;
        this.bleedingCapable = bleedingCapable;
        this.broken = broken;
        this.exposed = exposed;
        // A direction can equal only one constant, so at most one of backAttack and sideAttack is
        // true; any other direction leaves both false.
        this.backAttack = direction == DirectionType.BACK;
        this.sideAttack = direction == DirectionType.SIDE;
        this.triggeredShakenLevel = triggeredShakenLevel;
        this.triggeredWoundedLevel = triggeredWoundedLevel;
        this.triggeredBleedingLevel = triggeredBleedingLevel;
        this.effectiveHitType = effectiveHitType;
    }

    @Nullable
    public LivingEntity getAttacker()
    {
        return attacker;
    }

    @Nullable
    public DamageSource getDamageSource()
    {
        return damageSource;
    }

    public LivingEntity getTarget()
    {
        return target;
    }

    public float getOriginalDamage()
    {
        return originalDamage;
    }

    public double getBodyDamage()
    {
        return bodyDamage;
    }

    public double getDefenseDamage()
    {
        return defenseDamage;
    }

    /**
     * @deprecated Use {@link #getBodyDamage()}.
     */
    @Deprecated(forRemoval = false)
    public double getLethality()
    {
        return bodyDamage;
    }

    /**
     * @deprecated Use {@link #getDefenseDamage()}.
     */
    @Deprecated(forRemoval = false)
    public double getPenetration()
    {
        return defenseDamage;
    }

    public double getDefense()
    {
        return defense;
    }

    public double getEffectiveDefense()
    {
        return effectiveDefense;
    }

    public double getWeaponDefenseDamageBias()
    {
        return weaponDefenseDamageBias;
    }

    public double getAttackDefenseDamageRatio()
    {
        return attackDefenseDamageRatio;
    }

    /**
     * @deprecated Use {@link #getWeaponDefenseDamageBias()}.
     */
    @Deprecated(forRemoval = false)
    public double getWeaponPenetrationBias()
    {
        return weaponDefenseDamageBias;
    }

    /**
     * @deprecated Use {@link #getAttackDefenseDamageRatio()}.
     */
    @Deprecated(forRemoval = false)
    public double getAttackPenetrationRatio()
    {
        return attackDefenseDamageRatio;
    }

    public double getNoDamageThreshold()
    {
        return noDamageThreshold;
    }

    public double getMinimumDamageRatio()
    {
        return minimumDamageRatio;
    }

    public double getStaminaDamage()
    {
        return staminaDamage;
    }

    public void setStaminaDamage(double staminaDamage)
    {
        // Negative requests floor at zero: setStaminaDamage(-2.5) stores 0.0, while 4.0 is kept.
        this.staminaDamage = Math.max(0.0D, staminaDamage);
    }

    public double getHpDamage()
    {
        return hpDamage;
    }

    public void setHpDamage(double hpDamage)
    {
        // Same floor as stamina: a listener cannot turn the hit into healing through this value.
        this.hpDamage = Math.max(0.0D, hpDamage);
    }

    public double getVulnerabilityFloorHp()
    {
        return vulnerabilityFloorHp;
    }

    public void setVulnerabilityFloorHp(double vulnerabilityFloorHp)
    {
        // Floored at zero like the damage values; a negative floor becomes 0.0.
        this.vulnerabilityFloorHp = Math.max(0.0D, vulnerabilityFloorHp);
    }

    public DirectionType getDirection()
    {
        return direction;
    }

    public BlockType getBlockType()
    {
        return blockType;
    }

    public WeaponCategory getWeaponCategory()
    {
        return weaponCategory;
    }

    public ArmorResponse getArmorResponse()
    {
        return armorResponse;
    }

    public boolean isBleedingCapable()
    {
        return bleedingCapable;
    }

    public boolean isBleedingExplicitlyDisabled()
    {
        return bleedingExplicitlyDisabled;
    }

    public void setBleedingExplicitlyDisabled(boolean bleedingExplicitlyDisabled)
    {
        this.bleedingExplicitlyDisabled = bleedingExplicitlyDisabled;
    }

    public boolean isBroken()
    {
        return broken;
    }

    public boolean isExposed()
    {
        return exposed;
    }

    public boolean isBackAttack()
    {
        return backAttack;
    }

    public boolean isSideAttack()
    {
        return sideAttack;
    }

    public int getTriggeredShakenLevel()
    {
        return triggeredShakenLevel;
    }

    public void setTriggeredShakenLevel(int triggeredShakenLevel)
    {
        // Clamped by clampLevel, so setTriggeredShakenLevel(5) stores 3 and -1 stores 0.
        this.triggeredShakenLevel = clampLevel(triggeredShakenLevel);
    }

    public int getTriggeredWoundedLevel()
    {
        return triggeredWoundedLevel;
    }

    public void setTriggeredWoundedLevel(int triggeredWoundedLevel)
    {
        this.triggeredWoundedLevel = clampLevel(triggeredWoundedLevel);
    }

    public int getTriggeredBleedingLevel()
    {
        return triggeredBleedingLevel;
    }

    public void setTriggeredBleedingLevel(int triggeredBleedingLevel)
    {
        this.triggeredBleedingLevel = clampLevel(triggeredBleedingLevel);
    }

    public EffectiveHitType getEffectiveHitType()
    {
        return effectiveHitType;
    }

    public void setEffectiveHitType(EffectiveHitType effectiveHitType)
    {
        this.effectiveHitType = effectiveHitType;
    }

    public String getHitBodyPart()
    {
        return hitBodyPart;
    }

    public void setHitBodyPart(String hitBodyPart)
    {
        // Null is normalised to the empty string, which keeps the non-null rule from the field's
        // default.
        this.hitBodyPart = hitBodyPart == null ? "" : hitBodyPart;
    }

    /**
     * Shared range for all three triggered levels: 0 to 3 inclusive, applied by min then max.
     */
    private static int clampLevel(int value)
    {
        return Math.max(0, Math.min(3, value));
    }
}
