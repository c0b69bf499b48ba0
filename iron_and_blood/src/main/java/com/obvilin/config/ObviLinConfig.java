/*
 * Declares the mod's common settings as a single Forge config spec. One static initializer walks a
 * shared builder section by section, defining each toggle, numeric range and string list and
 * storing the returned handle in a public constant that other code reads at run time. Small helper
 * methods fix the allowed range for recurring kinds of value: fractions, non-negative amounts,
 * durations and toxin values. The spec is built once, after every value is defined, and the
 * mod-bus listener at the end re-runs the weapon and armor override loaders whenever a config
 * event arrives for this spec.
 */
package com.obvilin.config;

import com.obvilin.ObviLinMod;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.WeaponStatOverrideLoader;

import java.util.List;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.config.ModConfigEvent;

@Mod.EventBusSubscriber(modid = "iron_and_blood", bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ObviLinConfig {
    /**
     * Shared builder that every define, push, pop and helper call writes into. It tracks a current
     * section path, so each value lands under whichever sections were pushed and not yet popped
     * when it is defined. This field initializer comes before the static block in the source, so
     * the builder already exists when the helpers first use it.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Each handle below is assigned exactly once inside the static block, and Java rejects the
     * class if a final static field is left unassigned or assigned twice. A handle does not hold
     * the number itself: its get() returns the value Forge loaded from the config file, falling
     * back to the default when the file lacks the entry.
     */
    public static final ForgeConfigSpec.BooleanValue ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_DIRECTIONAL_DEFENSE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_GENERIC_WEAK_POINTS;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CRITICAL_HEALTH_REFERENCE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CORE_HEALTH_REFERENCE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CRITICAL_DEFENSE_COVERAGE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CORE_DEFENSE_COVERAGE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_OFFENSIVE_DEFENSE_COVERAGE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_MOBILITY_DEFENSE_COVERAGE;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_CORE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_OFFENSIVE_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_MOBILITY_DAMAGE_MULTIPLIER;
    /**
     * List settings whose elements are raw strings. This class checks only that each element is a
     * String, not the pipe-separated entry layout described in the section comments.
     */
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> WEAPON_DAMAGE_OVERRIDES;
    public static final ForgeConfigSpec.ConfigValue<List<? extends String>> ARMOR_DEFENSE_OVERRIDES;
    public static final ForgeConfigSpec.DoubleValue NO_DAMAGE_THRESHOLD_MIN;
    public static final ForgeConfigSpec.DoubleValue NO_DAMAGE_THRESHOLD_MAX;
    public static final ForgeConfigSpec.DoubleValue NO_DAMAGE_THRESHOLD_EXPONENT;
    public static final ForgeConfigSpec.DoubleValue DEFENSE_FLOOR_DEFAULT;
    public static final ForgeConfigSpec.DoubleValue HARD_ARMOR_DEFENSE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue PHYSICAL_HP_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_STEALTH_DEFENSE;
    public static final ForgeConfigSpec.DoubleValue STEALTH_UNAWARE_DEFENSE_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue STEALTH_WARY_DEFENSE_REDUCTION;
    public static final ForgeConfigSpec.DoubleValue STEALTH_BACKSTAB_MINIMUM_DAMAGE_RATIO;
    public static final ForgeConfigSpec.DoubleValue STEALTH_ACQUIRED_DEFENSE_REDUCTION;
    /**
     * Tick counts are IntValue, unlike the many second-based settings that are DoubleValue. At
     * Minecraft's 20 ticks per second, the bounds given below convert directly to seconds.
     */
    public static final ForgeConfigSpec.IntValue STEALTH_ACQUIRED_DEFENSE_TICKS;
    public static final ForgeConfigSpec.IntValue STEALTH_DEFENSE_COOLDOWN_TICKS;
    public static final ForgeConfigSpec.DoubleValue CONVERSION_AT_RATIO_050;
    public static final ForgeConfigSpec.DoubleValue CONVERSION_AT_RATIO_080;
    public static final ForgeConfigSpec.DoubleValue CONVERSION_AT_RATIO_100;
    public static final ForgeConfigSpec.DoubleValue CONVERSION_FULL_RATIO;
    public static final ForgeConfigSpec.BooleanValue AUTO_CONVERT_INTRINSIC_MOB_ARMOR;
    public static final ForgeConfigSpec.DoubleValue NATURAL_ARMOR_ATTRIBUTE_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXTERNAL_DAMAGE_NORMALIZATION;
    public static final ForgeConfigSpec.DoubleValue EXTERNAL_DAMAGE_BALANCE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MAGIC_DAMAGE_BALANCE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue SYSTEMIC_DAMAGE_BALANCE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue BURNING_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue THERMAL_CONTACT_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue LAVA_DAMAGE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue BURNING_DEFENSE_REDUCTION;
    public static final ForgeConfigSpec.BooleanValue ENABLE_IRONS_SPELLBOOKS_CASTING_BALANCE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS;
    public static final ForgeConfigSpec.DoubleValue POISON_MINIMUM_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue POISON_ADDITIONAL_DURATION_PER_LEVEL_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WITHER_MINIMUM_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue WITHER_ADDITIONAL_DURATION_PER_LEVEL_SECONDS;
    public static final ForgeConfigSpec.DoubleValue BURNING_MINIMUM_DURATION_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TOXIN_DOSE_SYSTEM;
    public static final ForgeConfigSpec.DoubleValue TOXIN_MAX_STORED_DOSE;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DURATION_STACK_EXPONENT;
    public static final ForgeConfigSpec.DoubleValue TOXIN_REFERENCE_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue TOXIN_MINIMUM_DURATION_DOSE_FACTOR;
    public static final ForgeConfigSpec.DoubleValue TOXIN_MAXIMUM_DURATION_DOSE_FACTOR;
    public static final ForgeConfigSpec.DoubleValue TOXIN_INITIAL_ABSORBED_FRACTION;
    public static final ForgeConfigSpec.DoubleValue TOXIN_AREA_DOSE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue TOXIN_INDIRECT_DOSE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_1;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_2;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_3;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_4;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_5;
    public static final ForgeConfigSpec.DoubleValue TOXIN_ABSORPTION_SECONDS_6;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_1;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_2;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_3;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_4;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_5;
    public static final ForgeConfigSpec.DoubleValue TOXIN_DAMAGE_PER_SECOND_6;
    public static final ForgeConfigSpec.DoubleValue TOXIN_BLOOD_LOSS_DAMAGE_BONUS_MAX;
    /**
     * An integer tier number with range 0 to 6, where 0 is the value documented to keep every
     * poison non-lethal.
     */
    public static final ForgeConfigSpec.IntValue TOXIN_LETHAL_TIER;
    public static final ForgeConfigSpec.DoubleValue TOXIN_LETHAL_GRACE_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_TOXIN_ANATOMY_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue TOXIN_TORSO_DAMAGE_FRACTION_3;
    public static final ForgeConfigSpec.DoubleValue TOXIN_TORSO_DAMAGE_FRACTION_4;
    public static final ForgeConfigSpec.DoubleValue TOXIN_TORSO_DAMAGE_FRACTION_5;
    public static final ForgeConfigSpec.DoubleValue TOXIN_TORSO_DAMAGE_FRACTION_6;
    public static final ForgeConfigSpec.DoubleValue TOXIN_HEAD_DAMAGE_FRACTION_5;
    public static final ForgeConfigSpec.DoubleValue TOXIN_HEAD_DAMAGE_FRACTION_6;
    public static final ForgeConfigSpec.DoubleValue TOXIN_HEAD_SPREAD_TORSO_INJURY_PERCENT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CREATURE_HEALTH_CURVE;
    public static final ForgeConfigSpec.DoubleValue CREATURE_HEALTH_CURVE_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue CREATURE_HEALTH_CURVE_EXPONENT;
    public static final ForgeConfigSpec.BooleanValue ENABLE_MOB_NATURAL_DAMAGE_CURVE;
    public static final ForgeConfigSpec.BooleanValue USE_VANILLA_MOB_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue UNARMED_LOCALIZED_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue MOB_NATURAL_REFERENCE_RAW_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue MOB_NATURAL_REFERENCE_LOCALIZED_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue MOB_NATURAL_DAMAGE_BALANCE_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue MOB_NATURAL_DAMAGE_CURVE_EXPONENT;
    public static final ForgeConfigSpec.DoubleValue MOB_NATURAL_DAMAGE_CAP;

    public static final ForgeConfigSpec.BooleanValue ENABLE_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PLAYER_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HUMANOID_BODY_DAMAGE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_NON_HUMANOID_BODY_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue BODY_PART_HEAD_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue IMPRECISE_NATURAL_HEAD_DAMAGE_CAP;
    public static final ForgeConfigSpec.DoubleValue BODY_PART_TORSO_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue BODY_PART_ARM_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue BODY_PART_LEG_HEALTH_RATIO;
    public static final ForgeConfigSpec.BooleanValue VITAL_PART_DESTRUCTION_IS_FATAL;
    public static final ForgeConfigSpec.DoubleValue BODY_DISABLED_THRESHOLD;
    public static final ForgeConfigSpec.BooleanValue HORSE_INJURY_EFFECTS;
    public static final ForgeConfigSpec.DoubleValue HORSE_TORSO_MAX_SPEED_PENALTY;
    public static final ForgeConfigSpec.DoubleValue HORSE_LIMB_MAX_SPEED_PENALTY;
    public static final ForgeConfigSpec.DoubleValue HORSE_RIDER_EJECTION_THRESHOLD;
    public static final ForgeConfigSpec.DoubleValue HORSE_RIDER_EJECTION_MIN_HIT_RATIO;
    public static final ForgeConfigSpec.BooleanValue WARN_LSO_LOCALIZED_BODY_DAMAGE;

    public static final ForgeConfigSpec.BooleanValue ENABLE_COMBAT_STATUS_EFFECTS;
    public static final ForgeConfigSpec.DoubleValue WOUNDED_THRESHOLD_1;
    public static final ForgeConfigSpec.DoubleValue WOUNDED_THRESHOLD_2;
    public static final ForgeConfigSpec.DoubleValue WOUNDED_THRESHOLD_3;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_FLOOR_START_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue WEAK_POINT_FLOOR_FULL_HEALTH_RATIO;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_THRESHOLD_1;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_THRESHOLD_2;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_THRESHOLD_3;
    public static final ForgeConfigSpec.BooleanValue BLEEDING_REQUIRES_SHARP;
    public static final ForgeConfigSpec.DoubleValue WOUNDED_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_DURATION_SECONDS;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_DAMAGE_PER_SECOND_1;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_DAMAGE_PER_SECOND_2;
    public static final ForgeConfigSpec.DoubleValue BLEEDING_DAMAGE_PER_SECOND_3;
    public static final ForgeConfigSpec.BooleanValue SEVERE_BLEEDING_REQUIRES_TREATMENT;
    public static final ForgeConfigSpec.BooleanValue BLEEDING_BLOCKS_NATURAL_REGEN;
    public static final ForgeConfigSpec.BooleanValue MANUAL_HEMOSTASIS;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_MOVEMENT_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_1_SECONDS;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_2_SECONDS;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_3_SECONDS;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_1_COST_RATIO;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_2_COST_RATIO;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_3_COST_RATIO;
    public static final ForgeConfigSpec.DoubleValue HEMOSTASIS_BLEEDING_3_START_RATIO;
    public static final ForgeConfigSpec.BooleanValue MEDICAL_USE_ENDURANCE;
    public static final ForgeConfigSpec.DoubleValue BANDAGE_STAMINA_COST;
    public static final ForgeConfigSpec.DoubleValue TOURNIQUET_STAMINA_COST;
    public static final ForgeConfigSpec.DoubleValue HEALER_KIT_STAMINA_COST;
    public static final ForgeConfigSpec.DoubleValue NATURAL_RECOVERY_PER_MINUTE;
    public static final ForgeConfigSpec.BooleanValue NATURAL_REGEN_ENABLED;
    public static final ForgeConfigSpec.BooleanValue NATURAL_REGEN_SLOWED;
    public static final ForgeConfigSpec.DoubleValue EXTERNAL_HEALING_MULTIPLIER;
    public static final ForgeConfigSpec.BooleanValue REALISTIC_NATURAL_RECOVERY_ENABLED;
    public static final ForgeConfigSpec.BooleanValue FOOD_DIRECT_HEALING;

    public static final ForgeConfigSpec.BooleanValue ENABLE_BLOOD_PARTICLES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_GROUND_BLOOD_POOLS;
    /**
     * Whole seconds stored as an int, unlike the other duration settings in this class, which are
     * doubles.
     */
    public static final ForgeConfigSpec.IntValue GROUND_BLOOD_LIFETIME_SECONDS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HUMANOID_WOUND_OVERLAYS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HUMANOID_ARMOR_BLOOD;
    public static final ForgeConfigSpec.BooleanValue REQUIRE_ARMOR_REMOVAL_TO_CLEAN;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BLOOD_SCREEN_SPLASHES;
    public static final ForgeConfigSpec.BooleanValue ENABLE_BLEEDING_CAMERA_TINGLE;

    public static final ForgeConfigSpec.BooleanValue BODY_DAMAGE_HUD_ENABLED;
    public static final ForgeConfigSpec.BooleanValue BODY_DAMAGE_HUD_INJURED_ONLY;
    public static final ForgeConfigSpec.IntValue BODY_DAMAGE_HUD_X_OFFSET;
    public static final ForgeConfigSpec.IntValue BODY_DAMAGE_HUD_Y_OFFSET;
    public static final ForgeConfigSpec.IntValue BODY_INVENTORY_BUTTON_X_OFFSET;
    public static final ForgeConfigSpec.IntValue BODY_INVENTORY_BUTTON_Y_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_SCREEN_X_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_SCREEN_Y_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_TITLE_X_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_TITLE_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue FLESH_AND_BONE_TITLE_SCALE;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_PART_TEXT_X_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_PART_TEXT_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue FLESH_AND_BONE_PART_TEXT_SCALE;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_INFO_TEXT_X_OFFSET;
    public static final ForgeConfigSpec.IntValue FLESH_AND_BONE_INFO_TEXT_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue FLESH_AND_BONE_INFO_TEXT_SCALE;

    public static final ForgeConfigSpec.BooleanValue ENABLE_LOW_HEALTH_EFFECTS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_LOW_HEALTH_DARKNESS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_LOW_HEALTH_VISION_SHADER;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HEARTBEAT_SOUND;
    public static final ForgeConfigSpec.BooleanValue ENABLE_HEARTBEAT_CAMERA_PULSE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_PHYSIOLOGICAL_CAMERA_SWAY;

    public static final ForgeConfigSpec.DoubleValue SHIELD_BLOCK_WEIGHT_DEFENSE_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue SHIELD_BLOCK_WEIGHT_BODY_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue GUARD_WEIGHT_DEFENSE_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue GUARD_WEIGHT_BODY_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue HIT_WEIGHT_DEFENSE_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue HIT_WEIGHT_BODY_DAMAGE;
    public static final ForgeConfigSpec.DoubleValue DIRECT_HIT_STAMINA_SCALE;
    public static final ForgeConfigSpec.DoubleValue SHIELD_BLOCK_STAMINA_SCALE;
    public static final ForgeConfigSpec.DoubleValue GUARD_STAMINA_SCALE;

    public static final ForgeConfigSpec.DoubleValue WEAPON_BASE_DURABILITY;
    public static final ForgeConfigSpec.DoubleValue TOOL_BASE_DURABILITY;
    public static final ForgeConfigSpec.DoubleValue ARMOR_BASE_DURABILITY;
    public static final ForgeConfigSpec.DoubleValue SHIELD_BASE_DURABILITY;
    public static final ForgeConfigSpec.DoubleValue WEAPON_WEAR_SCALE;
    public static final ForgeConfigSpec.DoubleValue WEAPON_NONE_CONTACT_WEAR;
    public static final ForgeConfigSpec.DoubleValue WEAPON_SOFT_CONTACT_WEAR;
    public static final ForgeConfigSpec.DoubleValue WEAPON_MAIL_CONTACT_WEAR;
    public static final ForgeConfigSpec.DoubleValue WEAPON_HARD_CONTACT_WEAR;
    public static final ForgeConfigSpec.DoubleValue WEAPON_SHIELD_CONTACT_WEAR;
    public static final ForgeConfigSpec.DoubleValue ARMOR_WEAR_SCALE;
    public static final ForgeConfigSpec.DoubleValue SHIELD_WEAR_SCALE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_CONDITION_EFFECTIVENESS;
    public static final ForgeConfigSpec.BooleanValue ENABLE_SYNTHETIC_DURABILITY;
    public static final ForgeConfigSpec.BooleanValue ENABLE_EXTRA_WEAPON_WEAR;
    public static final ForgeConfigSpec.BooleanValue CROSSBOW_RELOAD_WEAR_ENABLED;

    public static final ForgeConfigSpec.DoubleValue ATTACK_EFFECT_LINEAR_STEP;
    public static final ForgeConfigSpec.DoubleValue WEAKNESS_HIGH_LEVEL_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue STRENGTH_HIGH_LEVEL_MULTIPLIER;
    public static final ForgeConfigSpec.DoubleValue ATTACK_EFFECT_DEFENSE_DAMAGE_EXPONENT;

    public static final ForgeConfigSpec.BooleanValue ENABLE_ATTACK_CAMERA_SHAKE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_RECEIVED_HIT_CAMERA_SHAKE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_GUARD_CAMERA_SHAKE;
    public static final ForgeConfigSpec.BooleanValue ENABLE_IMPACT_FOCUS_EFFECT;

    public static final ForgeConfigSpec.BooleanValue DEBUG_COMBAT_LOG;
    public static final ForgeConfigSpec.BooleanValue DEBUG_SLOW_ENTITY_PROCESSING;
    public static final ForgeConfigSpec.DoubleValue SLOW_ENTITY_PROCESSING_THRESHOLD_MS;

    /**
     * Assigned last in the static block, only after every define call has run, so each handle
     * declared above belongs to this spec.
     */
    public static final ForgeConfigSpec SPEC;

    static {
        // Every block below follows the same shape: an optional comment, a push of the section
        // name, its defines, then a pop. Calling comment() before push() attaches the text to the
        // section itself. Calling comment() before a define attaches the text to that single value
        // instead.
        BUILDER.comment(
                "Iron and Blood owns weapon, armour, Body Damage, Defense Damage, durability and shared conversion standards."
        ).push("combat");
        // Keys are relative to the pushed section, so this entry is stored as
        // combat.enable_body_damage_defense_damage in the config file.
        ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE = BUILDER.define("enable_body_damage_defense_damage", true);
        ENABLE_DIRECTIONAL_DEFENSE = BUILDER.define("enable_directional_defense", true);
        // Each pop matches the push before it. Without this pop, every later section would nest
        // inside combat, and every later key path would change.
        BUILDER.pop();

        BUILDER.push("generic_weak_points");
        // The plain key "enabled" recurs in several sections. The copies do not clash because each
        // sits under a different section path, here generic_weak_points.enabled.
        ENABLE_GENERIC_WEAK_POINTS = BUILDER.define("enabled", true);
        // The two health references only have to be non-negative and have no practical upper
        // limit. The four coverage values below are fractions confined to 0..1.
        WEAK_POINT_CRITICAL_HEALTH_REFERENCE = nonNegative("critical_health_reference", 0.10D);
        WEAK_POINT_CORE_HEALTH_REFERENCE = nonNegative("core_health_reference", 0.40D);
        WEAK_POINT_CRITICAL_DEFENSE_COVERAGE = fraction("critical_defense_coverage", 0.25D);
        WEAK_POINT_CORE_DEFENSE_COVERAGE = fraction("core_defense_coverage", 0.45D);
        WEAK_POINT_OFFENSIVE_DEFENSE_COVERAGE = fraction("offensive_appendage_defense_coverage", 0.35D);
        WEAK_POINT_MOBILITY_DEFENSE_COVERAGE = fraction("mobility_appendage_defense_coverage", 0.35D);
        // Damage multipliers by weak-point class. The defaults step down from 1.25 for critical to
        // 1.0 for core, 0.90 for offensive appendage and 0.85 for mobility appendage. Each value
        // is validated on its own, so their relative order depends only on what is entered.
        WEAK_POINT_CRITICAL_DAMAGE_MULTIPLIER = nonNegative("critical_damage_multiplier", 1.25D);
        WEAK_POINT_CORE_DAMAGE_MULTIPLIER = nonNegative("core_damage_multiplier", 1.0D);
        WEAK_POINT_OFFENSIVE_DAMAGE_MULTIPLIER = nonNegative("offensive_appendage_damage_multiplier", 0.90D);
        WEAK_POINT_MOBILITY_DAMAGE_MULTIPLIER = nonNegative("mobility_appendage_damage_multiplier", 0.85D);
        BUILDER.pop();

        BUILDER.push("weapon_damage_overrides");
        // defineListAllowEmpty treats an empty list as valid, and the default List.of() means
        // there are no weapon overrides until entries are added. The validator tests only that
        // each element is a String, so an entry with too few or too many pipe-separated fields
        // still passes this check.
        WEAPON_DAMAGE_OVERRIDES = BUILDER
                .comment("item_or_#tag|body_damage|defense_damage|optional_key=value...")
                .defineListAllowEmpty(
                        "entries",
                        List.of(),
                        value -> value instanceof String
                );
        BUILDER.pop();

        BUILDER.push("armor_defense_overrides");
        // Same list shape as the weapon overrides. Per the comment, each entry holds an item id or
        // #tag, a defense number, and one of five response keywords. As with the weapon list, only
        // the element type is validated when the config loads.
        ARMOR_DEFENSE_OVERRIDES = BUILDER
                .comment("item_or_#tag|defense|response=none/soft/mail/hard/shield")
                .defineListAllowEmpty(
                        "entries",
                        List.of(),
                        value -> value instanceof String
                );
        BUILDER.pop();

        BUILDER.push("stealth_defense");
        // This comment() attaches to the enabled toggle rather than the section, because
        // stealth_defense was pushed without one.
        ENABLE_STEALTH_DEFENSE = BUILDER
                .comment("Requires Stealth and Detection; hostile mobs only.")
                .define("enabled", true);
        // Three separate defense reductions, each a 0..1 fraction: 0.20 for an unaware target,
        // 0.10 for a wary one, and 0.10 for the acquired state defined further down.
        STEALTH_UNAWARE_DEFENSE_REDUCTION = fraction(
                "unaware_defense_reduction",
                0.20D
        );
        STEALTH_WARY_DEFENSE_REDUCTION = fraction(
                "wary_defense_reduction",
                0.10D
        );
        // Uses the same 0..1 bounds as fraction(), but is written out inline together with its
        // comment. For example, a backstab whose scaled attack body damage is 10 is guaranteed at
        // least 10 × 0.30 = 3 at the default.
        STEALTH_BACKSTAB_MINIMUM_DAMAGE_RATIO = BUILDER
                .comment(
                        "Unaware, unblocked melee from behind guarantees this fraction of scaled attack body damage. Zero disables."
                )
                .defineInRange(
                        "backstab_minimum_damage_ratio",
                        0.30D,
                        0.0D,
                        1.0D
                );
        STEALTH_ACQUIRED_DEFENSE_REDUCTION = fraction(
                "acquired_defense_reduction",
                0.10D
        );
        // Integer ticks from 0 up to 20 × 60 = 1200, which is 60 seconds at 20 ticks per second.
        // The default of 20 ticks is one second.
        STEALTH_ACQUIRED_DEFENSE_TICKS = BUILDER.defineInRange(
                "acquired_duration_ticks",
                20,
                0,
                20 * 60
        );
        // The default of 20 × 60 = 1200 ticks is one minute. The upper bound of 20 × 60 × 60 =
        // 72000 ticks is one hour, and 0 is within range.
        STEALTH_DEFENSE_COOLDOWN_TICKS = BUILDER
                .comment(
                        "Per mob, starts on target acquisition or successful backstab; persists through unloading."
                )
                .defineInRange(
                        "cooldown_ticks",
                        20 * 60,
                        0,
                        20 * 60 * 60
                );
        BUILDER.pop();

        BUILDER.push("damage_conversion");
        // Unlike most multipliers in this file, the lower bound here is 0.1 rather than 0, so this
        // setting can shrink physical HP damage to a tenth but cannot switch it off. The upper
        // bound is 100.
        PHYSICAL_HP_DAMAGE_MULTIPLIER = BUILDER
                .comment(
                        "HP damage multiplier for IAB-converted physical hits, applied after defenses "
                                + "and opening bonuses, before body-part injury allocation. 1.0 keeps "
                                + "existing balance; 2.0 doubles requested HP damage. Weapon categories, "
                                + "armor/guard decisions, injuries and bleeding stay enabled. Stamina "
                                + "pressure, defense damage, periodic bleeding and zero-power Weakness "
                                + "contacts are unchanged. On multiplayer servers, edit the server's "
                                + "common config."
                )
                .defineInRange(
                        "physical_hp_damage_multiplier",
                        1.0D,
                        0.1D,
                        100.0D
                );
        // Minimum and maximum no-damage thresholds, followed by the exponent used between them.
        // The defaults are 0.05 and 0.20. Each threshold is checked against 0..1 on its own, so
        // their relative order depends only on the values entered.
        NO_DAMAGE_THRESHOLD_MIN = fraction("no_damage_threshold_min", 0.05D);
        NO_DAMAGE_THRESHOLD_MAX = fraction("no_damage_threshold_max", 0.20D);
        NO_DAMAGE_THRESHOLD_EXPONENT = nonNegative("no_damage_threshold_exponent", 1.4D);
        DEFENSE_FLOOR_DEFAULT = fraction("defense_floor_default", 0.20D);
        // Bounded from 0.1 to 2.0, so rigid-armor defense can be scaled down to a tenth or up to
        // double, but never to zero.
        HARD_ARMOR_DEFENSE_MULTIPLIER = BUILDER
                .comment(
                        "Multiplier for rigid/plate armor defense only. The default 1.0 preserves "
                                + "existing protection; 0.90 reduces it by 10%. Soft armor, mail, "
                                + "shields and unarmored targets are unchanged."
                )
                .defineInRange(
                        "hard_armor_defense_multiplier",
                        1.0D,
                        0.1D,
                        2.0D
                );
        // Three conversion points at ratios 0.50, 0.80 and 1.00, with defaults rising through
        // 0.35, 0.72 and 0.92. Each point is its own 0..1 fraction, so their ascending order is
        // kept only by the values entered, not by the bounds.
        CONVERSION_AT_RATIO_050 = fraction("conversion_at_ratio_050", 0.35D);
        CONVERSION_AT_RATIO_080 = fraction("conversion_at_ratio_080", 0.72D);
        CONVERSION_AT_RATIO_100 = fraction("conversion_at_ratio_100", 0.92D);
        // Uses nonNegative() rather than fraction(), so values above 1.0 are accepted; the default is
        // 1.15.
        CONVERSION_FULL_RATIO = nonNegative("conversion_full_ratio", 1.15D);
        // Off by default, unlike most toggles here. The armor attribute threshold beside it
        // defaults to 12.0 and only has to be non-negative.
        AUTO_CONVERT_INTRINSIC_MOB_ARMOR = BUILDER.define("auto_convert_intrinsic_mob_armor", false);
        NATURAL_ARMOR_ATTRIBUTE_THRESHOLD = nonNegative("natural_armor_attribute_threshold", 12.0D);
        BUILDER.pop();

        // As with the other section comments, calling comment() before push() documents
        // external_damage_standards as a whole rather than its first value.
        BUILDER
                .comment(
                        "Standardize external damage from Minecraft and other mods. Attacks "
                                + "attributed to a living source preserve the originating mod's magnitude; "
                                + "ownerless environmental and persistent hazards use Iron and Blood's "
                                + "conservative HP curve."
                )
                .push("external_damage_standards");
        ENABLE_EXTERNAL_DAMAGE_NORMALIZATION = BUILDER.define("enabled", true);
        // The three balance multipliers share a 0 to 10 range with a default of 1.0. Zero is
        // accepted here, unlike for physical_hp_damage_multiplier.
        EXTERNAL_DAMAGE_BALANCE_MULTIPLIER = BUILDER.defineInRange(
                "global_balance_multiplier",
                1.0D,
                0.0D,
                10.0D
        );
        MAGIC_DAMAGE_BALANCE_MULTIPLIER = BUILDER.defineInRange(
                "magic_balance_multiplier",
                1.0D,
                0.0D,
                10.0D
        );
        SYSTEMIC_DAMAGE_BALANCE_MULTIPLIER = BUILDER.defineInRange(
                "systemic_balance_multiplier",
                1.0D,
                0.0D,
                10.0D
        );
        BUILDER.pop();

        BUILDER
                .comment(
                        "Simple multipliers after native protections; fire standard is 1.8 times native "
                                + "HP damage. No extra skin injury, delayed burn shock or smoke simulation."
                )
                .push("thermal_damage");
        // The burning, contact and lava multipliers all range from 0 to 10 with a default of 1.0.
        // Burning and contact scale a 1.8-times standard, while lava scales native damage
        // directly. So a contact value of 0.5 gives 0.5 × 1.8 = 0.9 times native damage, whereas a
        // lava value of 0.5 gives half of native.
        BURNING_DAMAGE_MULTIPLIER = BUILDER
                .comment(
                        "Scales the Iron and Blood burning standard after native protections. "
                                + "1.0 means 1.8 times native damage; 2.0 means 3.6 times native; "
                                + "0.0 disables HP loss."
                )
                .defineInRange(
                        "burning_damage_multiplier",
                        1.0D,
                        0.0D,
                        10.0D
                );
        THERMAL_CONTACT_DAMAGE_MULTIPLIER = BUILDER
                .comment(
                        "Scales the Iron and Blood direct-flame and hot-surface standard after "
                                + "protections. 1.0 means 1.8 times native damage; Fire Resistance and "
                                + "Fire Protection still apply."
                )
                .defineInRange(
                        "contact_damage_multiplier",
                        1.0D,
                        0.0D,
                        10.0D
                );
        LAVA_DAMAGE_MULTIPLIER = BUILDER
                .comment(
                        "Scales native lava and molten-contact HP damage after protections. "
                                + "1.0 keeps native damage; 2.0 doubles it."
                )
                .defineInRange(
                        "lava_damage_multiplier",
                        1.0D,
                        0.0D,
                        10.0D
                );
        // Capped at 0.60, so burning can remove at most 60% of effective defense whatever value is
        // entered. The default is 0.35.
        BURNING_DEFENSE_REDUCTION = BUILDER
                .comment(
                        "Temporary effective-Defense loss while actively burning without fire "
                                + "immunity. 0.35 means 35% loss; stronger existing physiological "
                                + "impairment takes precedence, without multiplying the same burn "
                                + "penalty twice. Stops when extinguished or protected by Fire "
                                + "Resistance. This is a game approximation of painful loss of control, "
                                + "not a measured medical percentage."
                )
                .defineInRange(
                        "burning_defense_reduction",
                        0.35D,
                        0.0D,
                        0.60D
                );
        BUILDER.pop();

        BUILDER
                .comment("Optional, fail-open balance defaults for supported magic mods.")
                .push("magic_compatibility");
        ENABLE_IRONS_SPELLBOOKS_CASTING_BALANCE = BUILDER
                .comment(
                        "When Iron's Spells is installed, raises only the default mana or cooldown "
                                + "of a small audited set of unusually repeatable lethal spells. "
                                + "Damage and spell power are unchanged. Explicit Iron's Spells global, "
                                + "per-spell, and datapack settings remain authoritative."
                )
                .define("balance_irons_spellbooks_casting_costs", true);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Minimum server-authoritative durations for persistent harmful conditions after "
                                + "Iron and Blood normalizes their per-pulse damage. Existing longer "
                                + "effects are never shortened. Poison models a compressed acute toxic "
                                + "episode; wither models persistent necrotic injury; burning remains "
                                + "brief and can still be extinguished."
                )
                .push("persistent_harmful_effects");
        ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS = BUILDER.define("enabled", true);
        // durationSeconds() bounds each of these to 0..3600 seconds, one hour. The defaults are a
        // 300 s minimum plus 120 s per level for poison, a 120 s minimum plus 60 s per level for
        // wither, and a 12 s minimum for burning.
        POISON_MINIMUM_DURATION_SECONDS = durationSeconds(
                "poison_minimum_duration_seconds",
                300.0D
        );
        POISON_ADDITIONAL_DURATION_PER_LEVEL_SECONDS = durationSeconds(
                "poison_additional_duration_per_level_seconds",
                120.0D
        );
        WITHER_MINIMUM_DURATION_SECONDS = durationSeconds(
                "wither_minimum_duration_seconds",
                120.0D
        );
        WITHER_ADDITIONAL_DURATION_PER_LEVEL_SECONDS = durationSeconds(
                "wither_additional_duration_per_level_seconds",
                60.0D
        );
        BURNING_MINIMUM_DURATION_SECONDS = durationSeconds(
                "burning_minimum_duration_seconds",
                12.0D
        );
        // Toggle for the dose model. The toxin values that follow are defined whether or not it is
        // on; they only tune the model.
        ENABLE_TOXIN_DOSE_SYSTEM = BUILDER
                .comment(
                        "Replace vanilla Poison's exponential pulse schedule with a six-tier "
                                + "blood-borne dose model. Repeated exposure stacks while each dose "
                                + "absorbs, peaks and then metabolizes continuously."
                )
                .define("enable_toxin_dose_system", true);
        // Stored as a double. The lower bound of 6 equals the Tier VI start named in the comment,
        // so no allowed cap can keep a load below the top tier. The default of 42 is seven times
        // that start, and the maximum of 210 is thirty-five times it.
        TOXIN_MAX_STORED_DOSE = BUILDER
                .comment(
                        "Maximum stored toxic load. Tier VI begins at 6; the higher default "
                                + "cap lets repeated exposure sustain Tier VI without creating "
                                + "additional tiers. Exposure beyond this cap still extends duration."
                )
                .defineInRange("toxin_max_stored_dose", 42.0D, 6.0D, 210.0D);
        // With the default of 0.5, a quantity raised to this power grows as its square root: four
        // times the input gives twice the result, since 4^0.5 = 2. The maximum of 1.0 removes the
        // diminishing effect entirely.
        TOXIN_DURATION_STACK_EXPONENT = BUILDER
                .comment(
                        "Exponent for repeated-exposure duration stacking. 0.5 gives "
                                + "square-root diminishing returns: duration can grow without a hard cap, "
                                + "but every extra application adds less time than the previous one."
                )
                .defineInRange("toxin_duration_stack_exponent", 0.5D, 0.05D, 1.0D);
        // The default reference is 45 s, bounded from 1 to 3600 s. The lower bound of 1 means the
        // reference can never be zero.
        TOXIN_REFERENCE_DURATION_SECONDS = BUILDER
                .comment(
                        "Reference exposure duration used to estimate delivered dose. "
                                + "A standard Poison I lasting this long contributes one full dose "
                                + "unit before route multipliers."
                )
                .defineInRange(
                        "toxin_reference_duration_seconds",
                        45.0D,
                        1.0D,
                        3600.0D
                );
        // These two factors bracket the duration-based dose, 0.25 to 1.5 by default. Their ranges
        // meet at 1.0: the minimum is capped at 1.0 and the maximum starts there, so no valid
        // config can set the minimum above the maximum.
        TOXIN_MINIMUM_DURATION_DOSE_FACTOR = BUILDER
                .comment(
                        "Lowest dose factor for very short poison effects. This keeps a sting "
                                + "meaningful without treating it as a full bottle."
                )
                .defineInRange(
                        "toxin_minimum_duration_dose_factor",
                        0.25D,
                        0.01D,
                        1.0D
                );
        TOXIN_MAXIMUM_DURATION_DOSE_FACTOR = BUILDER
                .comment("Highest dose factor contributed by effect duration alone.")
                .defineInRange(
                        "toxin_maximum_duration_dose_factor",
                        1.5D,
                        1.0D,
                        10.0D
                );
        // At the default of 0.15, 15% of a new dose is active immediately and the remaining 85% is
        // absorbed toward the peak over the tier's absorption time.
        TOXIN_INITIAL_ABSORBED_FRACTION = BUILDER
                .comment(
                        "Fraction of a new dose immediately active before the toxin finishes "
                                + "absorbing toward its peak."
                )
                .defineInRange(
                        "toxin_initial_absorbed_fraction",
                        0.15D,
                        0.0D,
                        1.0D
                );
        // Route multipliers: area exposure defaults to 0.35 and indirect application to 0.75. Both
        // range from 0 to 2, so a route can be zeroed out or raised up to a factor of 2.
        TOXIN_AREA_DOSE_MULTIPLIER = BUILDER
                .comment("Dose multiplier for poison clouds, gas, mist and auras.")
                .defineInRange("toxin_area_dose_multiplier", 0.35D, 0.0D, 2.0D);
        TOXIN_INDIRECT_DOSE_MULTIPLIER = BUILDER
                .comment(
                        "Dose multiplier for splash, spell and other non-wound external applications."
                )
                .defineInRange(
                        "toxin_indirect_dose_multiplier",
                        0.75D,
                        0.0D,
                        2.0D
                );
        TOXIN_ABSORPTION_SECONDS_1 = toxinAbsorption("toxin_absorption_seconds_1", 30.0D);
        TOXIN_ABSORPTION_SECONDS_2 = toxinAbsorption("toxin_absorption_seconds_2", 24.0D);
        TOXIN_ABSORPTION_SECONDS_3 = toxinAbsorption("toxin_absorption_seconds_3", 16.0D);
        TOXIN_ABSORPTION_SECONDS_4 = toxinAbsorption("toxin_absorption_seconds_4", 10.0D);
        TOXIN_ABSORPTION_SECONDS_5 = toxinAbsorption("toxin_absorption_seconds_5", 5.0D);
        TOXIN_ABSORPTION_SECONDS_6 = toxinAbsorption("toxin_absorption_seconds_6", 3.0D);
        TOXIN_DAMAGE_PER_SECOND_1 = toxinRate("toxin_damage_per_second_1", 0.10D);
        TOXIN_DAMAGE_PER_SECOND_2 = toxinRate("toxin_damage_per_second_2", 0.20D);
        TOXIN_DAMAGE_PER_SECOND_3 = toxinRate("toxin_damage_per_second_3", 0.30D);
        TOXIN_DAMAGE_PER_SECOND_4 = toxinRate("toxin_damage_per_second_4", 0.40D);
        TOXIN_DAMAGE_PER_SECOND_5 = toxinRate("toxin_damage_per_second_5", 0.50D);
        TOXIN_DAMAGE_PER_SECOND_6 = toxinRate("toxin_damage_per_second_6", 0.60D);
        // Bounded from 0 to 2, with a default of 0.35, which reads as a 35% rate bonus at complete
        // blood loss.
        TOXIN_BLOOD_LOSS_DAMAGE_BONUS_MAX = BUILDER
                .comment(
                        "Maximum toxin damage-rate bonus at complete systemic blood loss, "
                                + "representing reduced circulatory reserve."
                )
                .defineInRange(
                        "toxin_blood_loss_damage_bonus_max",
                        0.35D,
                        0.0D,
                        2.0D
                );
        // The default of 5 lets Tiers V and VI become lethal. A value of 6 restricts lethality to
        // Tier VI alone, and 0 is the documented off value.
        TOXIN_LETHAL_TIER = BUILDER
                .comment(
                        "First toxin tier allowed to become lethal after its grace period. "
                                + "Set 0 to keep every poison non-lethal."
                )
                .defineInRange("toxin_lethal_tier", 5, 0, 6);
        // Defaults to 20 s and can go up to 60 × 60 = 3600 s. A value of 0 leaves no grace period
        // once the lethal tier is reached.
        TOXIN_LETHAL_GRACE_SECONDS = BUILDER
                .comment(
                        "Continuous time at or above the lethal tier before toxin can remove "
                                + "the final HP. Dropping below the tier resets this clock."
                )
                .defineInRange(
                        "toxin_lethal_grace_seconds",
                        20.0D,
                        0.0D,
                        60.0D * 60.0D
                );
        ENABLE_TOXIN_ANATOMY_DAMAGE = BUILDER
                .comment(
                        "Convert part of each batched toxin HP pulse into systemic organ injury. "
                                + "Tiers I-II remain purely systemic; higher tiers damage the torso, "
                                + "and terminal tiers can reach the head only after severe torso injury."
                )
                .define("enable_toxin_anatomy_damage", true);
        // Torso fractions start at Tier III and rise through 0.20, 0.35, 0.50 and 0.65. Head
        // fractions exist only for Tiers V and VI, at 0.10 and 0.20. toxinFraction() bounds each
        // of them to 0..1.
        TOXIN_TORSO_DAMAGE_FRACTION_3 = toxinFraction("toxin_torso_damage_fraction_tier_3", 0.20D);
        TOXIN_TORSO_DAMAGE_FRACTION_4 = toxinFraction("toxin_torso_damage_fraction_tier_4", 0.35D);
        TOXIN_TORSO_DAMAGE_FRACTION_5 = toxinFraction("toxin_torso_damage_fraction_tier_5", 0.50D);
        TOXIN_TORSO_DAMAGE_FRACTION_6 = toxinFraction("toxin_torso_damage_fraction_tier_6", 0.65D);
        TOXIN_HEAD_DAMAGE_FRACTION_5 = toxinFraction("toxin_head_damage_fraction_tier_5", 0.10D);
        TOXIN_HEAD_DAMAGE_FRACTION_6 = toxinFraction("toxin_head_damage_fraction_tier_6", 0.20D);
        // This is a percent on a 0 to 100 scale, unlike the 0..1 fractions just above. The default
        // of 55 corresponds to a torso fraction of 0.55.
        TOXIN_HEAD_SPREAD_TORSO_INJURY_PERCENT = BUILDER
                .comment(
                        "Torso injury percentage required before Tier V-VI toxin damage can "
                                + "reach the head as terminal hypoxic or neurological injury."
                )
                .defineInRange(
                        "toxin_head_spread_torso_injury_percent",
                        55.0D,
                        0.0D,
                        100.0D
                );
        BUILDER.pop();

        BUILDER.push("creature_standard");
        ENABLE_CREATURE_HEALTH_CURVE = BUILDER.define("enable_creature_health_curve", true);
        // The threshold defaults to 20 and only has to be non-negative. The exponent defaults to
        // 0.65, and its range of 0.1 to 1.0 never goes above 1.
        CREATURE_HEALTH_CURVE_THRESHOLD = nonNegative("creature_health_curve_threshold", 20.0D);
        CREATURE_HEALTH_CURVE_EXPONENT = BUILDER.defineInRange("creature_health_curve_exponent", 0.65D, 0.1D, 1.0D);
        ENABLE_MOB_NATURAL_DAMAGE_CURVE = BUILDER.define("enable_mob_natural_damage_curve", true);
        // Defaults to false, so the mod's own handling applies to creature attacks unless a pack
        // opts out here or per entity.
        USE_VANILLA_MOB_DAMAGE = BUILDER
                .comment(
                        "Use the exact vanilla/Forge damage result for attacks whose source is "
                                + "a non-player creature. This is a complete opt-out from Iron and "
                                + "Blood damage conversion, body localization, armor wear, and hit "
                                + "statuses for those attacks. Per-entity settings can override this value."
                )
                .define("use_vanilla_mob_damage", false);
        // All of these use nonNegative(), so zero is accepted and there is no practical upper bound.
        UNARMED_LOCALIZED_DAMAGE = nonNegative("unarmed_localized_damage", 0.30D);
        // Reference pair: raw damage of 3.0 corresponds to localized damage of 0.30 by default.
        // The curve exponent on the next lines is bounded to 0.05..1.0 by its own defineInRange.
        // The balance multiplier of 2.0 and the cap of 2.0 only have to be non-negative.
        MOB_NATURAL_REFERENCE_RAW_DAMAGE = nonNegative("mob_natural_reference_raw_damage", 3.0D);
        MOB_NATURAL_REFERENCE_LOCALIZED_DAMAGE = nonNegative("mob_natural_reference_localized_damage", 0.30D);
        MOB_NATURAL_DAMAGE_BALANCE_MULTIPLIER = nonNegative("mob_natural_damage_balance_multiplier", 2.0D);
        MOB_NATURAL_DAMAGE_CURVE_EXPONENT = BUILDER.defineInRange("mob_natural_damage_curve_exponent", 0.68D, 0.05D, 1.0D);
        MOB_NATURAL_DAMAGE_CAP = nonNegative("mob_natural_localized_damage_cap", 2.0D);
        BUILDER.pop();

        BUILDER.comment("Flesh and Bone localized anatomy inside Iron and Blood.").push("body_damage");
        // Master body-damage toggle, followed by separate switches for players, humanoids and
        // non-humanoids. All default to true.
        ENABLE_BODY_DAMAGE = BUILDER.define("enable_body_damage", true);
        ENABLE_PLAYER_BODY_DAMAGE = BUILDER
                .comment(
                        "Apply Iron and Blood localized anatomy to players. Disable this when "
                                + "another mod should exclusively own player limb health; creatures can "
                                + "keep Iron and Blood anatomy."
                )
                .define("enable_player_body_damage", true);
        ENABLE_HUMANOID_BODY_DAMAGE = BUILDER.define("enable_humanoid_body_damage", true);
        ENABLE_NON_HUMANOID_BODY_DAMAGE = BUILDER
                .comment(
                        "Apply six-part anatomy to ordinary non-humanoid creatures. "
                                + "Constructed and non-biological creatures do not gain biological open wounds."
                )
                .define("enable_non_humanoid_body_damage", true);
        // All part health ratios share the range 0.01 to 10. If each arm and leg ratio applies to
        // both limbs of the six-part layout, the defaults add up to 0.10 + 0.40 + 2 × 0.05 + 2 ×
        // 0.20 = 1.00. The ranges do not enforce any total.
        BODY_PART_HEAD_HEALTH_RATIO = BUILDER.defineInRange("head_health_ratio", 0.10D, 0.01D, 10.0D);
        // Bounded from 0 to 100 with a default of 0.60. A value of 0 permits no localized head
        // injury from such contacts.
        IMPRECISE_NATURAL_HEAD_DAMAGE_CAP = BUILDER
                .comment(
                        "Maximum localized head injury from an imprecise empty-handed creature "
                                + "contact. Virtual weapons are not capped."
                )
                .defineInRange("imprecise_natural_head_damage_cap", 0.60D, 0.0D, 100.0D);
        BODY_PART_TORSO_HEALTH_RATIO = BUILDER.defineInRange("torso_health_ratio", 0.40D, 0.01D, 10.0D);
        BODY_PART_ARM_HEALTH_RATIO = BUILDER.defineInRange("arm_health_ratio", 0.05D, 0.01D, 10.0D);
        BODY_PART_LEG_HEALTH_RATIO = BUILDER.defineInRange("leg_health_ratio", 0.20D, 0.01D, 10.0D);
        VITAL_PART_DESTRUCTION_IS_FATAL = BUILDER.define("vital_part_destruction_is_fatal", true);
        // An injury percent from 1 to 100, default 80. The lower bound of 1 keeps the value above
        // zero.
        BODY_DISABLED_THRESHOLD = BUILDER.defineInRange("disabled_injury_percent", 80.0D, 1.0D, 100.0D);
        HORSE_INJURY_EFFECTS = BUILDER
                .comment(
                        "Give horses four functional legs in the six-part anatomy: arm slots are "
                                + "forelegs and leg slots are hindlegs. Torso and limb trauma reduce "
                                + "movement and jumping; a sufficiently heavy limb hit can throw riders."
                )
                .define("horse_injury_effects", true);
        // Both horse speed penalties are capped at 0.80, so either one alone leaves at least 20%
        // of movement speed. The defaults are 0.35 for the torso and 0.55 for the limbs.
        HORSE_TORSO_MAX_SPEED_PENALTY = BUILDER
                .comment(
                        "Maximum movement-speed fraction removed by fully injured horse torso trauma."
                )
                .defineInRange("horse_torso_max_speed_penalty", 0.35D, 0.0D, 0.80D);
        HORSE_LIMB_MAX_SPEED_PENALTY = BUILDER
                .comment(
                        "Maximum movement-speed fraction removed by combined horse foreleg and hindleg trauma."
                )
                .defineInRange("horse_limb_max_speed_penalty", 0.55D, 0.0D, 0.80D);
        // Throwing a rider needs two things: limb injury at or past 55%, and a hit worth at least
        // the minimum ratio of maximum health. With the default of 0.06, a 30-health horse needs a
        // hit of at least 0.06 × 30 = 1.8 localized damage.
        HORSE_RIDER_EJECTION_THRESHOLD = BUILDER
                .comment(
                        "Horse limb injury percentage at which a meaningful new hit can make "
                                + "the horse stumble and throw its riders."
                )
                .defineInRange("horse_rider_ejection_threshold", 55.0D, 1.0D, 100.0D);
        HORSE_RIDER_EJECTION_MIN_HIT_RATIO = BUILDER
                .comment(
                        "Minimum localized limb damage as a fraction of the horse's maximum "
                                + "health before threshold crossing can throw a rider. Prevents tiny "
                                + "repeated hits from ejecting."
                )
                .defineInRange("horse_rider_ejection_min_hit_ratio", 0.06D, 0.0D, 1.0D);
        WARN_LSO_LOCALIZED_BODY_DAMAGE = BUILDER
                .comment(
                        "Warn when Legendary Survival Overhaul is installed because two "
                                + "localized body systems should not run together."
                )
                .define("warn_lso_localized_body_damage", true);
        BUILDER.pop();

        // The three wounded hit ratios default to 0.10, 0.20 and 0.35. Each is checked alone as a
        // 0..1 fraction, so their order depends on the values entered.
        BUILDER.comment("Universal wounded combat state, deepened by localized injury.").push("combat_status_effects");
        ENABLE_COMBAT_STATUS_EFFECTS = BUILDER.define("enabled", true);
        WOUNDED_THRESHOLD_1 = fraction("wounded_hit_ratio_1", 0.10D);
        WOUNDED_THRESHOLD_2 = fraction("wounded_hit_ratio_2", 0.20D);
        WOUNDED_THRESHOLD_3 = fraction("wounded_hit_ratio_3", 0.35D);
        // With the defaults, the middle-tier band lies between health ratios of 0.30 and 0.50.
        // Each bound is range-checked on its own, so the width of the band depends on the two
        // values entered.
        WEAK_POINT_FLOOR_START_HEALTH_RATIO = BUILDER
                .comment(
                        "Remaining-health ratio at or below which persistent wounds, blood loss "
                                + "and harmful-condition impairment may begin to guarantee a small "
                                + "armour-gap wound. Above this threshold those states may still "
                                + "reduce defensive control, but never manufacture HP damage through "
                                + "otherwise sound armour."
                )
                .defineInRange(
                        "weak_point_floor_start_health_ratio",
                        0.50D,
                        0.0D,
                        1.0D
                );
        WEAK_POINT_FLOOR_FULL_HEALTH_RATIO = BUILDER
                .comment(
                        "Remaining-health ratio at or below which the full persistent impairment "
                                + "weak-point curve is available. Between this value and "
                                + "weak_point_floor_start_health_ratio the guaranteed floor is capped "
                                + "at the middle tier."
                )
                .defineInRange(
                        "weak_point_floor_full_health_ratio",
                        0.30D,
                        0.0D,
                        1.0D
                );
        // Uses nonNegative(), so zero is accepted.
        WOUNDED_DURATION_SECONDS = nonNegative("wounded_duration_seconds", 30.0D);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Iron and Blood exclusively owns bleeding state, damage, clotting "
                                + "and regeneration interaction. Its internal anatomy subsystem provides "
                                + "localized open wounds for eligible humanoids."
                )
                .push("bleeding");
        // Bleeding hit ratios for levels 1 to 3 step through 0.15, 0.25 and 0.50, each a 0..1
        // fraction checked alone.
        BLEEDING_THRESHOLD_1 = fraction("bleeding_hit_ratio_1", 0.15D);
        BLEEDING_THRESHOLD_2 = fraction("bleeding_hit_ratio_2", 0.25D);
        BLEEDING_THRESHOLD_3 = fraction("bleeding_hit_ratio_3", 0.50D);
        BLEEDING_REQUIRES_SHARP = BUILDER.define("bleeding_requires_sharp", true);
        // Uses nonNegative(), so zero is accepted here and for the three rates below. Their defaults
        // are 0.05, 0.18 and 0.45 per second.
        BLEEDING_DURATION_SECONDS = nonNegative("bleeding_duration_seconds", 25.0D);
        BLEEDING_DAMAGE_PER_SECOND_1 = nonNegative("bleeding_damage_per_second_1", 0.05D);
        BLEEDING_DAMAGE_PER_SECOND_2 = nonNegative("bleeding_damage_per_second_2", 0.18D);
        BLEEDING_DAMAGE_PER_SECOND_3 = nonNegative("bleeding_damage_per_second_3", 0.45D);
        SEVERE_BLEEDING_REQUIRES_TREATMENT = BUILDER.define("severe_bleeding_requires_treatment", true);
        BLEEDING_BLOCKS_NATURAL_REGEN = BUILDER.define("blocks_natural_regeneration", true);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Manual pressure control for Iron and Blood bleeding. Stamina and "
                                + "Endurance is consumed when that optional module is installed."
                )
                .push("hemostasis");
        MANUAL_HEMOSTASIS = BUILDER.define("enabled", true);
        // A multiplier from 0 to 1. The default of 0.25 keeps a quarter of normal movement, and 0
        // is accepted.
        HEMOSTASIS_MOVEMENT_MULTIPLIER = BUILDER.defineInRange("movement_multiplier", 0.25D, 0.0D, 1.0D);
        // Channel times grow with bleeding level: 3, 5 and 10 s by default. Each is bounded from
        // 0.1 to 300 s, so none of them can be zero.
        HEMOSTASIS_BLEEDING_1_SECONDS = BUILDER.defineInRange(
                "bleeding_1_channel_seconds",
                3.0D,
                0.1D,
                300.0D
        );
        HEMOSTASIS_BLEEDING_2_SECONDS = BUILDER.defineInRange(
                "bleeding_2_channel_seconds",
                5.0D,
                0.1D,
                300.0D
        );
        HEMOSTASIS_BLEEDING_3_SECONDS = BUILDER.defineInRange(
                "bleeding_3_channel_seconds",
                10.0D,
                0.1D,
                300.0D
        );
        // Stamina cost ratios of 0.10, 0.25 and 0.60 for the three levels, plus the 0.40 start
        // requirement for level 3. All of these are 0..1 values written out inline.
        HEMOSTASIS_BLEEDING_1_COST_RATIO = BUILDER.defineInRange(
                "bleeding_1_stamina_cost_ratio",
                0.10D,
                0.0D,
                1.0D
        );
        HEMOSTASIS_BLEEDING_2_COST_RATIO = BUILDER.defineInRange(
                "bleeding_2_stamina_cost_ratio",
                0.25D,
                0.0D,
                1.0D
        );
        HEMOSTASIS_BLEEDING_3_COST_RATIO = BUILDER.defineInRange(
                "bleeding_3_stamina_cost_ratio",
                0.60D,
                0.0D,
                1.0D
        );
        HEMOSTASIS_BLEEDING_3_START_RATIO = BUILDER.defineInRange(
                "bleeding_3_start_stamina_requirement_ratio",
                0.40D,
                0.0D,
                1.0D
        );
        BUILDER.pop();

        BUILDER
                .comment(
                        "Iron and Blood medical items treat whole-body bleeding by default "
                                + "for creatures without localized anatomy. Eligible humanoids select "
                                + "and treat a body part."
                )
                .push("medical_items");
        // Stamina costs default to 6, 10 and 14 for bandage, tourniquet and healer kit
        // stabilization, each bounded from 0 to 10000.
        MEDICAL_USE_ENDURANCE = BUILDER.define("use_endurance_and_stamina_costs", true);
        BANDAGE_STAMINA_COST = BUILDER.defineInRange("bandage_stamina_cost", 6.0D, 0.0D, 10000.0D);
        TOURNIQUET_STAMINA_COST = BUILDER.defineInRange("tourniquet_stamina_cost", 10.0D, 0.0D, 10000.0D);
        HEALER_KIT_STAMINA_COST = BUILDER.defineInRange("healer_kit_stabilization_stamina_cost", 14.0D, 0.0D, 10000.0D);
        BUILDER.pop();

        BUILDER.comment("Flesh and Bone recovery and external-healing rules.").push("recovery");
        // Localized recovery defaults to 0.10 per minute, bounded from 0 to 100. The two regen
        // toggles that follow both default to off.
        NATURAL_RECOVERY_PER_MINUTE = BUILDER.defineInRange("localized_health_per_minute", 0.10D, 0.0D, 100.0D);
        NATURAL_REGEN_ENABLED = BUILDER.define("natural_regen_enabled", false);
        NATURAL_REGEN_SLOWED = BUILDER.define("natural_regen_slowed", false);
        // Bounded to 0..1, so external healing can be reduced or removed but never amplified. At
        // the default, a 4-point heal becomes 4 × 0.30 = 1.2.
        EXTERNAL_HEALING_MULTIPLIER = BUILDER
                .comment(
                        "Multiplier for healing potions, enabled vanilla regeneration, and healing "
                                + "supplied by other mods. Iron and Blood deliberately compresses those "
                                + "heals to 30% by default; set this to 1.0 only when a pack wants their "
                                + "authored vanilla strength."
                )
                .defineInRange("external_healing_multiplier", 0.30D, 0.0D, 1.0D);
        REALISTIC_NATURAL_RECOVERY_ENABLED = BUILDER.define("realistic_natural_recovery_enabled", true);
        FOOD_DIRECT_HEALING = BUILDER.define("food_direct_healing", false);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Blood presentation belongs to Iron and Blood. Combat blood follows "
                                + "its canonical Bleeding effect; slow corpse seepage requires a "
                                + "confirmed, active server-side Ragdoll Corpses corpse."
                )
                .push("blood_visuals");
        ENABLE_BLOOD_PARTICLES = BUILDER.define("particles", true);
        ENABLE_GROUND_BLOOD_POOLS = BUILDER.define("ground_pools", true);
        // The maximum is 365 × 24 × 60 × 60 = 31,536,000 seconds, one 365-day year, which fits
        // easily within int range.
        GROUND_BLOOD_LIFETIME_SECONDS = BUILDER
                .comment(
                        "Ground and wall blood disappears this many game-time seconds after "
                                + "its last fresh deposit. The default 0 disables timed removal. "
                                + "Rain/water washing and outdoor weathering still apply. The timer "
                                + "survives save/reload and applies in unloaded chunks."
                )
                .defineInRange(
                        "ground_blood_lifetime_seconds",
                        0,
                        0,
                        365 * 24 * 60 * 60
                );
        ENABLE_HUMANOID_WOUND_OVERLAYS = BUILDER
                .comment(
                        "Shows server-authoritative, body-part-specific blood on standard humanoid "
                                + "models. Unsupported custom models are skipped safely."
                )
                .define("humanoid_wound_overlays", true);
        ENABLE_HUMANOID_ARMOR_BLOOD = BUILDER
                .comment(
                        "Also paints the injured region onto standard humanoid armor. Custom armor "
                                + "models are skipped unless they use the vanilla humanoid model."
                )
                .define("humanoid_armor_blood", true);
        REQUIRE_ARMOR_REMOVAL_TO_CLEAN = BUILDER
                .comment(
                        "Removed armor carried in the inventory or off hand can always be washed "
                                + "by submerging the player. When enabled, worn armor cannot be washed "
                                + "until it is removed. When disabled, both worn and removed armor can wash."
                )
                .define("require_armor_removal_to_clean", false);
        ENABLE_BLOOD_SCREEN_SPLASHES = BUILDER.define("screen_splashes", true);
        ENABLE_BLEEDING_CAMERA_TINGLE = BUILDER.define("camera_tingle", true);
        BUILDER.pop();

        BUILDER.comment("Flesh and Bone HUD and body-screen placement.").push("hud");
        // HUD and screen offsets are integers from -10000 to 10000. The inventory button offsets
        // are the exception, limited to -300..300.
        BODY_DAMAGE_HUD_ENABLED = BUILDER.define("body_damage_hud_enabled", true);
        BODY_DAMAGE_HUD_INJURED_ONLY = BUILDER.define("body_damage_hud_injured_only", false);
        BODY_DAMAGE_HUD_X_OFFSET = BUILDER.defineInRange("body_damage_hud_x_offset", 0, -10000, 10000);
        BODY_DAMAGE_HUD_Y_OFFSET = BUILDER.defineInRange("body_damage_hud_y_offset", 0, -10000, 10000);
        BODY_INVENTORY_BUTTON_X_OFFSET = BUILDER.defineInRange("body_inventory_button_x_offset", 0, -300, 300);
        BODY_INVENTORY_BUTTON_Y_OFFSET = BUILDER.defineInRange("body_inventory_button_y_offset", 0, -300, 300);
        FLESH_AND_BONE_SCREEN_X_OFFSET = BUILDER.defineInRange("flesh_and_bone_screen_x_offset", 0, -10000, 10000);
        FLESH_AND_BONE_SCREEN_Y_OFFSET = BUILDER.defineInRange("flesh_and_bone_screen_y_offset", 0, -10000, 10000);
        FLESH_AND_BONE_TITLE_X_OFFSET = BUILDER.defineInRange("flesh_and_bone_title_x_offset", 0, -10000, 10000);
        FLESH_AND_BONE_TITLE_Y_OFFSET = BUILDER.defineInRange("flesh_and_bone_title_y_offset", 0, -10000, 10000);
        // Text scales range from 0.25 to 4.0. The title defaults to 1.35, larger than the 1.10
        // used for part and info text.
        FLESH_AND_BONE_TITLE_SCALE = BUILDER.defineInRange("flesh_and_bone_title_scale", 1.35D, 0.25D, 4.0D);
        FLESH_AND_BONE_PART_TEXT_X_OFFSET = BUILDER.defineInRange("flesh_and_bone_part_text_x_offset", 0, -10000, 10000);
        FLESH_AND_BONE_PART_TEXT_Y_OFFSET = BUILDER.defineInRange("flesh_and_bone_part_text_y_offset", 0, -10000, 10000);
        FLESH_AND_BONE_PART_TEXT_SCALE = BUILDER.defineInRange("flesh_and_bone_part_text_scale", 1.10D, 0.25D, 4.0D);
        FLESH_AND_BONE_INFO_TEXT_X_OFFSET = BUILDER.defineInRange("flesh_and_bone_info_text_x_offset", 0, -10000, 10000);
        FLESH_AND_BONE_INFO_TEXT_Y_OFFSET = BUILDER.defineInRange("flesh_and_bone_info_text_y_offset", 0, -10000, 10000);
        FLESH_AND_BONE_INFO_TEXT_SCALE = BUILDER.defineInRange("flesh_and_bone_info_text_scale", 1.10D, 0.25D, 4.0D);
        BUILDER.pop();

        BUILDER.comment("Flesh and Bone physiological screen and camera feedback.").push("physiological_effects");
        // Six independent client feedback toggles, all defaulting to true.
        ENABLE_LOW_HEALTH_EFFECTS = BUILDER.define("enable_low_health_effects", true);
        ENABLE_LOW_HEALTH_DARKNESS = BUILDER.define("enable_low_health_darkness", true);
        ENABLE_LOW_HEALTH_VISION_SHADER = BUILDER.define("enable_low_health_vision_shader", true);
        ENABLE_HEARTBEAT_SOUND = BUILDER.define("enable_heartbeat_sound", true);
        ENABLE_HEARTBEAT_CAMERA_PULSE = BUILDER.define("enable_heartbeat_camera_pulse", true);
        ENABLE_PHYSIOLOGICAL_CAMERA_SWAY = BUILDER.define("enable_physiological_camera_sway", true);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Impact conversion only. Stamina and Endurance owns the pool, "
                                + "recovery and activity costs; Parry and Riposte owns whether a block "
                                + "succeeds."
                )
                .push("impact_standard");
        // In every pair the defaults sum to 1.0: 0.70 + 0.30 for a shield block, 0.60 + 0.40 for a
        // guard, and 0.30 + 0.70 for a direct hit. The two weights in a pair are separate 0..1
        // fractions, so their sum depends only on the values entered.
        SHIELD_BLOCK_WEIGHT_DEFENSE_DAMAGE = fraction("shield_block_weight_defense_damage", 0.70D);
        SHIELD_BLOCK_WEIGHT_BODY_DAMAGE = fraction("shield_block_weight_body_damage", 0.30D);
        GUARD_WEIGHT_DEFENSE_DAMAGE = fraction("guard_weight_defense_damage", 0.60D);
        GUARD_WEIGHT_BODY_DAMAGE = fraction("guard_weight_body_damage", 0.40D);
        HIT_WEIGHT_DEFENSE_DAMAGE = fraction("hit_weight_defense_damage", 0.30D);
        HIT_WEIGHT_BODY_DAMAGE = fraction("hit_weight_body_damage", 0.70D);
        // Stamina scales for a direct hit, a shield block and a guard default to 0.75, 0.60 and
        // 0.70, each a 0..1 fraction.
        DIRECT_HIT_STAMINA_SCALE = fraction("direct_hit_stamina_scale", 0.75D);
        SHIELD_BLOCK_STAMINA_SCALE = fraction("shield_block_stamina_scale", 0.60D);
        GUARD_STAMINA_SCALE = fraction("guard_stamina_scale", 0.70D);
        BUILDER.pop();

        BUILDER
                .comment(
                        "Structural condition, contact wear, and the optional effect of "
                                + "worn equipment on combat performance."
                )
                .push("durability");
        // Uses nonNegative(), so a zero base durability is accepted. Armor defaults to 25000, the
        // others to 10000.
        WEAPON_BASE_DURABILITY = nonNegative("weapon_base_durability", 10000.0D);
        TOOL_BASE_DURABILITY = nonNegative("tool_base_durability", 10000.0D);
        ARMOR_BASE_DURABILITY = nonNegative("armor_base_durability", 25000.0D);
        SHIELD_BASE_DURABILITY = nonNegative("shield_base_durability", 10000.0D);
        // Weapon contact wear rises with the material struck: 1.0 for none, 1.5 for soft, 2.5 for
        // mail, 3.5 for shield and 4.0 for hard. Those five material names match the response
        // keywords accepted in armor override entries.
        WEAPON_WEAR_SCALE = nonNegative("weapon_wear_scale", 1.0D);
        WEAPON_NONE_CONTACT_WEAR = nonNegative("weapon_none_contact_wear", 1.0D);
        WEAPON_SOFT_CONTACT_WEAR = nonNegative("weapon_soft_contact_wear", 1.5D);
        WEAPON_MAIL_CONTACT_WEAR = nonNegative("weapon_mail_contact_wear", 2.5D);
        WEAPON_HARD_CONTACT_WEAR = nonNegative("weapon_hard_contact_wear", 4.0D);
        WEAPON_SHIELD_CONTACT_WEAR = nonNegative("weapon_shield_contact_wear", 3.5D);
        // The armor wear scale defaults to 0.30, against 1.0 for both weapons and shields.
        ARMOR_WEAR_SCALE = nonNegative("armor_wear_scale", 0.30D);
        SHIELD_WEAR_SCALE = nonNegative("shield_wear_scale", 1.0D);
        ENABLE_CONDITION_EFFECTIVENESS = BUILDER
                .comment(
                        "When enabled, worn weapons lose Body Damage and Defense Damage, "
                                + "worn armor loses defense, and worn shields cost more stamina to "
                                + "use. Disable this to keep equipment at full combat effectiveness "
                                + "regardless of its remaining condition; wear and breakage still "
                                + "continue normally."
                )
                .define("enable_condition_effectiveness", true);
        // Synthetic durability and extra weapon wear default to on. Crossbow reload wear defaults
        // to off.
        ENABLE_SYNTHETIC_DURABILITY = BUILDER.define("enable_synthetic_durability", true);
        ENABLE_EXTRA_WEAPON_WEAR = BUILDER.define("enable_extra_weapon_wear", true);
        CROSSBOW_RELOAD_WEAR_ENABLED = BUILDER.define("crossbow_reload_wear_enabled", false);
        BUILDER.pop();

        BUILDER.push("vanilla_attack_effects");
        // The step is a 0..1 fraction defaulting to 0.20. The Weakness and Strength multipliers of
        // 0.80 and 1.20 sit equally below and above 1.0, each bounded from 0.01 to 10. The
        // exponent defaults to 0.50 and ranges from 0 to 2.
        ATTACK_EFFECT_LINEAR_STEP = fraction("attack_effect_linear_step", 0.20D);
        WEAKNESS_HIGH_LEVEL_MULTIPLIER = BUILDER.defineInRange("weakness_high_level_multiplier", 0.80D, 0.01D, 10.0D);
        STRENGTH_HIGH_LEVEL_MULTIPLIER = BUILDER.defineInRange("strength_high_level_multiplier", 1.20D, 0.01D, 10.0D);
        ATTACK_EFFECT_DEFENSE_DAMAGE_EXPONENT = BUILDER.defineInRange("attack_effect_defense_damage_exponent", 0.50D, 0.0D, 2.0D);
        BUILDER.pop();

        BUILDER.push("client_feedback");
        // Client camera and impact feedback toggles, all defaulting to true.
        ENABLE_ATTACK_CAMERA_SHAKE = BUILDER.define("attack_camera_shake", true);
        ENABLE_RECEIVED_HIT_CAMERA_SHAKE = BUILDER.define("received_hit_camera_shake", true);
        ENABLE_GUARD_CAMERA_SHAKE = BUILDER.define("guard_camera_shake", true);
        ENABLE_IMPACT_FOCUS_EFFECT = BUILDER.define("impact_focus_effect", true);
        BUILDER.pop();

        BUILDER.push("debug");
        // Both debug switches default to off. The slow-processing threshold of 5 ms is bounded
        // from 0.1 to 1000 ms, so it cannot be zero.
        DEBUG_COMBAT_LOG = BUILDER.define("combat_log", false);
        DEBUG_SLOW_ENTITY_PROCESSING = BUILDER.define("slow_entity_processing", false);
        SLOW_ENTITY_PROCESSING_THRESHOLD_MS = BUILDER.defineInRange(
                "slow_entity_processing_threshold_ms",
                5.0D,
                0.1D,
                1000.0D
        );
        BUILDER.pop();

        // build() runs after the final pop, so the spec is built from every section and value
        // defined above.
        SPEC = BUILDER.build();
    }

    /**
     * Private and empty, so no outside code can create an instance; only the static members are
     * used.
     */
    private ObviLinConfig() {
    }

    /**
     * Defines a double bounded to 0..1 under the current section, using the given key and default.
     * Any comment() called just before it is attached to this value.
     */
    private static ForgeConfigSpec.DoubleValue fraction(String name, double defaultValue) {
        return BUILDER.defineInRange(name, defaultValue, 0.0D, 1.0D);
    }

    /**
     * Zero is allowed; only negatives are out of range. Double.MAX_VALUE as the
     * upper bound means there is no practical cap, so a typo like 10000 instead of 1.0 is accepted
     * as valid.
     */
    private static ForgeConfigSpec.DoubleValue nonNegative(String name, double defaultValue) {
        return BUILDER.defineInRange(name, defaultValue, 0.0D, Double.MAX_VALUE);
    }

    /**
     * Seconds from 0 to 60 × 60 = 3600, one hour. It is used for the persistent harmful-effect
     * minimums and per-level additions.
     */
    private static ForgeConfigSpec.DoubleValue durationSeconds(
            String name,
            double defaultValue
    ) {
        return BUILDER.defineInRange(name, defaultValue, 0.0D, 60.0D * 60.0D);
    }

    /**
     * Toxin damage per second, bounded from 0 to 20. The six tier defaults of 0.10 to 0.60 sit far
     * below the cap.
     */
    private static ForgeConfigSpec.DoubleValue toxinRate(String name, double defaultValue) {
        return BUILDER.defineInRange(
                name,
                defaultValue,
                0.0D,
                20.0D
        );
    }

    /**
     * Same 0..1 range as fraction(), kept as its own helper for the toxin fractions.
     */
    private static ForgeConfigSpec.DoubleValue toxinFraction(
            String name,
            double defaultValue
    ) {
        return BUILDER.defineInRange(name, defaultValue, 0.0D, 1.0D);
    }

    /**
     * The comment is set inside the helper right before each define, so all six absorption values
     * get the same text. Bounds are 0 to 10 × 60 = 600 seconds.
     */
    private static ForgeConfigSpec.DoubleValue toxinAbsorption(
            String name,
            double defaultValue
    ) {
        return BUILDER
                .comment(
                        "Seconds required for this administered potency to reach its peak "
                                + "systemic concentration before route scaling."
                )
                .defineInRange(name, defaultValue, 0.0D, 10.0D * 60.0D);
    }

    /**
     * Forge calls this for config events on the mod bus. Because it listens to the ModConfigEvent
     * base type, both the initial load and later reloads reach it.
     */
    @SubscribeEvent
    public static void onLoad(ModConfigEvent event) {
        // Comparing references against this class's SPEC skips events for any other spec, so the
        // loaders run only when these values have just been loaded or reloaded.
        if (event.getConfig().getSpec() == SPEC) {
            // Weapon overrides are reloaded first and armor overrides second. Both run on every
            // matching event, so each reload picks up the values Forge has just applied.
            WeaponStatOverrideLoader.reloadConfigOverrides();
            ArmorStatOverrideLoader.reloadConfigOverrides();
            // Logged at debug level, and only after both reload calls have returned.
            ObviLinMod.LOGGER.debug("Iron and Blood common config loaded.");
        }
    }
}
