/*
 * Classifies a DamageSource into a damage profile, an armor-bypass ratio and a magnitude policy,
 * returned together as a Standard. resolve walks a fixed precedence: exclusions, iron_and_blood
 * profile tags, the exact id table, an explosion tag, goety ids, MagicArmorBypassRules, platform
 * magic tags, keyword matching on the id path, and finally tag, namespace and contact fallbacks.
 * Each matched profile goes through standard, which picks a bypass ratio by profile family and
 * lets a positive MagicArmorBypassRules ratio replace it. The tables are immutable statics built
 * at class load, and the class keeps no mutable state, so its static methods need no call order.
 */
package com.obvilin.compat;

import com.obvilin.combat.ExternalDamageCurve;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * One structural ingress for every external and vanilla damage-type label.
 *
 * <p>The explicit tables map known damage types to a profile. Every labelled
 * source also receives its armor-bypass allocation here.</p>
 */
public final class DamageStandardResolver {
    /**
     * Shared result for sources this resolver leaves alone: a null profile makes handled() false,
     * the bypass ratio is zero and the policy is CURVE_NORMALIZED. resolve returns this same
     * instance for a null source, for excluded types and for anything no rule matches.
     */
    private static final Standard UNHANDLED = new Standard(
            null, 0D, ExternalDamageCurve.MagnitudePolicy.CURVE_NORMALIZED);

    /**
     * Result of resolve. The profile helpers compare the profile by identity with single enum
     * constants, so on UNHANDLED they all return false.
     */
    public record Standard(ExternalDamageCurve.Profile profile,
                           double armorBypassRatio,
                           ExternalDamageCurve.MagnitudePolicy magnitudePolicy) {
        public boolean handled() {
            return profile != null;
        }

        public boolean physicalHazard() {
            return profile == ExternalDamageCurve.Profile.PHYSICAL_HAZARD;
        }

        public boolean explosion() {
            return profile == ExternalDamageCurve.Profile.EXPLOSIVE;
        }

        /**
         * True only for PRESERVE_SOURCE; the policy comes from magnitudePolicy, which looks at the
         * source's entity rather than the profile, so two sources with the same profile can differ
         * here.
         */
        public boolean preservesSourceMagnitude() {
            return magnitudePolicy == ExternalDamageCurve.MagnitudePolicy.PRESERVE_SOURCE;
        }

        /**
         * Checks handled() first because profile is null on UNHANDLED, and calling
         * systemicBodyDamage on a null profile would throw a NullPointerException.
         */
        public boolean systemicBodyDamage() {
            return handled() && profile.systemicBodyDamage();
        }
    }

    /**
     * Only ORDINARY_MELEE changes an outcome: in resolve it keeps an otherwise unmatched
     * non-minecraft type unhandled.
     */
    private enum EntityRelation { ORDINARY_MELEE, OTHER }

    /**
     * Three platform magic tags, read only by isMagicTagged; membership in any one of them counts
     * as magic.
     */
    private static final TagKey<DamageType> FORGE_MAGIC =
            tag("forge:is_magic");
    private static final TagKey<DamageType> NEOFORGE_MAGIC =
            tag("neoforge:is_magic");
    private static final TagKey<DamageType> EPIC_FIGHT_MAGIC =
            tag("epicfight:is_magic");

    /**
     * Pairs an iron_and_blood damage-type tag with the profile that membership assigns.
     */
    private record TagProfile(TagKey<DamageType> tag,
                              ExternalDamageCurve.Profile profile) {}

    /**
     * resolve scans this list in order and the first tag the source carries wins, so a type in
     * both physical_hazard and arcane_damage resolves to PHYSICAL_HAZARD. The scan runs before
     * EXACT, so tagging a type under these iron_and_blood tags overrides its exact entry.
     */
    private static final List<TagProfile> PUBLIC_PROFILE_TAGS = List.of(
            // More specific semantic classes are checked before broad tags such
            // as is_magic so they cannot be absorbed into the common arcane lane.
            tagged("physical_hazard", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            tagged("arcane_damage", ExternalDamageCurve.Profile.ARCANE),
            tagged("force_damage", ExternalDamageCurve.Profile.FORCE),
            tagged("electric_damage", ExternalDamageCurve.Profile.ELECTRIC),
            tagged("fire_tick_damage", ExternalDamageCurve.Profile.FIRE_TICK),
            tagged("thermal_contact_damage",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            tagged("hot_surface_damage", ExternalDamageCurve.Profile.HOT_SURFACE),
            tagged("molten_contact_damage",
                    ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            tagged("heat_stress_damage", ExternalDamageCurve.Profile.HEAT_STRESS),
            tagged("cold_stress_damage", ExternalDamageCurve.Profile.COLD_STRESS),
            tagged("toxin_damage", ExternalDamageCurve.Profile.TOXIN),
            tagged("necrotic_damage", ExternalDamageCurve.Profile.NECROTIC),
            tagged("corrosive_damage", ExternalDamageCurve.Profile.CORROSIVE),
            tagged("hypoxic_damage", ExternalDamageCurve.Profile.HYPOXIC),
            tagged("dehydration_damage", ExternalDamageCurve.Profile.DEHYDRATION),
            tagged("radiation_damage", ExternalDamageCurve.Profile.RADIATION),
            tagged("true_damage", ExternalDamageCurve.Profile.TRUE_DAMAGE));

    /**
     * Exact namespace:path ids, matched against the full id string only after no profile tag
     * matched. Map.ofEntries rejects duplicate keys with an IllegalArgumentException during class
     * initialization, so each id may appear once. A listed id skips every keyword rule below; for
     * example irons_spellbooks:blood_magic resolves to ARCANE even though semanticMagicProfile
     * would send a path containing blood to NECROTIC.
     */
    private static final Map<String, ExternalDamageCurve.Profile> EXACT = Map.ofEntries(
            entry("cold_sweat:cold", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("cold_sweat:cold_scaling", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("cold_sweat:hot", ExternalDamageCurve.Profile.HEAT_STRESS),
            entry("cold_sweat:hot_scaling", ExternalDamageCurve.Profile.HEAT_STRESS),
            entry("minecraft:magic", ExternalDamageCurve.Profile.TOXIN),
            entry("minecraft:indirect_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("minecraft:wither", ExternalDamageCurve.Profile.NECROTIC),
            entry("minecraft:dragon_breath", ExternalDamageCurve.Profile.CORROSIVE),
            entry("minecraft:in_fire", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("minecraft:on_fire", ExternalDamageCurve.Profile.FIRE_TICK),
            entry("minecraft:lava", ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            entry("minecraft:hot_floor", ExternalDamageCurve.Profile.HOT_SURFACE),
            entry("minecraft:lightning_bolt", ExternalDamageCurve.Profile.ELECTRIC),
            entry("minecraft:drown", ExternalDamageCurve.Profile.HYPOXIC),
            entry("minecraft:in_wall", ExternalDamageCurve.Profile.HYPOXIC),
            entry("minecraft:starve", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("minecraft:freeze", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("minecraft:dry_out", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("minecraft:sonic_boom", ExternalDamageCurve.Profile.FORCE),
            entry("minecraft:fly_into_wall",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:falling_block",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:falling_anvil",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:falling_stalactite",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:stalagmite",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:cactus", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:sweet_berry_bush",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:cramming", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:thorns", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("irons_spellbooks:fire_field",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("irons_spellbooks:dragon_breath_pool",
                    ExternalDamageCurve.Profile.CORROSIVE),
            entry("irons_spellbooks:poison_cloud",
                    ExternalDamageCurve.Profile.TOXIN),
            entry("irons_spellbooks:blood_cauldron",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("traveloptics:blizzard_damage",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("traveloptics:nullflare_fire",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("traveloptics:nullflare_ice",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("traveloptics:lingering_strain",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("attributeslib:bleeding", ExternalDamageCurve.Profile.NECROTIC),
            entry("attributeslib:cold_damage",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("attributeslib:fire_damage",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("attributeslib:detonation",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("skilltree:poison", ExternalDamageCurve.Profile.TOXIN),
            entry("thirst:dehydrate", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("alexscaves:acid", ExternalDamageCurve.Profile.CORROSIVE),
            entry("alexscaves:dark_arrow",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:desolate_dagger",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:radiation", ExternalDamageCurve.Profile.RADIATION),
            entry("alexscaves:forsaken_sonic_boom",
                    ExternalDamageCurve.Profile.FORCE),
            entry("alexscaves:gumball",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:intentional_game_design",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("alexscaves:nuke", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("alexscaves:tremorzilla_beam",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("alexscaves:raygun", ExternalDamageCurve.Profile.ARCANE),
            entry("alexscaves:spirit_dinosaur",
                    ExternalDamageCurve.Profile.FORCE),
            entry("alexsmobs:farseer", ExternalDamageCurve.Profile.ARCANE),
            entry("alexsmobs:freddy",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("amendments:boiling",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("apotheosis:corrupted",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("apotheosis:psychic", ExternalDamageCurve.Profile.ARCANE),
            entry("aquamirae:crystallization",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("bookshelf:fake_player",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:abyssal_burn",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("cataclysm:deathlaser", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:emp", ExternalDamageCurve.Profile.ELECTRIC),
            entry("cataclysm:flame_strike",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("cataclysm:laser", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:lightning",
                    ExternalDamageCurve.Profile.ELECTRIC),
            entry("cataclysm:maledictio",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:maledictio_anima",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("cataclysm:maledictio_magicae",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:maledictio_sagitta",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:storm_bringer",
                    ExternalDamageCurve.Profile.ELECTRIC),
            entry("cofh_core:knife",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:fan_fire",
                    ExternalDamageCurve.Profile.FIRE_TICK),
            entry("create:fan_lava",
                    ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            entry("createbigcannons:molten_metal",
                    ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            entry("dynamic_caveman:blazed",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("dynamic_caveman:ended",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("dynamic_caveman:netherracked",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("epicfight:wither_beam",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("epicfight:shockwave",
                    ExternalDamageCurve.Profile.FORCE),
            entry("farmersdelight:stove_burn",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("forbidden_arcanus:extract_soul",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("irons_spellbooks:blood_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:eldritch_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:ender_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:evocation_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:fire_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:heartstop",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("irons_spellbooks:holy_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:ice_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:lightning_magic",
                    ExternalDamageCurve.Profile.ELECTRIC),
            entry("irons_spellbooks:nature_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("nightfall_invade:blood_slash",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("regions_unexplored:dorcel",
                    ExternalDamageCurve.Profile.GENERIC_SPECIAL),
            entry("regions_unexplored:dusk_trap",
                    ExternalDamageCurve.Profile.GENERIC_SPECIAL),
            entry("spawn:dry_up", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("spawn:sea_urchin",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("spawn:volcano_impact",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:xp_extracting",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("vc_gliders:zap_experiment",
                    ExternalDamageCurve.Profile.ELECTRIC),
            entry("twilightforest:acid_rain",
                    ExternalDamageCurve.Profile.CORROSIVE),
            entry("twilightforest:chilling_breath",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("twilightforest:falling_ice",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:fire_jet",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:fiery",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:frozen",
                    ExternalDamageCurve.Profile.COLD_STRESS),
            entry("twilightforest:ghast_tear",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:haunt",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("twilightforest:hydra_fire",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:hydra_mortar",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:leaf_brain",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:lich_bolt",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:lich_bomb",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:lifedrain",
                    ExternalDamageCurve.Profile.NECROTIC),
            entry("twilightforest:lost_words",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:moonworm",
                    ExternalDamageCurve.Profile.FORCE),
            entry("twilightforest:reactor",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:scorched",
                    ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:twilight_scepter",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("create:crush", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:cuckoo_surprise",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_drill",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_roller",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_saw",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:potato_cannon",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:run_over", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:big_cannon_projectile",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:cannon_projectile",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:flak",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:grapeshot",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:machine_gun_fire",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:machine_gun_fire_in_water",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:shrapnel",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:traffic_cone",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("call_of_yucutan:obsidian_arrow_damage",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("block_factorys_bosses:cannonball_hit",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("block_factorys_bosses:kraken_tentacle_smash",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:penetrate",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:shredder",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:sword_dance",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dummmmmmy:critical",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:cobbled",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:obsidianed",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:sticked",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("endergetic:munch",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("environmental:riding_zebra",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendarycreatures:root_attack",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:additional",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:armor_piercing",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:entity_additional",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:silver",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("parcool:parcool.wall_slide",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("quark:pickarang",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:cranktrap",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:crunch",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:kinetic",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:torn",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:bamboo_spikes",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:bomb_explosion",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:cannonball",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:player_bomb_explosion",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:player_cannonball",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:slingshot",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("traveloptics:aerial_collapse",
                    ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:aqua_magic",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("traveloptics:asteroid_impact_crater",
                    ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("traveloptics:blackout",
                    ExternalDamageCurve.Profile.HYPOXIC),
            entry("traveloptics:extended_water_bolt",
                    ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:nullflare_blast",
                    ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:primordial_crest",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("traveloptics:tectonic_crest",
                    ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:void_uppercut",
                    ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:voidstrike_reaper_bonus_damage",
                    ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:ant",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:axing",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:clamped",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:hydra_bite",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:knightmetal",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:schooled",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:slam",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:slider",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:snowball_fight",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:spiked",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:squish",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thorns",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_axe",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_block",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_pickaxe",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:yeeted",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("utilitarian:drit",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("utilitarian:grrass",
                    ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("apotheosis:execute",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("attributeslib:current_hp_damage",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("combat_evolution:execution",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("dummmmmmy:true",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("incendium:sacrifice",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("traveloptics:reversal",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("twilightforest:expired",
                    ExternalDamageCurve.Profile.TRUE_DAMAGE));

    /**
     * Ids in this set return UNHANDLED before any tag or table lookup, so these types never get a
     * profile or a bypass ratio from this resolver.
     */
    private static final Set<String> INTERNAL = Set.of(
            "iron_and_blood:bleeding",
            "iron_and_blood:physiological",
            "iron_and_blood:toxin");

    /**
     * Damage types whose amount follows the attacker's held weapon.
     */
    private static final Set<String> HELD_WEAPON_PHYSICAL = Set.of(
            "cataclysm:shredder");

    /**
     * Static-only utility; the private constructor prevents instances.
     */
    private DamageStandardResolver() {}

    /**
     * Looks up the damage type id and tests membership in HELD_WEAPON_PHYSICAL; a holder with no
     * registry key gives a null id and false. The source must be non-null, because damageTypeId
     * dereferences it without the null guard resolve has.
     */
    public static boolean usesHeldWeaponStats(DamageSource source) {
        ResourceLocation id = damageTypeId(source);
        return id != null && HELD_WEAPON_PHYSICAL.contains(id.toString());
    }

    /**
     * Returns the first rule that matches, so moving any block changes the result for every id
     * that matches more than one rule. Each branch returns at once; only the last line yields
     * UNHANDLED for otherwise unmatched types.
     */
    public static Standard resolve(DamageSource source) {
        if (source == null) return UNHANDLED;
        ResourceLocation id = damageTypeId(source);
        // A type with no registry key leaves both strings empty, so no keyword fragment can match
        // it, and the goety and namespace branches skip it because they check id for null.
        String fullId = id == null ? "" : id.toString();
        // The path is lowercased with Locale.ROOT so keyword tests behave the same under any
        // default locale; fullId keeps its original case for the INTERNAL and EXACT lookups.
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);

        // Exclusions run first so neither the iron_and_blood tags nor the exact table can give a
        // profile to these internal ids or to the two vanilla damage-type keys tested here.
        if (INTERNAL.contains(fullId)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_286979_)) {
            return UNHANDLED;
        }

        for (TagProfile tagged : PUBLIC_PROFILE_TAGS) {
            if (source.m_269533_(tagged.tag())) return standard(source, tagged.profile());
        }

        ExternalDamageCurve.Profile exact = EXACT.get(fullId);
        if (exact != null) return standard(source, exact);

        // A type that carries this vanilla tag but is in neither table becomes EXPLOSIVE, which
        // standard pairs with a family ratio of 0.0.
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return standard(source, ExternalDamageCurve.Profile.EXPLOSIVE);
        }

        // Every goety id is settled here: the path summon stays unhandled and any other path gets
        // a semantic magic profile, so goety types never reach the keyword lanes or fallbacks
        // below, though standard still asks MagicArmorBypassRules for their ratio. For example a
        // goety path containing venom resolves to TOXIN.
        if (id != null && "goety".equals(id.m_135827_())) {
            if ("summon".equals(path)) return UNHANDLED;
            return standard(source, semanticMagicProfile(path));
        }
        // A positive ratio here builds the same Standard that standard would, a semantic magic
        // profile carrying that ratio, but this check runs before the magic tags and the fire and
        // keyword lanes, so such a source can never land in, say, FIRE_TICK.
        double knownMagicBypass = MagicArmorBypassRules.getArmorBypassRatio(source);
        if (knownMagicBypass > 0.0D) {
            return new Standard(semanticMagicProfile(path), knownMagicBypass,
                    magnitudePolicy(source));
        }
        // Platform magic tags also route to semanticMagicProfile; only sources with no positive
        // rule ratio get this far, so standard keeps the family ratio, for example 0.55 for
        // ARCANE.
        if (isMagicTagged(source)) return standard(source, semanticMagicProfile(path));

        // Fire is recognised by the vanilla tag tested here or by a path fragment. This lane runs
        // before the toxin lane, so a path such as poison_flame gets a fire profile, not TOXIN.
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || containsAny(path, "fire", "flame", "burn", "lava", "boil",
                        "molten", "scorch")) {
            // Lava and molten take priority over the direct-entity split: a path molten_slag gives
            // MOLTEN_CONTACT with ratio 0.95 whether or not a direct entity exists.
            if (containsAny(path, "lava", "molten")) {
                return standard(source, ExternalDamageCurve.Profile.MOLTEN_CONTACT);
            }
            // Fire with a direct entity is contact; otherwise it is a burn tick.
            boolean direct = source.m_7640_() != null;
            // For example a path burning_aura with no direct entity gives FIRE_TICK;
            // THERMAL_CONTACT has the same 0.85 family ratio, so the split changes only the
            // profile.
            return standard(source, direct
                    ? ExternalDamageCurve.Profile.THERMAL_CONTACT
                    : ExternalDamageCurve.Profile.FIRE_TICK);
        }

        // From here each keyword lane is a plain substring test on the lowercased path, tried in
        // order, and the first hit returns.
        if (containsAny(path, "poison", "venom", "toxin")) {
            return standard(source, ExternalDamageCurve.Profile.TOXIN);
        }
        // This list names lifedrain and blood_slash but not the bare blood that
        // semanticMagicProfile uses, so a non-magic path whose only fragment is blood falls
        // through to the fallbacks.
        if (containsAny(path, "wither", "necrot", "rot", "blight",
                "lifedrain", "life_drain", "leech", "blood_slash")) {
            return standard(source, ExternalDamageCurve.Profile.NECROTIC);
        }
        if (containsAny(path, "acid", "corros", "caustic")) {
            return standard(source, ExternalDamageCurve.Profile.CORROSIVE);
        }
        if (containsAny(path, "radiat")) {
            return standard(source, ExternalDamageCurve.Profile.RADIATION);
        }
        if (containsAny(path, "dehydrat", "dry_up", "thirst")) {
            return standard(source, ExternalDamageCurve.Profile.DEHYDRATION);
        }
        if (containsAny(path, "drown", "suffocat", "choke")) {
            return standard(source, ExternalDamageCurve.Profile.HYPOXIC);
        }
        // Cold comes after the hypoxic lane, so a path drown_cold resolves to HYPOXIC.
        if (containsAny(path, "cold", "freeze", "frost", "chill", "blizzard")) {
            return standard(source, ExternalDamageCurve.Profile.COLD_STRESS);
        }
        // Stripping shockwave first keeps its shock fragment from counting as electric:
        // electric_shockwave still matches electric and gives ELECTRIC, while ground_shockwave is
        // tested as ground_, matches nothing here and goes on to the FORCE lane.
        if (containsAny(path.replace("shockwave", ""),
                "lightning", "electric", "electro", "shock", "zap", "emp")) {
            return standard(source, ExternalDamageCurve.Profile.ELECTRIC);
        }
        // Only paths with no electric fragment outside "shockwave" get here.
        if (containsAny(path, "sonic", "shockwave", "wind_blast", "gust", "tremor")) {
            return standard(source, ExternalDamageCurve.Profile.FORCE);
        }
        // Arcane fragments are tried only after every elemental lane, so void_flame gets a fire
        // profile and shadow_frost gets COLD_STRESS.
        if (containsAny(path, "magic", "psychic", "soul", "eldritch", "ender",
                "void", "shadow", "laser", "beam", "ray")) {
            return standard(source, ExternalDamageCurve.Profile.ARCANE);
        }
        // Physical hazard keywords are the last name rule; their family ratio is 0.0, so only a
        // positive MagicArmorBypassRules ratio gives these sources any bypass.
        if (containsAny(path, "crush", "drill", "roller", "saw", "arrow",
                "cannon", "grapeshot", "shrapnel", "spike", "thorn",
                "dagger", "sword", "tentacle_smash", "slam")) {
            return standard(source, ExternalDamageCurve.Profile.PHYSICAL_HAZARD);
        }
        // Armor-bypassing and non-vanilla types fall back to contact or generic
        // special; ordinary melee and other vanilla types stay unhandled.
        boolean directContact = source.m_7639_() instanceof LivingEntity
                || source.m_7640_() instanceof Projectile;
        // directContact is true when m_7639_ is a LivingEntity or the direct entity is a
        // Projectile. A source with the tag tested here gets PHYSICAL_HAZARD (ratio 0.0) with such
        // contact and GENERIC_SPECIAL (ratio 0.55) without; minecraft types qualify as well,
        // unlike the namespace branch below.
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            return standard(source, directContact
                    ? ExternalDamageCurve.Profile.PHYSICAL_HAZARD
                    : ExternalDamageCurve.Profile.GENERIC_SPECIAL);
        }
        // Any remaining non-minecraft id is handled unless relation reports ordinary melee. For
        // example a modded type whose m_7639_ and direct entity are the same LivingEntity stays
        // UNHANDLED, while one delivered by a Projectile becomes PHYSICAL_HAZARD.
        if (id != null && !"minecraft".equals(id.m_135827_())) {
            if (relation(source) == EntityRelation.ORDINARY_MELEE) return UNHANDLED;
            return standard(source, directContact
                    ? ExternalDamageCurve.Profile.PHYSICAL_HAZARD
                    : ExternalDamageCurve.Profile.GENERIC_SPECIAL);
        }
        // Reached by unmatched minecraft types and by keyless types that lacked the tag above.
        return UNHANDLED;
    }

    /**
     * Splits magic-classified sources by path fragment, first match wins, defaulting to ARCANE.
     * Its lists differ from resolve's keyword lanes: bare blood counts as necrotic, dragon_breath
     * as corrosive, and only fire_field and nullflare_fire as thermal, so a path such as fire_bolt
     * stays ARCANE. Likewise ice_spike gives ARCANE, since ice is not in the cold list.
     */
    private static ExternalDamageCurve.Profile semanticMagicProfile(String path) {
        if (containsAny(path, "poison", "venom", "toxin")) {
            return ExternalDamageCurve.Profile.TOXIN;
        }
        if (containsAny(path, "wither", "necrot", "rot", "blight",
                "leech", "blood")) {
            return ExternalDamageCurve.Profile.NECROTIC;
        }
        if (containsAny(path, "acid", "corros", "dragon_breath")) {
            return ExternalDamageCurve.Profile.CORROSIVE;
        }
        if (containsAny(path, "lightning", "electric", "electro", "shock")) {
            return ExternalDamageCurve.Profile.ELECTRIC;
        }
        if (containsAny(path, "fire_field", "nullflare_fire")) {
            return ExternalDamageCurve.Profile.THERMAL_CONTACT;
        }
        if (containsAny(path, "cold", "freeze", "frost", "blizzard")) {
            return ExternalDamageCurve.Profile.COLD_STRESS;
        }
        return ExternalDamageCurve.Profile.ARCANE;
    }

    /**
     * Maps the profile to a family ratio, then a positive MagicArmorBypassRules ratio for the
     * source replaces it. Profiles without a case here, such as COLD_STRESS, HEAT_STRESS, TOXIN,
     * HYPOXIC and DEHYDRATION, take the default 1.0. Example: NECROTIC starts at 0.85; if the
     * rules return 0.4 the Standard carries 0.4, and if they return 0.0 it keeps 0.85.
     */
    private static Standard standard(DamageSource source, ExternalDamageCurve.Profile profile) {
        double bypass = switch (profile) {
            case PHYSICAL_HAZARD, EXPLOSIVE -> 0.0D;
            case FORCE -> 0.35D;
            case ARCANE, GENERIC_SPECIAL -> 0.55D;
            case FIRE_TICK, THERMAL_CONTACT -> 0.85D;
            case HOT_SURFACE, CORROSIVE -> 0.70D;
            case MOLTEN_CONTACT -> 0.95D;
            case NECROTIC -> 0.85D;
            case ELECTRIC, RADIATION -> 0.90D;
            case TRUE_DAMAGE -> 1.0D;
            default -> 1.0D;
        };
        // Species identity intentionally overrides the broad family estimate.
        double knownMagicBypass = MagicArmorBypassRules.getArmorBypassRatio(source);
        if (knownMagicBypass > 0.0D) bypass = knownMagicBypass;
        return new Standard(profile, bypass, magnitudePolicy(source));
    }

    /**
     * Passes ExternalDamageCurve a single flag, whether m_7639_ is a LivingEntity, so every
     * handled Standard's policy depends on that check alone; UNHANDLED does not come through here.
     */
    private static ExternalDamageCurve.MagnitudePolicy magnitudePolicy(DamageSource source) {
        return ExternalDamageCurve.magnitudePolicy(
                source.m_7639_() instanceof LivingEntity);
    }

    /**
     * True when the type is in any of the three platform magic tags; order does not change the
     * answer, since the first hit returns true.
     */
    private static boolean isMagicTagged(DamageSource source) {
        return source.m_269533_(FORGE_MAGIC)
                || source.m_269533_(NEOFORGE_MAGIC)
                || source.m_269533_(EPIC_FIGHT_MAGIC);
    }

    /**
     * Case-sensitive substring test that stops at the first fragment found; all fragments are
     * lowercase literals and resolve lowercases the path, so matching is case-insensitive in
     * effect. With no fragments it returns false.
     */
    private static boolean containsAny(String path, String... fragments) {
        for (String fragment : fragments) {
            if (path.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * Unwraps the registry key of the source's damage type holder; a holder with no key yields
     * null, which every caller checks before using the id.
     */
    private static ResourceLocation damageTypeId(DamageSource source) {
        return source.m_269150_().m_203543_()
                .map(key -> key.m_135782_())
                .orElse(null);
    }

    /**
     * ORDINARY_MELEE needs m_7639_ to be a LivingEntity and the direct entity to be that same
     * object by reference, so a projectile hit or an entity-less source is OTHER.
     */
    private static EntityRelation relation(DamageSource source) {
        if (source.m_7639_() instanceof LivingEntity
                && source.m_7640_() == source.m_7639_()) {
            return EntityRelation.ORDINARY_MELEE;
        }
        return EntityRelation.OTHER;
    }

    /**
     * Shorthand so the EXACT table reads as entry(id, profile); Map.entry rejects null keys and
     * values.
     */
    private static Map.Entry<String, ExternalDamageCurve.Profile> entry(String id,
                                                                        ExternalDamageCurve.Profile profile) {
        return Map.entry(id, profile);
    }

    /**
     * Every PUBLIC_PROFILE_TAGS tag lives in the iron_and_blood namespace; for example
     * tagged("toxin_damage", TOXIN) builds iron_and_blood:toxin_damage.
     */
    private static TagProfile tagged(String path, ExternalDamageCurve.Profile profile) {
        return new TagProfile(tag("iron_and_blood:" + path), profile);
    }

    /**
     * Builds a DamageType TagKey from a full namespace:path string; it runs only during static
     * initialization, through the tag constants and tagged.
     */
    private static TagKey<DamageType> tag(String id) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(id));
    }
}
