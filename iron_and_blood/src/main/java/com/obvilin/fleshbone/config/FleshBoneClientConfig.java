/*
 * Re-exposes client display options from ObviLinConfig under shorter names, each field holding the
 * very same spec or value object, so get() through either name returns one stored value. The
 * fields are toggles for the body damage HUD and the low-health, heartbeat, camera and humanoid
 * wound and armor effects, plus offsets and scales for the HUD, the flesh and bone screen and the
 * inventory button.
 */
package com.obvilin.fleshbone.config;

import com.obvilin.config.ObviLinConfig;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Client-side aliases for options declared in ObviLinConfig. Defaults and ranges are defined
 * there, so renaming a field here changes only the Java name, not the stored entry.
 */
public final class FleshBoneClientConfig {
    /**
     * Same object as ObviLinConfig.SPEC, so this class and FleshBoneServerConfig point at one
     * spec, not a separate client one.
     */
    public static final ForgeConfigSpec SPEC = ObviLinConfig.SPEC;

    /**
     * Alias names can differ from their sources, e.g. BODY_HUD reads BODY_DAMAGE_HUD_ENABLED, so
     * look up the right-hand name in ObviLinConfig when tracing a value.
     */
    public static final ForgeConfigSpec.BooleanValue BODY_HUD = ObviLinConfig.BODY_DAMAGE_HUD_ENABLED;
    public static final ForgeConfigSpec.BooleanValue LOW_HEALTH_EFFECTS = ObviLinConfig.ENABLE_LOW_HEALTH_EFFECTS;
    public static final ForgeConfigSpec.BooleanValue LOW_HEALTH_DARKNESS = ObviLinConfig.ENABLE_LOW_HEALTH_DARKNESS;
    public static final ForgeConfigSpec.BooleanValue LOW_HEALTH_VISION_SHADER = ObviLinConfig.ENABLE_LOW_HEALTH_VISION_SHADER;
    public static final ForgeConfigSpec.BooleanValue HEARTBEAT_SOUND = ObviLinConfig.ENABLE_HEARTBEAT_SOUND;
    public static final ForgeConfigSpec.BooleanValue HEARTBEAT_CAMERA_PULSE = ObviLinConfig.ENABLE_HEARTBEAT_CAMERA_PULSE;
    public static final ForgeConfigSpec.BooleanValue PHYSIOLOGICAL_CAMERA_SWAY = ObviLinConfig.ENABLE_PHYSIOLOGICAL_CAMERA_SWAY;
    public static final ForgeConfigSpec.BooleanValue HUMANOID_WOUND_OVERLAYS = ObviLinConfig.ENABLE_HUMANOID_WOUND_OVERLAYS;
    public static final ForgeConfigSpec.BooleanValue HUMANOID_ARMOR_BLOOD = ObviLinConfig.ENABLE_HUMANOID_ARMOR_BLOOD;
    /**
     * Integer offsets whose allowed ranges come from their definitions in ObviLinConfig; nothing
     * here checks them.
     */
    public static final ForgeConfigSpec.IntValue HUD_X_OFFSET = ObviLinConfig.BODY_DAMAGE_HUD_X_OFFSET;
    public static final ForgeConfigSpec.IntValue HUD_Y_OFFSET = ObviLinConfig.BODY_DAMAGE_HUD_Y_OFFSET;
    public static final ForgeConfigSpec.BooleanValue HUD_INJURED_ONLY = ObviLinConfig.BODY_DAMAGE_HUD_INJURED_ONLY;

    /**
     * Screen layout comes as X and Y offset pairs for each element, with a DoubleValue scale added
     * for the title, part text and info text.
     */
    public static final ForgeConfigSpec.IntValue SCREEN_X_OFFSET = ObviLinConfig.FLESH_AND_BONE_SCREEN_X_OFFSET;
    public static final ForgeConfigSpec.IntValue SCREEN_Y_OFFSET = ObviLinConfig.FLESH_AND_BONE_SCREEN_Y_OFFSET;
    public static final ForgeConfigSpec.IntValue TITLE_X_OFFSET = ObviLinConfig.FLESH_AND_BONE_TITLE_X_OFFSET;
    public static final ForgeConfigSpec.IntValue TITLE_Y_OFFSET = ObviLinConfig.FLESH_AND_BONE_TITLE_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue TITLE_SCALE = ObviLinConfig.FLESH_AND_BONE_TITLE_SCALE;
    public static final ForgeConfigSpec.IntValue PART_TEXT_X_OFFSET = ObviLinConfig.FLESH_AND_BONE_PART_TEXT_X_OFFSET;
    public static final ForgeConfigSpec.IntValue PART_TEXT_Y_OFFSET = ObviLinConfig.FLESH_AND_BONE_PART_TEXT_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue PART_TEXT_SCALE = ObviLinConfig.FLESH_AND_BONE_PART_TEXT_SCALE;
    public static final ForgeConfigSpec.IntValue INFO_TEXT_X_OFFSET = ObviLinConfig.FLESH_AND_BONE_INFO_TEXT_X_OFFSET;
    public static final ForgeConfigSpec.IntValue INFO_TEXT_Y_OFFSET = ObviLinConfig.FLESH_AND_BONE_INFO_TEXT_Y_OFFSET;
    public static final ForgeConfigSpec.DoubleValue INFO_TEXT_SCALE = ObviLinConfig.FLESH_AND_BONE_INFO_TEXT_SCALE;
    /**
     * The inventory button has offsets only and no scale value.
     */
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_X_OFFSET = ObviLinConfig.BODY_INVENTORY_BUTTON_X_OFFSET;
    public static final ForgeConfigSpec.IntValue INVENTORY_BUTTON_Y_OFFSET = ObviLinConfig.BODY_INVENTORY_BUTTON_Y_OFFSET;

    /**
     * Only static aliases live here, so the class is never instantiated.
     */
    private FleshBoneClientConfig() {
    }
}
