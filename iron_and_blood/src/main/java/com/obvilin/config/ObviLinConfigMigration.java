/*
 * Moves Iron and Blood settings from older key paths to their current ones, and fills still-empty
 * keys from the Flesh and Bone common and client files, all inside one iron_and_blood-common.toml
 * config. The public entry point takes the Forge config directory and passes it to the
 * package-private overload. That overload opens the core file once, renames its own keys, saves,
 * and then hands the same open config to two helpers that each read one source file and copy
 * values across. A copy only fills a target path that is still empty, so the first value to reach
 * a path keeps it: values already present, then renamed core keys, then Flesh and Bone common,
 * then client values. Runtime failures are logged, not rethrown.
 */
package com.obvilin.config;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.mojang.logging.LogUtils;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraftforge.fml.loading.FMLPaths;

import org.slf4j.Logger;

/**
 * Carries settings stored under older key paths into their current paths in
 * iron_and_blood-common.toml. It also copies values from the flesh_and_bone common and client
 * files.
 */
public final class ObviLinConfigMigration {
    /**
     * One logger serves all three passes. Info lines report how many values were copied, and warn
     * lines carry the caught exception.
     */
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Pairs are {old path, new path} within iron_and_blood-common.toml. Several old paths can lead
     * to one new path, and the first one present wins because a new path is only filled while
     * empty. One pass is enough only while no new path is also an old path in another entry.
     */
    private static final String[][] MAPPINGS = {
        {"damage.no_damage_threshold_min", "damage_conversion.no_damage_threshold_min"},
        {"damage.no_damage_threshold_max", "damage_conversion.no_damage_threshold_max"},
        {"damage.no_damage_threshold_exponent", "damage_conversion.no_damage_threshold_exponent"},
        {"damage.defense_floor_default", "damage_conversion.defense_floor_default"},
        {"damage.conversion_at_ratio_050", "damage_conversion.conversion_at_ratio_050"},
        {"damage.conversion_at_ratio_080", "damage_conversion.conversion_at_ratio_080"},
        {"damage.conversion_at_ratio_100", "damage_conversion.conversion_at_ratio_100"},
        {"damage.conversion_full_ratio", "damage_conversion.conversion_full_ratio"},
        {"damage.auto_convert_intrinsic_mob_armor", "damage_conversion.auto_convert_intrinsic_mob_armor"},
        {"damage.natural_armor_attribute_threshold", "damage_conversion.natural_armor_attribute_threshold"},
        {"body_damage.enable_creature_health_curve", "creature_standard.enable_creature_health_curve"},
        {"body_damage.creature_health_curve_threshold", "creature_standard.creature_health_curve_threshold"},
        {"body_damage.creature_health_curve_exponent", "creature_standard.creature_health_curve_exponent"},
        {"damage.enable_mob_natural_damage_curve", "creature_standard.enable_mob_natural_damage_curve"},
        {"damage.unarmed_localized_damage", "creature_standard.unarmed_localized_damage"},
        {"damage.mob_natural_reference_raw_damage", "creature_standard.mob_natural_reference_raw_damage"},
        {"damage.mob_natural_reference_localized_damage", "creature_standard.mob_natural_reference_localized_damage"},
        {"damage.mob_natural_damage_balance_multiplier", "creature_standard.mob_natural_damage_balance_multiplier"},
        {"damage.mob_natural_damage_curve_exponent", "creature_standard.mob_natural_damage_curve_exponent"},
        {"damage.mob_natural_localized_damage_cap", "creature_standard.mob_natural_localized_damage_cap"},
        {"combat.enable_lethality_penetration", "combat.enable_body_damage_defense_damage"},
        {"status.wounded_threshold_1", "combat_status_effects.wounded_hit_ratio_1"},
        {"status.wounded_threshold_2", "combat_status_effects.wounded_hit_ratio_2"},
        {"status.wounded_threshold_3", "combat_status_effects.wounded_hit_ratio_3"},
        {"status.bleeding_threshold_1", "bleeding.bleeding_hit_ratio_1"},
        {"status.bleeding_threshold_2", "bleeding.bleeding_hit_ratio_2"},
        {"status.bleeding_threshold_3", "bleeding.bleeding_hit_ratio_3"},
        {"status.bleeding_requires_sharp", "bleeding.bleeding_requires_sharp"},
        {"status.bleeding_duration_seconds", "bleeding.bleeding_duration_seconds"},
        {"status.bleeding_damage_per_second_1", "bleeding.bleeding_damage_per_second_1"},
        {"status.bleeding_damage_per_second_2", "bleeding.bleeding_damage_per_second_2"},
        {"status.bleeding_damage_per_second_3", "bleeding.bleeding_damage_per_second_3"},
        {"status.severe_bleeding_requires_treatment", "bleeding.severe_bleeding_requires_treatment"},
        {"recovery.bleeding_blocks_regen", "bleeding.blocks_natural_regeneration"},
        {"hemostasis.enable_manual_hemostasis", "hemostasis.enabled"},
        {"hemostasis.bleeding_1_channel_seconds", "hemostasis.bleeding_1_channel_seconds"},
        {"hemostasis.bleeding_2_channel_seconds", "hemostasis.bleeding_2_channel_seconds"},
        {"hemostasis.bleeding_3_channel_seconds", "hemostasis.bleeding_3_channel_seconds"},
        {"hemostasis.bleeding_1_stamina_cost_ratio", "hemostasis.bleeding_1_stamina_cost_ratio"},
        {"hemostasis.bleeding_2_stamina_cost_ratio", "hemostasis.bleeding_2_stamina_cost_ratio"},
        {"hemostasis.bleeding_3_stamina_cost_ratio", "hemostasis.bleeding_3_stamina_cost_ratio"},
        {"hemostasis.bleeding_3_start_stamina_requirement_ratio", "hemostasis.bleeding_3_start_stamina_requirement_ratio"},
        {"hemostasis.movement_multiplier", "hemostasis.movement_multiplier"},
        {"combat_status_effects.bleeding_hit_ratio_1", "bleeding.bleeding_hit_ratio_1"},
        {"combat_status_effects.bleeding_hit_ratio_2", "bleeding.bleeding_hit_ratio_2"},
        {"combat_status_effects.bleeding_hit_ratio_3", "bleeding.bleeding_hit_ratio_3"},
        {"combat_status_effects.bleeding_requires_sharp", "bleeding.bleeding_requires_sharp"},
        {"combat_status_effects.bleeding_duration_seconds", "bleeding.bleeding_duration_seconds"},
        {"combat_status_effects.bleeding_damage_per_second_1", "bleeding.bleeding_damage_per_second_1"},
        {"combat_status_effects.bleeding_damage_per_second_2", "bleeding.bleeding_damage_per_second_2"},
        {"combat_status_effects.bleeding_damage_per_second_3", "bleeding.bleeding_damage_per_second_3"},
        {"world_effects.enable_blood_spray_particles", "blood_visuals.particles"},
        {"world_effects.enable_ground_blood_pools", "blood_visuals.ground_pools"},
        {"screen_effects.enable_blood_screen_splashes", "blood_visuals.screen_splashes"},
        {"screen_effects.enable_bleeding_camera_tingle", "blood_visuals.camera_tingle"},
        {"stamina.shield_block_weight_penetration", "impact_standard.shield_block_weight_defense_damage"},
        {"stamina.shield_block_weight_lethality", "impact_standard.shield_block_weight_body_damage"},
        {"stamina.guard_weight_penetration", "impact_standard.guard_weight_defense_damage"},
        {"stamina.guard_weight_lethality", "impact_standard.guard_weight_body_damage"},
        {"stamina.hit_weight_penetration", "impact_standard.hit_weight_defense_damage"},
        {"stamina.hit_weight_lethality", "impact_standard.hit_weight_body_damage"},
        {"impact_standard.shield_block_weight_penetration", "impact_standard.shield_block_weight_defense_damage"},
        {"impact_standard.shield_block_weight_lethality", "impact_standard.shield_block_weight_body_damage"},
        {"impact_standard.guard_weight_penetration", "impact_standard.guard_weight_defense_damage"},
        {"impact_standard.guard_weight_lethality", "impact_standard.guard_weight_body_damage"},
        {"impact_standard.hit_weight_penetration", "impact_standard.hit_weight_defense_damage"},
        {"impact_standard.hit_weight_lethality", "impact_standard.hit_weight_body_damage"},
        {"stamina.direct_hit_stamina_scale", "impact_standard.direct_hit_stamina_scale"},
        {"stamina.shield_block_stamina_scale", "impact_standard.shield_block_stamina_scale"},
    {"stamina.guard_stamina_scale", "impact_standard.guard_stamina_scale"},
    {"status.attack_effect_linear_step", "vanilla_attack_effects.attack_effect_linear_step"},
    {"status.weakness_high_level_multiplier", "vanilla_attack_effects.weakness_high_level_multiplier"},
    {"status.strength_high_level_multiplier", "vanilla_attack_effects.strength_high_level_multiplier"},
    {"status.attack_effect_penetration_exponent", "vanilla_attack_effects.attack_effect_defense_damage_exponent"},
    {"vanilla_attack_effects.attack_effect_penetration_exponent", "vanilla_attack_effects.attack_effect_defense_damage_exponent"},
    {"screen_effects.enable_attack_camera_shake", "client_feedback.attack_camera_shake"},
    {"screen_effects.enable_received_hit_camera_shake", "client_feedback.received_hit_camera_shake"},
    {"screen_effects.enable_guard_camera_shake", "client_feedback.guard_camera_shake"},
    {"screen_effects.enable_impact_focus_effect", "client_feedback.impact_focus_effect"},
        {"debug.debug_slow_entity_processing", "debug.slow_entity_processing"}
    };
    /**
     * Pairs are {path in flesh_and_bone-common.toml, path in iron_and_blood-common.toml}.
     * Same-name entries still copy because they cross files.
     */
    private static final String[][] FLESH_AND_BONE_MAPPINGS = {
        {"body_health.head_ratio", "body_damage.head_health_ratio"},
        {"body_health.imprecise_natural_head_damage_cap", "body_damage.imprecise_natural_head_damage_cap"},
        {"body_health.torso_ratio", "body_damage.torso_health_ratio"},
        {"body_health.arm_ratio", "body_damage.arm_health_ratio"},
        {"body_health.leg_ratio", "body_damage.leg_health_ratio"},
        {"body_health.humanoid_mobs", "body_damage.enable_humanoid_body_damage"},
        {"body_health.non_humanoid_mobs", "body_damage.enable_non_humanoid_body_damage"},
        {"body_health.vital_destruction_is_fatal", "body_damage.vital_part_destruction_is_fatal"},
        {"body_health.disabled_injury_percent", "body_damage.disabled_injury_percent"},
        {"integration.warn_lso_localized_body_damage", "body_damage.warn_lso_localized_body_damage"},
        {"recovery.localized_health_per_minute", "recovery.localized_health_per_minute"},
        {"recovery.natural_regen_enabled", "recovery.natural_regen_enabled"},
        {"recovery.natural_regen_slowed", "recovery.natural_regen_slowed"},
        {"recovery.external_healing_multiplier", "recovery.external_healing_multiplier"},
        {"recovery.realistic_natural_recovery_enabled", "recovery.realistic_natural_recovery_enabled"},
        {"recovery.food_direct_healing", "recovery.food_direct_healing"},
        {"bleeding.severe_bleeding_requires_treatment", "bleeding.severe_bleeding_requires_treatment"},
        {"recovery.bleeding_blocks_regen", "bleeding.blocks_natural_regeneration"},
        {"hemostasis.enabled", "hemostasis.enabled"},
        {"hemostasis.bleeding_1_channel_seconds", "hemostasis.bleeding_1_channel_seconds"},
        {"hemostasis.bleeding_2_channel_seconds", "hemostasis.bleeding_2_channel_seconds"},
        {"hemostasis.bleeding_3_channel_seconds", "hemostasis.bleeding_3_channel_seconds"},
        {"hemostasis.bleeding_1_stamina_cost_ratio", "hemostasis.bleeding_1_stamina_cost_ratio"},
        {"hemostasis.bleeding_2_stamina_cost_ratio", "hemostasis.bleeding_2_stamina_cost_ratio"},
        {"hemostasis.bleeding_3_stamina_cost_ratio", "hemostasis.bleeding_3_stamina_cost_ratio"},
        {"hemostasis.bleeding_3_start_stamina_requirement_ratio", "hemostasis.bleeding_3_start_stamina_requirement_ratio"},
        {"hemostasis.movement_multiplier", "hemostasis.movement_multiplier"},
        {"integration.use_endurance_and_stamina_costs", "medical_items.use_endurance_and_stamina_costs"},
        {"integration.bandage_stamina_cost", "medical_items.bandage_stamina_cost"},
        {"integration.tourniquet_stamina_cost", "medical_items.tourniquet_stamina_cost"},
        {"integration.healer_kit_stabilization_stamina_cost", "medical_items.healer_kit_stabilization_stamina_cost"}
    };
    /**
     * These client-file values are written into the same iron_and_blood-common.toml target as the
     * common ones.
     */
    private static final String[][] FLESH_AND_BONE_CLIENT_MAPPINGS = {
        {"hud.body_hud", "hud.body_damage_hud_enabled"},
        {"hud.injured_only", "hud.body_damage_hud_injured_only"},
        {"hud.x_offset", "hud.body_damage_hud_x_offset"},
        {"hud.y_offset", "hud.body_damage_hud_y_offset"},
    {"body_screen.inventory_button_x_offset", "hud.body_inventory_button_x_offset"},
    {"body_screen.inventory_button_y_offset", "hud.body_inventory_button_y_offset"},
    {"body_screen.x_offset", "hud.flesh_and_bone_screen_x_offset"},
        {"body_screen.y_offset", "hud.flesh_and_bone_screen_y_offset"},
        {"body_screen.title_x_offset", "hud.flesh_and_bone_title_x_offset"},
        {"body_screen.title_y_offset", "hud.flesh_and_bone_title_y_offset"},
        {"body_screen.title_scale", "hud.flesh_and_bone_title_scale"},
        {"body_screen.part_text_x_offset", "hud.flesh_and_bone_part_text_x_offset"},
        {"body_screen.part_text_y_offset", "hud.flesh_and_bone_part_text_y_offset"},
        {"body_screen.part_text_scale", "hud.flesh_and_bone_part_text_scale"},
        {"body_screen.info_text_x_offset", "hud.flesh_and_bone_info_text_x_offset"},
        {"body_screen.info_text_y_offset", "hud.flesh_and_bone_info_text_y_offset"},
        {"body_screen.info_text_scale", "hud.flesh_and_bone_info_text_scale"},
        {"effects.low_health_effects", "physiological_effects.enable_low_health_effects"},
        {"effects.low_health_darkness", "physiological_effects.enable_low_health_darkness"},
        {"effects.low_health_vision_shader", "physiological_effects.enable_low_health_vision_shader"},
        {"effects.heartbeat_sound", "physiological_effects.enable_heartbeat_sound"},
        {"effects.heartbeat_camera_pulse", "physiological_effects.enable_heartbeat_camera_pulse"},
        {"effects.physiological_camera_sway", "physiological_effects.enable_physiological_camera_sway"}
    };

    /**
     * The private constructor stops instantiation from outside; every field and method is static.
     */
    private ObviLinConfigMigration() {
    }

    /**
     * Uses the Forge config directory.
     */
    public static void migrate() {
        // Delegates with the directory Forge reports at call time. The overload below accepts any
        // directory, so the file logic does not depend on Forge.
        migrate(FMLPaths.CONFIGDIR.get());
    }

    /**
     * Package-private, so code in com.obvilin.config can run the migration against another
     * directory. The file names are fixed and resolved against that directory.
     */
    static void migrate(Path directory) {
        // The core file is both where the renames happen and the target of every copy from the
        // other two files.
        Path path = directory.resolve("iron_and_blood-common.toml");
        // Both Flesh and Bone paths are only read. They go to the helpers below, and neither file
        // is ever saved.
        Path fleshBonePath = directory.resolve("flesh_and_bone-common.toml");
        Path fleshBoneClientPath = directory.resolve("flesh_and_bone-client.toml");
        // Nothing runs unless at least one of the three files exists. The core file is still
        // opened when only the Flesh and Bone files exist, so their values have a target.
        if (!Files.isRegularFile(path) && !Files.isRegularFile(fleshBonePath) && !Files.isRegularFile(fleshBoneClientPath)) {
            return;
        }
        // sync() makes each save() write to disk before returning.
        try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
            // load() reads the file into memory. Every get, set and remove below works on that
            // in-memory copy until save() writes it back.
            config.load();
            // moved counts values written to a new path and feeds the log line. cleaned records
            // that at least one old key was removed.
            int moved = 0;
            boolean cleaned = false;
            // Entries run in array order, so order decides which old path fills a shared new path.
            // If the file holds status.bleeding_threshold_1 = 0.2 and
            // combat_status_effects.bleeding_hit_ratio_1 = 0.3, the earlier entry writes 0.2 to
            // bleeding.bleeding_hit_ratio_1. The later entry finds that path filled and copies
            // nothing, but it still removes its own old key, so 0.3 is dropped.
            for (String[] mapping : MAPPINGS) {
                // The dotted string is split into nested table names. A missing key or table gives
                // null, so old paths that are absent are skipped.
                Object value = config.get(mapping[0]);
                if (value != null) {
                    // An existing value under the new path is never overwritten.
                    if (config.get(mapping[1]) == null) {
                        // set creates any missing parent tables along the dotted path, such as
                        // damage_conversion for the first entry.
                        config.set(mapping[1], value);
                        moved++;
                    }
                    // When the names differ, the old key is removed even if its value was not
                    // copied. Same-name entries leave the file untouched.
                    if (!mapping[0].equals(mapping[1])) {
                        // Once the old key is gone, a later startup finds nothing at that path and
                        // this entry does nothing. Repeated runs therefore stop changing the file
                        // after the first one.
                        config.remove(mapping[0]);
                        cleaned = true;
                    }
                }
            }
            // The file is written only when something moved or was removed. "cleaned" covers
            // removal-only runs.
            if (moved > 0 || cleaned) {
                // Saving before the helpers run puts the renames on disk even if a helper later
                // fails before its own save.
                config.save();
            }
            // The log counts copies only, so a run that just removed stale keys saves without an
            // info line.
            if (moved > 0) {
                LOGGER.info("Preserved {} legacy Iron and Blood core settings", moved);
            }
            // This runs after the core renames, so values already renamed within the core file win
            // over the Flesh and Bone files.
            migrateFleshAndBone(fleshBonePath, config);
            // The helpers write disjoint sections. The common pass targets body_damage, recovery,
            // bleeding, hemostasis and medical_items, and the client pass targets hud and
            // physiological_effects, so their order does not change which values land. Each helper
            // catches its own failures, so a broken common file does not stop the client copy.
            migrateFleshAndBoneClient(fleshBoneClientPath, config);
        } catch (RuntimeException exception) {
            // This catch also covers failures while loading or saving the core file. In that case
            // neither helper runs, because both calls sit inside this try, and try-with-resources
            // still closes the core config.
            LOGGER.warn("Could not preserve legacy Iron and Blood core settings", exception);
        }
    }

    /**
     * The source is only read, never saved or cleaned. Values already in the target win.
     */
    private static void migrateFleshAndBone(Path sourcePath, CommentedFileConfig target) {
        // A missing source file ends the method before anything is opened, and the target stays as
        // the core pass left it.
        if (!Files.isRegularFile(sourcePath)) {
            return;
        }
        // Source and target are separate config objects. The caller opened the target, owns it and
        // closes it, and this method never closes it.
        try (CommentedFileConfig source = CommentedFileConfig.builder(sourcePath).sync().build()) {
            // The source is parsed in full before any lookup. A parse failure throws a runtime
            // exception that the catch below logs.
            source.load();
            int moved = 0;
            // bleeding.severe_bleeding_requires_treatment may already hold a value the core pass
            // renamed from status.severe_bleeding_requires_treatment, and then the Flesh and Bone
            // value is skipped. If the core file had neither key, a source value of true is
            // written and moved becomes 1.
            for (String[] mapping : FLESH_AND_BONE_MAPPINGS) {
                Object value = source.get(mapping[0]);
                // A missing source key is skipped and a filled target is never overwritten.
                // Rerunning after a successful copy therefore moves zero values and does not save.
                if (value != null && target.get(mapping[1]) == null) {
                    target.set(mapping[1], value);
                    moved++;
                }
            }
            if (moved > 0) {
                // save() writes the whole core config, so every value set in memory so far reaches
                // disk with these, not just the ones copied here.
                target.save();
            }
            if (moved > 0) {
                LOGGER.info("Preserved {} split Flesh and Bone common settings inside Iron and Blood", moved);
            }
        } catch (RuntimeException exception) {
            // The failure is logged here and does not reach migrate, so the client pass still
            // runs. Values set on the target before the failure stay in memory and are written
            // only if the client pass saves.
            LOGGER.warn("Could not preserve split Flesh and Bone common settings", exception);
        }
    }

    /**
     * Failures are logged here and do not reach the caller. The source file is left unchanged.
     */
    private static void migrateFleshAndBoneClient(Path sourcePath, CommentedFileConfig target) {
        // A missing client file ends the method with the target unchanged.
        if (!Files.isRegularFile(sourcePath)) {
            return;
        }
        try (CommentedFileConfig source = CommentedFileConfig.builder(sourcePath).sync().build()) {
            // Like the common source, the client file is loaded once and only read.
            source.load();
            int moved = 0;
            // For example, hud.x_offset = 12 in the client file becomes
            // hud.body_damage_hud_x_offset = 12 in the core file. If that key already holds a
            // value, the copy is skipped and not counted.
            for (String[] mapping : FLESH_AND_BONE_CLIENT_MAPPINGS) {
                Object value = source.get(mapping[0]);
                if (value != null && target.get(mapping[1]) == null) {
                    target.set(mapping[1], value);
                    moved++;
                }
            }
            if (moved > 0) {
                // This save also writes any values still unsaved in memory, including ones the
                // common pass set before it failed.
                target.save();
                LOGGER.info("Preserved {} split Flesh and Bone client settings inside Iron and Blood", moved);
            }
        } catch (RuntimeException exception) {
            LOGGER.warn("Could not preserve split Flesh and Bone client settings", exception);
        }
    }
}
