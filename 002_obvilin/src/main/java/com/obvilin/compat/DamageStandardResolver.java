/*
 * Maps a DamageSource to a Standard that pairs a damage profile with an armor bypass ratio and a
 * magnitude policy, or to UNHANDLED when the source should be left alone. resolve tests in a fixed
 * order, and the first rule that matches decides the result. The order is: exclusions, two keys
 * forced to true damage, iron_and_blood profile tags, the exact id table, an arrow and launcher
 * carve-out, the explosion tag, a goety namespace rule, and magic bypass ratios and tags. After
 * those come substring matches on the id path and finally entity-based fallbacks. Most handled
 * branches go through standard(), which picks a per-profile bypass ratio that
 * MagicArmorBypassRules and two damage-type keys can override. All tables are immutable statics
 * built at class load, so resolution keeps no mutable state.
 */
package com.obvilin.compat;

import com.obvilin.combat.ExternalDamageCurve;
import com.obvilin.combat.WeaponStatsResolver;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;

/**
 * Every member is static and the tables are fixed at class initialization, so calls from any
 * thread see the same mappings and results depend only on the DamageSource passed in.
 */
public final class DamageStandardResolver {
    /**
     * Sentinel for "not handled": its null profile makes handled() return false, and callers get a
     * zero bypass ratio with the CURVE_NORMALIZED policy.
     */
    private static final Standard UNHANDLED = new Standard(null, 0.0, ExternalDamageCurve.MagnitudePolicy.CURVE_NORMALIZED);
    /**
     * The three magic tags are only read together through isMagicTagged, so a source in any one of
     * them counts as magic-tagged.
     */
    private static final TagKey<DamageType> FORGE_MAGIC = tag("forge:is_magic");
    private static final TagKey<DamageType> NEOFORGE_MAGIC = tag("neoforge:is_magic");
    private static final TagKey<DamageType> EPIC_FIGHT_MAGIC = tag("epicfight:is_magic");

    /**
     * Profile tags in the iron_and_blood namespace, built by tagged(). resolve checks them in list
     * order before the EXACT table, so a matching tag overrides any exact id entry, and a type
     * carrying several of these tags gets the profile listed first.
     */
    private static final List<TagProfile> PUBLIC_PROFILE_TAGS = List.of(
            tagged("physical_hazard", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            tagged("crushing_damage", ExternalDamageCurve.Profile.CRUSHING),
            tagged("arcane_damage", ExternalDamageCurve.Profile.ARCANE),
            tagged("force_damage", ExternalDamageCurve.Profile.FORCE),
            tagged("electric_damage", ExternalDamageCurve.Profile.ELECTRIC),
            tagged("fire_tick_damage", ExternalDamageCurve.Profile.FIRE_TICK),
            tagged("thermal_contact_damage", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            tagged("hot_surface_damage", ExternalDamageCurve.Profile.HOT_SURFACE),
            tagged("molten_contact_damage", ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            tagged("heat_stress_damage", ExternalDamageCurve.Profile.HEAT_STRESS),
            tagged("cold_stress_damage", ExternalDamageCurve.Profile.COLD_STRESS),
            tagged("toxin_damage", ExternalDamageCurve.Profile.TOXIN),
            tagged("necrotic_damage", ExternalDamageCurve.Profile.NECROTIC),
            tagged("corrosive_damage", ExternalDamageCurve.Profile.CORROSIVE),
            tagged("hypoxic_damage", ExternalDamageCurve.Profile.HYPOXIC),
            tagged("dehydration_damage", ExternalDamageCurve.Profile.DEHYDRATION),
            tagged("radiation_damage", ExternalDamageCurve.Profile.RADIATION),
            tagged("true_damage", ExternalDamageCurve.Profile.TRUE_DAMAGE)
    );

    /**
     * Exact full-id lookup consulted after the profile tags. Map.ofEntries throws
     * IllegalArgumentException on duplicate keys, so adding an id that is already present fails
     * class initialization. Keys are compared as written, case-sensitively, against the id string.
     * An entry here wins over every substring rule further down, so it can pin a profile that path
     * matching would get wrong: for example, irons_spellbooks:blood_magic stays ARCANE here even
     * though its path contains "blood".
     */
    private static final Map<String, ExternalDamageCurve.Profile> EXACT = Map.ofEntries(
            entry("cold_sweat:cold", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("cold_sweat:cold_scaling", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("cold_sweat:hot", ExternalDamageCurve.Profile.HEAT_STRESS),
            entry("cold_sweat:hot_scaling", ExternalDamageCurve.Profile.HEAT_STRESS),
            entry("minecraft:magic", ExternalDamageCurve.Profile.ARCANE),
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
            entry("minecraft:fly_into_wall", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:falling_block", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:falling_anvil", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:falling_stalactite", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:stalagmite", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:cactus", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:sweet_berry_bush", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("minecraft:cramming", ExternalDamageCurve.Profile.CRUSHING),
            entry("minecraft:thorns", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("irons_spellbooks:fire_field", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("irons_spellbooks:dragon_breath_pool", ExternalDamageCurve.Profile.CORROSIVE),
            entry("irons_spellbooks:poison_cloud", ExternalDamageCurve.Profile.TOXIN),
            entry("irons_spellbooks:blood_cauldron", ExternalDamageCurve.Profile.NECROTIC),
            entry("traveloptics:blizzard_damage", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("traveloptics:nullflare_fire", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("traveloptics:nullflare_ice", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("traveloptics:lingering_strain", ExternalDamageCurve.Profile.NECROTIC),
            entry("attributeslib:bleeding", ExternalDamageCurve.Profile.NECROTIC),
            entry("attributeslib:cold_damage", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("attributeslib:fire_damage", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("attributeslib:detonation", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("skilltree:poison", ExternalDamageCurve.Profile.TOXIN),
            entry("thirst:dehydrate", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("legendarysurvivaloverhaul:dehydration", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("legendarysurvivaloverhaul:hyperthermia", ExternalDamageCurve.Profile.HEAT_STRESS),
            entry("legendarysurvivaloverhaul:hypothermia", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("ash_of_sin_lib:bleed", ExternalDamageCurve.Profile.NECROTIC),
            entry("ash_of_sin_lib:scarlet_rot", ExternalDamageCurve.Profile.NECROTIC),
            entry("ash_of_sin_lib:frostbite", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("ash_of_sin_lib:frozen", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("ash_of_sin_lib:poison", ExternalDamageCurve.Profile.TOXIN),
            entry("ash_of_sin_lib:execution", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("ash_of_sin_lib:death_blight", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("icys-better-horses:horse_bash", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("icys-better-horses:horse_kick", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendarycreatures:hound_trap", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendary_monsters:cut", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendary_monsters:impale", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendary_monsters:gravity", ExternalDamageCurve.Profile.FORCE),
            entry("legendary_monsters:ghost", ExternalDamageCurve.Profile.NECROTIC),
            entry("legendary_monsters:laser", ExternalDamageCurve.Profile.ARCANE),
            entry("legendary_monsters:void", ExternalDamageCurve.Profile.ARCANE),
            entry("saintsdragons:raevyx_lightning", ExternalDamageCurve.Profile.ELECTRIC),
            entry("alexscaves:acid", ExternalDamageCurve.Profile.CORROSIVE),
            entry("alexscaves:dark_arrow", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:desolate_dagger", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:radiation", ExternalDamageCurve.Profile.RADIATION),
            entry("alexscaves:forsaken_sonic_boom", ExternalDamageCurve.Profile.FORCE),
            entry("alexscaves:gumball", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("alexscaves:intentional_game_design", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("alexscaves:nuke", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("alexscaves:tremorzilla_beam", ExternalDamageCurve.Profile.ARCANE),
            entry("alexscaves:raygun", ExternalDamageCurve.Profile.ARCANE),
            entry("alexscaves:spirit_dinosaur", ExternalDamageCurve.Profile.FORCE),
            entry("alexsmobs:farseer", ExternalDamageCurve.Profile.ARCANE),
            entry("alexsmobs:freddy", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("amendments:boiling", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("apotheosis:corrupted", ExternalDamageCurve.Profile.NECROTIC),
            entry("apotheosis:psychic", ExternalDamageCurve.Profile.ARCANE),
            entry("aquamirae:crystallization", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("bookshelf:fake_player", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:abyssal_burn", ExternalDamageCurve.Profile.NECROTIC),
            entry("cataclysm:deathlaser", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:emp", ExternalDamageCurve.Profile.ELECTRIC),
            entry("cataclysm:flame_strike", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("cataclysm:laser", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:lightning", ExternalDamageCurve.Profile.ELECTRIC),
            entry("cataclysm:maledictio", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:maledictio_anima", ExternalDamageCurve.Profile.NECROTIC),
            entry("cataclysm:maledictio_magicae", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:maledictio_sagitta", ExternalDamageCurve.Profile.ARCANE),
            entry("cataclysm:storm_bringer", ExternalDamageCurve.Profile.ELECTRIC),
            entry("cofh_core:knife", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:fan_fire", ExternalDamageCurve.Profile.FIRE_TICK),
            entry("create:fan_lava", ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            entry("createbigcannons:molten_metal", ExternalDamageCurve.Profile.MOLTEN_CONTACT),
            entry("dynamic_caveman:blazed", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("dynamic_caveman:ended", ExternalDamageCurve.Profile.ARCANE),
            entry("dynamic_caveman:netherracked", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("epicfight:wither_beam", ExternalDamageCurve.Profile.NECROTIC),
            entry("epicfight:shockwave", ExternalDamageCurve.Profile.FORCE),
            entry("farmersdelight:stove_burn", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("forbidden_arcanus:extract_soul", ExternalDamageCurve.Profile.NECROTIC),
            entry("irons_spellbooks:blood_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:eldritch_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:ender_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:evocation_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:fire_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:heartstop", ExternalDamageCurve.Profile.NECROTIC),
            entry("irons_spellbooks:holy_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:ice_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("irons_spellbooks:lightning_magic", ExternalDamageCurve.Profile.ELECTRIC),
            entry("irons_spellbooks:nature_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("nightfall_invade:blood_slash", ExternalDamageCurve.Profile.NECROTIC),
            entry("regions_unexplored:dorcel", ExternalDamageCurve.Profile.GENERIC_SPECIAL),
            entry("regions_unexplored:dusk_trap", ExternalDamageCurve.Profile.GENERIC_SPECIAL),
            entry("spawn:dry_up", ExternalDamageCurve.Profile.DEHYDRATION),
            entry("spawn:sea_urchin", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("spawn:volcano_impact", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:xp_extracting", ExternalDamageCurve.Profile.ARCANE),
            entry("vc_gliders:zap_experiment", ExternalDamageCurve.Profile.ELECTRIC),
            entry("twilightforest:acid_rain", ExternalDamageCurve.Profile.CORROSIVE),
            entry("twilightforest:chilling_breath", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("twilightforest:falling_ice", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:fire_jet", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:fiery", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:frozen", ExternalDamageCurve.Profile.COLD_STRESS),
            entry("twilightforest:ghast_tear", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:haunt", ExternalDamageCurve.Profile.NECROTIC),
            entry("twilightforest:hydra_fire", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:hydra_mortar", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:leaf_brain", ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:lich_bolt", ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:lich_bomb", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:lifedrain", ExternalDamageCurve.Profile.NECROTIC),
            entry("twilightforest:lost_words", ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:moonworm", ExternalDamageCurve.Profile.FORCE),
            entry("twilightforest:reactor", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("twilightforest:scorched", ExternalDamageCurve.Profile.THERMAL_CONTACT),
            entry("twilightforest:twilight_scepter", ExternalDamageCurve.Profile.ARCANE),

            entry("create:crush", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:cuckoo_surprise", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_drill", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_roller", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:mechanical_saw", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:potato_cannon", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("create:run_over", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:big_cannon_projectile", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:cannon_projectile", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:flak", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:grapeshot", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:machine_gun_fire", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:machine_gun_fire_in_water", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:shrapnel", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("createbigcannons:traffic_cone", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("call_of_yucutan:obsidian_arrow_damage", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("block_factorys_bosses:cannonball_hit", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("block_factorys_bosses:kraken_tentacle_smash", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:penetrate", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:shredder", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("cataclysm:sword_dance", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dummmmmmy:critical", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:cobbled", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:obsidianed", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("dynamic_caveman:sticked", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("endergetic:munch", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("environmental:riding_zebra", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("legendarycreatures:root_attack", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:additional", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:armor_piercing", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:entity_additional", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("magistuarmory:silver", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("parcool:parcool.wall_slide", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("quark:pickarang", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:cranktrap", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:crunch", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:kinetic", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("species:torn", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:bamboo_spikes", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:bomb_explosion", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:cannonball", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:player_bomb_explosion", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("supplementaries:player_cannonball", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("supplementaries:slingshot", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("traveloptics:aerial_collapse", ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:aqua_magic", ExternalDamageCurve.Profile.ARCANE),
            entry("traveloptics:asteroid_impact_crater", ExternalDamageCurve.Profile.EXPLOSIVE),
            entry("traveloptics:blackout", ExternalDamageCurve.Profile.HYPOXIC),
            entry("traveloptics:extended_water_bolt", ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:nullflare_blast", ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:primordial_crest", ExternalDamageCurve.Profile.ARCANE),
            entry("traveloptics:tectonic_crest", ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:void_uppercut", ExternalDamageCurve.Profile.FORCE),
            entry("traveloptics:voidstrike_reaper_bonus_damage", ExternalDamageCurve.Profile.ARCANE),
            entry("twilightforest:ant", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:axing", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:clamped", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:hydra_bite", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:knightmetal", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:schooled", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:slam", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:slider", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:snowball_fight", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:spiked", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:squish", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thorns", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_axe", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_block", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:thrown_pickaxe", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("twilightforest:yeeted", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("utilitarian:drit", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("utilitarian:grrass", ExternalDamageCurve.Profile.PHYSICAL_HAZARD),
            entry("apotheosis:execute", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("attributeslib:current_hp_damage", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("combat_evolution:execution", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("dummmmmmy:true", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("incendium:sacrifice", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("traveloptics:reversal", ExternalDamageCurve.Profile.TRUE_DAMAGE),
            entry("twilightforest:expired", ExternalDamageCurve.Profile.TRUE_DAMAGE)
    );

    /**
     * Ids that resolve returns UNHANDLED for immediately after the ballistics and null checks,
     * before any tag, table or path rule runs.
     */
    private static final Set<String> INTERNAL = Set.of(
            "iron_and_blood:bleeding",
            "iron_and_blood:physiological",
            "iron_and_blood:toxin"
    );
    /**
     * Ids whose damage should draw on held weapon stats. resolve never reads this set; only
     * usesHeldWeaponStats does. The one id listed also has a PHYSICAL_HAZARD entry in EXACT.
     */
    private static final Set<String> HELD_WEAPON_PHYSICAL = Set.of("cataclysm:shredder");

    /**
     * Static-only holder; the private constructor blocks instantiation.
     */
    private DamageStandardResolver() {}

    /**
     * Unlike resolve there is no null guard here: damageTypeId dereferences source, so a null
     * source throws NullPointerException. A source with no resolvable id yields false.
     */
    public static boolean usesHeldWeaponStats(DamageSource source) {
        ResourceLocation id = damageTypeId(source);
        return id != null && HELD_WEAPON_PHYSICAL.contains(id.toString());
    }

    /**
     * Never returns null: every path ends in UNHANDLED, a Standard built by standard(), or one
     * built directly from a known bypass ratio. The order of the checks below is the precedence,
     * so moving a block changes which profile wins for sources that match several rules.
     */
    public static Standard resolve(DamageSource source) {
        // A null source is treated as unhandled instead of throwing, which lets callers pass
        // whatever source they hold.
        if (source == null) {
            return UNHANDLED;
        }
        // This check runs before the id is even looked up, so it overrides every table and tag
        // below, including INTERNAL.
        if (IronsArtificeBallistics.handles(source)) {
            return UNHANDLED;
        }
        // A missing id becomes empty strings, so the later lookups and contains calls never
        // dereference null. Only path is lowercased with Locale.ROOT, which makes the fragment
        // matching case-insensitive while fullId lookups in INTERNAL and EXACT stay exact.
        ResourceLocation id = damageTypeId(source);
        String fullId = id == null ? "" : id.toString();
        String path = id == null ? "" : id.m_135815_().toLowerCase(Locale.ROOT);
        // Internal ids and two specific damage-type keys are excluded before the profile tags, so
        // tagging one of these types cannot make it handled.
        if (INTERNAL.contains(fullId)
                || source.m_276093_(DamageTypes.f_268671_)
                || source.m_276093_(DamageTypes.f_286979_)) {
            return UNHANDLED;
        }
        // Two keys are forced to TRUE_DAMAGE ahead of all tag and table rules. standard() gives
        // TRUE_DAMAGE a ratio of 1.0. A positive ratio from MagicArmorBypassRules, say 0.4,
        // replaces that with 0.4, unless the source is one of the f_268515_ or f_268530_ keys,
        // which set it back to 1.0.
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286973_)) {
            return standard(source, ExternalDamageCurve.Profile.TRUE_DAMAGE);
        }
        // The first matching tag in PUBLIC_PROFILE_TAGS wins, so list order breaks ties between
        // tags.
        for (TagProfile tagged : PUBLIC_PROFILE_TAGS) {
            if (source.m_269533_(tagged.tag())) {
                return standard(source, tagged.profile());
            }
        }
        // The carve-out below needs every condition to hold. The source has no exact entry, or
        // only a PHYSICAL_HAZARD one. It has no magic tag, explosion tag, fire tag, positive known
        // bypass ratio or forced-bypass key. Its m_7640_() is an arrow or a captured physical
        // launcher. So quark:pickarang fired from a captured launcher stays unhandled, while the
        // same source with a magic tag falls through and is handled.
        ExternalDamageCurve.Profile exact = EXACT.get(fullId);
        // Plain physical arrows and captured launcher shots are left unhandled.
        if ((exact == null || exact == ExternalDamageCurve.Profile.PHYSICAL_HAZARD)
                && !isMagicTagged(source)
                && !source.m_269533_(DamageTypeTags.f_268415_)
                && MagicArmorBypassRules.getArmorBypassRatio(source) <= 0.0
                && !source.m_269533_(DamageTypeTags.f_268745_)
                && !source.m_276093_(DamageTypes.f_268515_)
                && !source.m_276093_(DamageTypes.f_268530_)
                && (source.m_7640_() instanceof AbstractArrow
                        || WeaponStatsResolver.hasCapturedPhysicalLauncher(source.m_7640_()))) {
            return UNHANDLED;
        }
        // Reached only when the carve-out did not apply, so a PHYSICAL_HAZARD entry here means the
        // source is not a plain arrow or launcher shot; that profile gets a 0.0 ratio unless an
        // override applies.
        if (exact != null) {
            return standard(source, exact);
        }
        // Sources in this tag become EXPLOSIVE with a 0.0 ratio unless MagicArmorBypassRules or
        // the forced keys override it. This tag is one of the conditions the arrow carve-out above
        // checks.
        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            return standard(source, ExternalDamageCurve.Profile.EXPLOSIVE);
        }
        // Every goety type except the one whose path is "summon" is handled, with its profile
        // derived from the path: goety:soul becomes ARCANE with a 0.55 ratio, and a path
        // containing "poison" becomes TOXIN.
        if (id != null && "goety".equals(id.m_135827_())) {
            if ("summon".equals(path)) return UNHANDLED;
            return standard(source, semanticMagicProfile(path));
        }
        // A positive known ratio returns a Standard built directly instead of through standard().
        // The ratio is used as is, and the f_268515_/f_268530_ rule that forces 1.0 inside
        // standard() is not applied here, although magnitudePolicy still sees those keys.
        double knownMagicBypass = MagicArmorBypassRules.getArmorBypassRatio(source);
        if (knownMagicBypass > 0.0) return new Standard(semanticMagicProfile(path), knownMagicBypass, magnitudePolicy(source));
        // Magic-tagged sources with no known ratio take the profile from the path and the
        // profile's default ratio, for example 0.55 for ARCANE.
        if (isMagicTagged(source)) {
            return standard(source, semanticMagicProfile(path));
        }
        // The fire tag alone, or any fire-like fragment in the path, enters this branch. Molten
        // fragments are tested first: "lava_splash" becomes MOLTEN_CONTACT (0.95), while
        // "cinder_burn" becomes THERMAL_CONTACT or FIRE_TICK, both 0.85.
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || containsAny(path, "fire", "flame", "burn", "lava", "boil", "molten", "scorch")) {
            if (containsAny(path, "lava", "molten")) return standard(source, ExternalDamageCurve.Profile.MOLTEN_CONTACT);
            // Fire with a direct entity counts as contact heat; otherwise it is a fire tick.
            boolean direct = source.m_7640_() != null;
            return standard(source, direct
                    ? ExternalDamageCurve.Profile.THERMAL_CONTACT
                    : ExternalDamageCurve.Profile.FIRE_TICK);
        }
        // From here on, fragment rules are tried in order and the first match wins. A path such as
        // "poison_frost" is therefore TOXIN, not COLD_STRESS.
        if (containsAny(path, "poison", "venom", "toxin")) {
            return standard(source, ExternalDamageCurve.Profile.TOXIN);
        }
        // Fragments are plain substrings, so "rot" matches anywhere in the path, and necrotic
        // matching is tried before the corrosive, cold and electric rules.
        if (containsAny(path, "wither", "necrot", "rot", "blight", "lifedrain", "life_drain", "leech", "blood_slash")) {
            return standard(source, ExternalDamageCurve.Profile.NECROTIC);
        }
        if (containsAny(path, "acid", "corros", "caustic")) {
            return standard(source, ExternalDamageCurve.Profile.CORROSIVE);
        }
        // These one-line rules keep the same first-match order, so "drown_chill" is HYPOXIC
        // because drowning is checked before cold.
        if (containsAny(path, "radiat")) return standard(source, ExternalDamageCurve.Profile.RADIATION);
        if (containsAny(path, "dehydrat", "dry_up", "thirst")) return standard(source, ExternalDamageCurve.Profile.DEHYDRATION);
        if (containsAny(path, "drown", "suffocat", "choke")) return standard(source, ExternalDamageCurve.Profile.HYPOXIC);
        if (containsAny(path, "cold", "freeze", "frost", "chill", "blizzard")) return standard(source, ExternalDamageCurve.Profile.COLD_STRESS);
        // "shockwave" is removed before the electric test so its "shock" substring does not claim
        // it; "shockwave" then reaches the FORCE rule on the next line. A path like
        // "shockwave_zap" still becomes ELECTRIC through "zap".
        if (containsAny(path.replace("shockwave", ""), "lightning", "electric", "electro", "shock", "zap", "emp")) return standard(source, ExternalDamageCurve.Profile.ELECTRIC);
        if (containsAny(path, "sonic", "shockwave", "wind_blast", "gust", "tremor")) return standard(source, ExternalDamageCurve.Profile.FORCE);
        // Broad arcane fragments such as "ray" and "beam" are tried late so more specific rules
        // above take precedence; "ray" is a substring of many words, and anything still unmatched
        // that contains it becomes ARCANE (0.55).
        if (containsAny(path, "magic", "psychic", "soul", "eldritch", "ender", "void", "shadow", "laser", "beam", "ray")) {
            return standard(source, ExternalDamageCurve.Profile.ARCANE);
        }
        // Physical fragments come after every elemental rule, so "flame_sword" is thermal, not
        // physical. A match here gives a 0.0 ratio.
        if (containsAny(path, "crush", "drill", "roller", "saw", "arrow", "cannon", "grapeshot", "shrapnel", "spike", "thorn", "dagger", "sword", "tentacle_smash", "slam")) {
            return standard(source, ExternalDamageCurve.Profile.PHYSICAL_HAZARD);
        }
        // Counts as direct contact when m_7639_() is a LivingEntity or m_7640_() is a Projectile.
        // The two fallbacks below use it to choose between PHYSICAL_HAZARD (0.0) and
        // GENERIC_SPECIAL (0.55).
        boolean directContact = source.m_7639_() instanceof LivingEntity
                || source.m_7640_() instanceof Projectile;
        // Sources in the DamageTypeTags.f_268490_ tag that matched nothing above get one of those
        // two profiles, whatever their namespace.
        if (source.m_269533_(DamageTypeTags.f_268490_)) {
            return standard(source, directContact
                    ? ExternalDamageCurve.Profile.PHYSICAL_HAZARD
                    : ExternalDamageCurve.Profile.GENERIC_SPECIAL);
        }
        // Non-minecraft ids that matched nothing above are handled, except ordinary melee as
        // decided by relation(). A null id skips this block and reaches the projectile check.
        if (id != null && !"minecraft".equals(id.m_135827_())) {
            EntityRelation relation = relation(source);
            if (relation == EntityRelation.ORDINARY_MELEE) {
                return UNHANDLED;
            }
            return standard(source, directContact
                    ? ExternalDamageCurve.Profile.PHYSICAL_HAZARD
                    : ExternalDamageCurve.Profile.GENERIC_SPECIAL);
        }
        // A minecraft projectile that reached this point is a plain physical
        // projectile, not an ordinary melee attack.
        if (source.m_7640_() instanceof Projectile) {
            // PHYSICAL_HAZARD here gives a 0.0 ratio unless MagicArmorBypassRules or the forced
            // keys raise it.
            return standard(source, ExternalDamageCurve.Profile.PHYSICAL_HAZARD);
        }
        // Minecraft types that are not projectiles and matched no rule are left alone.
        return UNHANDLED;
    }

    /**
     * Path-based profile for sources already judged magical, so the default is ARCANE instead of
     * UNHANDLED. Rules run in order, and "blood" here counts as NECROTIC even though the main
     * necrotic rule only matches "blood_slash". A path containing "dragon_breath" becomes
     * CORROSIVE, and an empty path returns ARCANE.
     */
    private static ExternalDamageCurve.Profile semanticMagicProfile(String path) {
        if (containsAny(path, "poison", "venom", "toxin")) return ExternalDamageCurve.Profile.TOXIN;
        if (containsAny(path, "wither", "necrot", "rot", "blight", "leech", "blood")) {
            return ExternalDamageCurve.Profile.NECROTIC;
        }
        if (containsAny(path, "acid", "corros", "dragon_breath")) return ExternalDamageCurve.Profile.CORROSIVE;
        if (containsAny(path, "lightning", "electric", "electro", "shock")) {
            return ExternalDamageCurve.Profile.ELECTRIC;
        }
        if (containsAny(path, "fire_field", "nullflare_fire")) return ExternalDamageCurve.Profile.THERMAL_CONTACT;
        if (containsAny(path, "cold", "freeze", "frost", "blizzard")) {
            return ExternalDamageCurve.Profile.COLD_STRESS;
        }
        return ExternalDamageCurve.Profile.ARCANE;
    }

    /**
     * Derives the bypass ratio in three layers: the profile default, then a positive known ratio
     * from MagicArmorBypassRules, then a forced 1.0 for two keys. For example, NECROTIC starts at
     * 0.85, a known 0.6 replaces it with 0.6, and an f_268530_ source ends at 1.0 either way.
     */
    private static Standard standard(DamageSource source, ExternalDamageCurve.Profile profile) {
        double bypass = switch (profile) {
            case ARCANE, GENERIC_SPECIAL -> 0.55;
            case FORCE -> 0.35;
            case FIRE_TICK, THERMAL_CONTACT -> 0.85;
            case NECROTIC -> 0.85;
            case HOT_SURFACE, CORROSIVE -> 0.7;
            case MOLTEN_CONTACT -> 0.95;
            case ELECTRIC, RADIATION -> 0.9;
            case CRUSHING, TRUE_DAMAGE -> 1.0;
            case PHYSICAL_HAZARD, EXPLOSIVE -> 0.0;
            // Profiles without a case here, such as TOXIN, COLD_STRESS, HEAT_STRESS, HYPOXIC,
            // DEHYDRATION and RADIATION's neighbours outside the listed groups, take the full 1.0
            // ratio.
            default -> 1.0;
        };
        // A known bypass ratio from the damage source overrides the profile default.
        double knownMagicBypass = MagicArmorBypassRules.getArmorBypassRatio(source);
        if (knownMagicBypass > 0.0) {
            bypass = knownMagicBypass;
        }
        // Applied last so these two keys always end at 1.0, even when a smaller known ratio was
        // set just above.
        if (source.m_276093_(DamageTypes.f_268515_) || source.m_276093_(DamageTypes.f_268530_)) {
            bypass = 1.0;
        }
        return new Standard(profile, bypass, magnitudePolicy(source));
    }

    /**
     * The same two keys that force a 1.0 ratio also keep the source magnitude. Every other source
     * has its policy chosen by ExternalDamageCurve from whether a living entity stands behind the
     * damage.
     */
    private static ExternalDamageCurve.MagnitudePolicy magnitudePolicy(DamageSource source) {
        if (source.m_276093_(DamageTypes.f_268515_)
                || source.m_276093_(DamageTypes.f_268530_)) {
            return ExternalDamageCurve.MagnitudePolicy.PRESERVE_SOURCE;
        }
        // Because && binds tighter than ||, the argument is true when m_7639_() is a LivingEntity,
        // or when m_7640_() is a Projectile whose m_19749_() is a LivingEntity. The pattern
        // variable projectile is only in scope inside that second operand.
        return ExternalDamageCurve.magnitudePolicy(source.m_7639_() instanceof LivingEntity
                || source.m_7640_() instanceof Projectile projectile
                && projectile.m_19749_() instanceof LivingEntity);
    }

    /**
     * Three separate tag checks, one per namespace; membership in any one counts as magic.
     */
    private static boolean isMagicTagged(DamageSource source) {
        return source.m_269533_(FORGE_MAGIC)
                || source.m_269533_(NEOFORGE_MAGIC)
                || source.m_269533_(EPIC_FIGHT_MAGIC);
    }

    /**
     * Case-sensitive substring test that returns on the first hit. Callers pass the lowercased
     * path and lowercase fragments, which is what makes the matching case-insensitive overall.
     */
    private static boolean containsAny(String path, String... fragments) {
        for (String fragment : fragments) {
            if (path.contains(fragment)) return true;
        }
        return false;
    }

    /**
     * Returns null when the source's damage type holder has no resource key, which callers treat
     * as "no id".
     */
    private static ResourceLocation damageTypeId(DamageSource source) {
        return source.m_269150_().m_203543_().map(ResourceKey::m_135782_).orElse(null);
    }

    /**
     * ORDINARY_MELEE only when m_7639_() is a LivingEntity and m_7640_() is that very same object
     * (reference equality); every other combination, including null entities, is OTHER.
     */
    private static EntityRelation relation(DamageSource source) {
        if (source.m_7639_() instanceof LivingEntity && source.m_7640_() == source.m_7639_()) {
            return EntityRelation.ORDINARY_MELEE;
        }
        return EntityRelation.OTHER;
    }

    /**
     * Wrapper so the long EXACT table reads as entry(id, profile) pairs; Map.entry rejects null
     * keys and values.
     */
    private static Map.Entry<String, ExternalDamageCurve.Profile> entry(String id, ExternalDamageCurve.Profile profile) {
        return Map.entry(id, profile);
    }

    /**
     * Profile tags always live in the iron_and_blood namespace, so callers pass only the path
     * part.
     */
    private static TagProfile tagged(String path, ExternalDamageCurve.Profile profile) {
        return new TagProfile(tag("iron_and_blood:" + path), profile);
    }

    /**
     * Builds a damage-type tag key from a full "namespace:path" string. An id that is not a valid
     * resource location fails while the static fields are initialized.
     */
    private static TagKey<DamageType> tag(String id) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(id));
    }

    /**
     * Pairs a tag with the profile it selects; used only by the ordered PUBLIC_PROFILE_TAGS list.
     */
    private record TagProfile(TagKey<DamageType> tag, ExternalDamageCurve.Profile profile) {}

    /**
     * Outcome of relation(), used only to let ordinary melee from non-minecraft types stay
     * unhandled.
     */
    private enum EntityRelation {
        ORDINARY_MELEE,
        OTHER
    }

    /** {@code armorBypassRatio}: 0 bypasses no armor. */
    public record Standard(ExternalDamageCurve.Profile profile,
                           double armorBypassRatio,
                           ExternalDamageCurve.MagnitudePolicy magnitudePolicy) {
        /**
         * False only for results whose profile is null, which in this class is just UNHANDLED.
         */
        public boolean handled() { return profile != null; }
        public boolean physicalHazard() {
            return profile == ExternalDamageCurve.Profile.PHYSICAL_HAZARD;
        }
        public boolean explosion() {
            return profile == ExternalDamageCurve.Profile.EXPLOSIVE;
        }
        /**
         * True for the two damage-type keys that magnitudePolicy maps to PRESERVE_SOURCE. Results
         * built directly from a known ratio also report it when the source is one of those keys.
         */
        public boolean preservesSourceMagnitude() {
            return magnitudePolicy == ExternalDamageCurve.MagnitudePolicy.PRESERVE_SOURCE;
        }
        /** True only for mapped systemic body damage. */
        public boolean systemicBodyDamage() {
            // Checking handled() first keeps a null profile from being dereferenced, so UNHANDLED
            // simply reports false.
            return handled() && profile.systemicBodyDamage();
        }
    }
}
