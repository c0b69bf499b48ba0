/*
 * Carries one resolved hit on the Forge event bus: its inputs (attacker, damage source, raw and
 * split damage, defense figures, direction, block, weapon and armour data) and its outcomes.
 * Inputs are final. Handlers adjust the outcomes through setters: stamina and HP damage,
 * vulnerability floor, triggered status levels, bleeding disable, hit type and body part. The
 * three constructors chain down to the full one. Each shorter form fills defaults, such as a null
 * damage source or FALLBACK category, NONE armour response and bleeding capable.
 */
package com.obvilin.api;

import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.WeaponCategory;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class ObviLinDamageEvent extends Event {
    @Nullable
    private final LivingEntity attacker;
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
     * Set by the constructor exactly as passed. Only setStaminaDamage and setHpDamage floor these
     * at 0.0, so a negative constructor value stays negative until a setter replaces it.
     */
    private double staminaDamage;
    private double hpDamage;
    /**
     * No constructor sets this, so it reads 0.0 until setVulnerabilityFloorHp is called.
     */
    private double vulnerabilityFloorHp;
    private final DirectionType direction;
    private final BlockType blockType;
    private final WeaponCategory weaponCategory;
    private final ArmorResponse armorResponse;
    private final boolean bleedingCapable;
    /**
     * Starts false and is independent of the final bleedingCapable. Setting it leaves
     * isBleedingCapable unchanged.
     */
    private boolean bleedingExplicitlyDisabled;
    private final boolean broken;
    private final boolean exposed;
    /**
     * Both flags are derived once from direction in the full constructor. FRONT, or a null
     * direction, leaves both false.
     */
    private final boolean backAttack;
    private final boolean sideAttack;
    /**
     * Constructors store these levels unclamped. Only the setters force them into 0..3.
     */
    private int triggeredShakenLevel;
    private int triggeredWoundedLevel;
    private int triggeredBleedingLevel;
    private EffectiveHitType effectiveHitType;
    /**
     * No constructor sets the body part, so it stays empty unless setHitBodyPart is called.
     */
    private String hitBodyPart = "";

    /**
     * Short form. It defaults weaponCategory to FALLBACK, armorResponse to NONE and
     * bleedingCapable to true, then passes through the middle constructor, which adds a null
     * damage source.
     */
    public ObviLinDamageEvent(@Nullable LivingEntity attacker, LivingEntity target, float originalDamage,
                                double bodyDamage, double defenseDamage, double defense, double effectiveDefense,
                                double weaponDefenseDamageBias, double attackDefenseDamageRatio,
                                double noDamageThreshold, double minimumDamageRatio, double staminaDamage,
                                double hpDamage, DirectionType direction, BlockType blockType,
                                boolean broken, boolean exposed,
                                int triggeredShakenLevel, int triggeredWoundedLevel, int triggeredBleedingLevel,
                                EffectiveHitType effectiveHitType) {
        this(attacker, target, originalDamage, bodyDamage, defenseDamage, defense, effectiveDefense,
                weaponDefenseDamageBias, attackDefenseDamageRatio, noDamageThreshold, minimumDamageRatio,
                staminaDamage, hpDamage, direction, blockType, WeaponCategory.FALLBACK, ArmorResponse.NONE,
                true, broken, exposed, triggeredShakenLevel, triggeredWoundedLevel, triggeredBleedingLevel,
                effectiveHitType);
    }

    /**
     * Middle form. It passes a null damageSource to the full constructor, so getDamageSource
     * returns null for events built this way.
     */
    public ObviLinDamageEvent(@Nullable LivingEntity attacker, LivingEntity target, float originalDamage,
                                double bodyDamage, double defenseDamage, double defense, double effectiveDefense,
                                double weaponDefenseDamageBias, double attackDefenseDamageRatio,
                                double noDamageThreshold, double minimumDamageRatio, double staminaDamage,
                                double hpDamage, DirectionType direction, BlockType blockType,
                                WeaponCategory weaponCategory, ArmorResponse armorResponse,
                                boolean bleedingCapable, boolean broken, boolean exposed,
                                int triggeredShakenLevel, int triggeredWoundedLevel, int triggeredBleedingLevel,
                                EffectiveHitType effectiveHitType) {
        this(null, attacker, target, originalDamage, bodyDamage, defenseDamage, defense, effectiveDefense,
                weaponDefenseDamageBias, attackDefenseDamageRatio, noDamageThreshold, minimumDamageRatio,
                staminaDamage, hpDamage, direction, blockType, weaponCategory, armorResponse, bleedingCapable,
                broken, exposed, triggeredShakenLevel, triggeredWoundedLevel, triggeredBleedingLevel,
                effectiveHitType);
    }

    /**
     * Full constructor. It copies every argument with no validation or clamping.
     */
    public ObviLinDamageEvent(@Nullable DamageSource damageSource, @Nullable LivingEntity attacker, LivingEntity target,
                                float originalDamage, double bodyDamage, double defenseDamage,
                                double defense, double effectiveDefense, double weaponDefenseDamageBias,
                                double attackDefenseDamageRatio, double noDamageThreshold, double minimumDamageRatio,
                                double staminaDamage, double hpDamage, DirectionType direction, BlockType blockType,
                                WeaponCategory weaponCategory, ArmorResponse armorResponse,
                                boolean bleedingCapable, boolean broken, boolean exposed,
                                int triggeredShakenLevel, int triggeredWoundedLevel, int triggeredBleedingLevel,
                                EffectiveHitType effectiveHitType) {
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
        // The == comparison means a null direction gives no exception, just both flags false.
        this.backAttack = direction == DirectionType.BACK;
        this.sideAttack = direction == DirectionType.SIDE;
        this.triggeredShakenLevel = triggeredShakenLevel;
        this.triggeredWoundedLevel = triggeredWoundedLevel;
        this.triggeredBleedingLevel = triggeredBleedingLevel;
        this.effectiveHitType = effectiveHitType;
    }

    @Nullable
    public LivingEntity getAttacker() {
        return this.attacker;
    }

    @Nullable
    public DamageSource getDamageSource() {
        return this.damageSource;
    }

    public LivingEntity getTarget() {
        return this.target;
    }

    public float getOriginalDamage() {
        return this.originalDamage;
    }

    public double getBodyDamage() {
        return this.bodyDamage;
    }

    public double getDefenseDamage() {
        return this.defenseDamage;
    }

    /**
     * Same value as getBodyDamage, kept as a deprecated alias that is not marked for removal.
     */
    @Deprecated(forRemoval = false)
    public double getLethality() {
        return this.bodyDamage;
    }

    @Deprecated(forRemoval = false)
    public double getPenetration() {
        return this.defenseDamage;
    }

    public double getDefense() {
        return this.defense;
    }

    public double getEffectiveDefense() {
        return this.effectiveDefense;
    }

    public double getWeaponDefenseDamageBias() {
        return this.weaponDefenseDamageBias;
    }

    public double getAttackDefenseDamageRatio() {
        return this.attackDefenseDamageRatio;
    }

    @Deprecated(forRemoval = false)
    public double getWeaponPenetrationBias() {
        return this.weaponDefenseDamageBias;
    }

    @Deprecated(forRemoval = false)
    public double getAttackPenetrationRatio() {
        return this.attackDefenseDamageRatio;
    }

    public double getNoDamageThreshold() {
        return this.noDamageThreshold;
    }

    public double getMinimumDamageRatio() {
        return this.minimumDamageRatio;
    }

    public double getStaminaDamage() {
        return this.staminaDamage;
    }

    public void setStaminaDamage(double staminaDamage) {
        // Floors at zero, so -3.5 is stored as 0.0.
        this.staminaDamage = Math.max(0.0D, staminaDamage);
    }

    public double getHpDamage() {
        return this.hpDamage;
    }

    public void setHpDamage(double hpDamage) {
        this.hpDamage = Math.max(0.0D, hpDamage);
    }

    public double getVulnerabilityFloorHp() {
        return this.vulnerabilityFloorHp;
    }

    public void setVulnerabilityFloorHp(double vulnerabilityFloorHp) {
        // Negative floors become 0.0, the same value as when no handler sets one.
        this.vulnerabilityFloorHp = Math.max(0.0D, vulnerabilityFloorHp);
    }

    public DirectionType getDirection() {
        return this.direction;
    }

    public BlockType getBlockType() {
        return this.blockType;
    }

    public WeaponCategory getWeaponCategory() {
        return this.weaponCategory;
    }

    public ArmorResponse getArmorResponse() {
        return this.armorResponse;
    }

    public boolean isBleedingCapable() {
        return this.bleedingCapable;
    }

    public boolean isBleedingExplicitlyDisabled() {
        return this.bleedingExplicitlyDisabled;
    }

    public void setBleedingExplicitlyDisabled(boolean bleedingExplicitlyDisabled) {
        this.bleedingExplicitlyDisabled = bleedingExplicitlyDisabled;
    }

    public boolean isBroken() {
        return this.broken;
    }

    public boolean isExposed() {
        return this.exposed;
    }

    public boolean isBackAttack() {
        return this.backAttack;
    }

    public boolean isSideAttack() {
        return this.sideAttack;
    }

    public int getTriggeredShakenLevel() {
        return this.triggeredShakenLevel;
    }

    public void setTriggeredShakenLevel(int triggeredShakenLevel) {
        // Clamped through clampLevel, so 5 is stored as 3 and -1 as 0.
        this.triggeredShakenLevel = clampLevel(triggeredShakenLevel);
    }

    public int getTriggeredWoundedLevel() {
        return this.triggeredWoundedLevel;
    }

    public void setTriggeredWoundedLevel(int triggeredWoundedLevel) {
        this.triggeredWoundedLevel = clampLevel(triggeredWoundedLevel);
    }

    public int getTriggeredBleedingLevel() {
        return this.triggeredBleedingLevel;
    }

    public void setTriggeredBleedingLevel(int triggeredBleedingLevel) {
        this.triggeredBleedingLevel = clampLevel(triggeredBleedingLevel);
    }

    public EffectiveHitType getEffectiveHitType() {
        return this.effectiveHitType;
    }

    public void setEffectiveHitType(EffectiveHitType effectiveHitType) {
        // Unlike setHitBodyPart, this stores null as given.
        this.effectiveHitType = effectiveHitType;
    }

    public String getHitBodyPart() {
        return this.hitBodyPart;
    }

    public void setHitBodyPart(String hitBodyPart) {
        // Null becomes "", so getHitBodyPart never returns null.
        this.hitBodyPart = hitBodyPart == null ? "" : hitBodyPart;
    }

    private static int clampLevel(int level) {
        // Keeps a level in 0..3. For 5: min(3, 5) = 3, then max(0, 3) = 3. For -2: min(3, -2) =
        // -2, then max(0, -2) = 0.
        return Math.max(0, Math.min(3, level));
    }
}
