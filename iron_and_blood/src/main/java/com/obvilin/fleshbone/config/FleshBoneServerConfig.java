/*
 * Re-exposes gameplay options from ObviLinConfig under shorter names, each field being the same
 * value object as its source, so reading either name gives the same result. The aliases cover
 * per-part health ratios, which kinds of entity take body damage, fatality and disabling rules,
 * horse injury penalties, natural and external healing, and a warning toggle.
 */
package com.obvilin.fleshbone.config;

import com.obvilin.config.ObviLinConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Gameplay aliases for options declared in ObviLinConfig. Reading a field here reads exactly the
 * same entry, with its defaults and bounds set there.
 */
public final class FleshBoneServerConfig {
    /**
     * Shares ObviLinConfig.SPEC with FleshBoneClientConfig, so being in this class does not
     * change which config holds a value.
     */
    public static final ForgeConfigSpec SPEC = ObviLinConfig.SPEC;

    /**
     * Each body part ratio is a separate double, and nothing in this class ties them to one
     * another or to a total.
     */
    public static final ForgeConfigSpec.DoubleValue HEAD_HEALTH_RATIO = ObviLinConfig.BODY_PART_HEAD_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue IMPRECISE_NATURAL_HEAD_DAMAGE_CAP = ObviLinConfig.IMPRECISE_NATURAL_HEAD_DAMAGE_CAP;
    public static final ForgeConfigSpec.DoubleValue TORSO_HEALTH_RATIO = ObviLinConfig.BODY_PART_TORSO_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue ARM_HEALTH_RATIO = ObviLinConfig.BODY_PART_ARM_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue LEG_HEALTH_RATIO = ObviLinConfig.BODY_PART_LEG_HEALTH_RATIO;

    /**
     * Three per-category toggles, for players, humanoids and non-humanoids, sit beside the broader
     * flag below.
     */
    public static final ForgeConfigSpec.BooleanValue PLAYER_BODY_DAMAGE = ObviLinConfig.ENABLE_PLAYER_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue HUMANOID_BODY_DAMAGE = ObviLinConfig.ENABLE_HUMANOID_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue NON_HUMANOID_BODY_DAMAGE = ObviLinConfig.ENABLE_NON_HUMANOID_BODY_DAMAGE;
    /**
     * The alias name differs from its source: USE_IRON_BLOOD_DAMAGE reads ENABLE_BODY_DAMAGE.
     */
    public static final ForgeConfigSpec.BooleanValue USE_IRON_BLOOD_DAMAGE = ObviLinConfig.ENABLE_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue VITAL_DESTRUCTION_FATAL = ObviLinConfig.VITAL_PART_DESTRUCTION_IS_FATAL;
    /**
     * A threshold held as a double, with its bounds set where ObviLinConfig defines it.
     */
    public static final ForgeConfigSpec.DoubleValue DISABLED_THRESHOLD = ObviLinConfig.BODY_DISABLED_THRESHOLD;
    /**
     * Horse options: one on/off toggle, two maximum speed penalties split by torso and limbs, and
     * two values for throwing off the rider.
     */
    public static final ForgeConfigSpec.BooleanValue HORSE_INJURY_EFFECTS = ObviLinConfig.HORSE_INJURY_EFFECTS;
    public static final ForgeConfigSpec.DoubleValue HORSE_TORSO_MAX_SPEED_PENALTY = ObviLinConfig.HORSE_TORSO_MAX_SPEED_PENALTY;
    public static final ForgeConfigSpec.DoubleValue HORSE_LIMB_MAX_SPEED_PENALTY = ObviLinConfig.HORSE_LIMB_MAX_SPEED_PENALTY;
    public static final ForgeConfigSpec.DoubleValue HORSE_RIDER_EJECTION_THRESHOLD = ObviLinConfig.HORSE_RIDER_EJECTION_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue HORSE_RIDER_EJECTION_MIN_HIT_RATIO = ObviLinConfig.HORSE_RIDER_EJECTION_MIN_HIT_RATIO;
    /**
     * Recovery group mixing a per-minute rate, a healing multiplier and several on/off flags.
     */
    public static final ForgeConfigSpec.DoubleValue NATURAL_RECOVERY_PER_MINUTE = ObviLinConfig.NATURAL_RECOVERY_PER_MINUTE;
    public static final ForgeConfigSpec.BooleanValue NATURAL_REGEN_ENABLED = ObviLinConfig.NATURAL_REGEN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue NATURAL_REGEN_SLOWED = ObviLinConfig.NATURAL_REGEN_SLOWED;
    public static final ForgeConfigSpec.DoubleValue EXTERNAL_HEALING_MULTIPLIER = ObviLinConfig.EXTERNAL_HEALING_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue REALISTIC_NATURAL_RECOVERY_ENABLED = ObviLinConfig.REALISTIC_NATURAL_RECOVERY_ENABLED;
    public static final ForgeConfigSpec.BooleanValue FOOD_DIRECT_HEALING = ObviLinConfig.FOOD_DIRECT_HEALING;
    public static final ForgeConfigSpec.BooleanValue WARN_LSO_LOCALIZED_BODY_DAMAGE = ObviLinConfig.WARN_LSO_LOCALIZED_BODY_DAMAGE;

    /**
     * Only the static fields are used, so the class is never instantiated.
     */
    private FleshBoneServerConfig() {
    }
}
