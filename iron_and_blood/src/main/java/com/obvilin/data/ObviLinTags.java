/*
 * Declares the mod's item and entity-type tag keys as constants, each with the iron_and_blood
 * namespace and the given path. Item keys are built through ItemTags.create and entity-type keys
 * through TagKey.m_203882_. A TagKey only names a tag; which items or types belong to it is set by
 * tag data files.
 */
package com.obvilin.data;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class ObviLinTags {
    /**
     * Weapon and tool category tags on items; for example, SWORD names iron_and_blood:sword.
     */
    public static final TagKey<Item> SWORD = item("sword");
    public static final TagKey<Item> HEAVY_SWORD = item("heavy_sword");
    public static final TagKey<Item> DAGGER = item("dagger");
    public static final TagKey<Item> PIERCING_DAGGER = item("piercing_dagger");
    public static final TagKey<Item> AXE = item("axe");
    public static final TagKey<Item> HEAVY_AXE = item("heavy_axe");
    public static final TagKey<Item> SPEAR = item("spear");
    public static final TagKey<Item> ARMOR_PIERCING_POLEARM = item("armor_piercing_polearm");
    public static final TagKey<Item> RAPIER = item("rapier");
    public static final TagKey<Item> THRUSTING_SWORD = item("thrusting_sword");
    public static final TagKey<Item> HAMMER = item("hammer");
    public static final TagKey<Item> STAFF = item("staff");
    public static final TagKey<Item> SCYTHE = item("scythe");
    public static final TagKey<Item> BLUNT = item("blunt");
    public static final TagKey<Item> BOW = item("bow");
    public static final TagKey<Item> CROSSBOW = item("crossbow");
    public static final TagKey<Item> PISTOL = item("pistol");
    public static final TagKey<Item> RIFLE = item("rifle");
    public static final TagKey<Item> PICKAXE = item("pickaxe");
    public static final TagKey<Item> TRIDENT = item("trident");

    /**
     * Each entity-type key's id is "iron_and_blood:" plus this string, for example
     * iron_and_blood:natural_armor_entities. Changing a string renames the tag, so matching data
     * files would have to be renamed as well.
     */
    public static final TagKey<EntityType<?>> NATURAL_ARMOR_ENTITIES = entityType("natural_armor_entities");
    public static final TagKey<EntityType<?>> IGNORE_NATURAL_ARMOR = entityType("ignore_natural_armor");
    public static final TagKey<EntityType<?>> NO_METAL_ARMOR_PARTICLES = entityType("no_metal_armor_particles");
    public static final TagKey<EntityType<?>> NORMALIZED_HEALTH_ENTITIES = entityType("normalized_health_entities");
    public static final TagKey<EntityType<?>> LESSER_DRAGONS = entityType("lesser_dragons");
    public static final TagKey<EntityType<?>> EXCLUDED_ENTITIES = entityType("excluded_entities");
    /**
     * CAN_BLEED_ENTITIES and CANNOT_BLEED_ENTITIES are two independent tags, so one type may be
     * listed in both.
     */
    public static final TagKey<EntityType<?>> CAN_BLEED_ENTITIES = entityType("can_bleed_entities");
    public static final TagKey<EntityType<?>> CANNOT_BLEED_ENTITIES = entityType("cannot_bleed_entities");
    public static final TagKey<EntityType<?>> SEEPING_UNDEAD_ENTITIES = entityType("seeping_undead_entities");
    public static final TagKey<EntityType<?>> SIZE_VARIANT_ENTITIES = entityType("size_variant_entities");
    public static final TagKey<EntityType<?>> SINGLE_CORE_WEAK_POINT = entityType("single_core_weak_point");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_LIGHT_CONTACT = entityType("natural_attack_light_contact");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_UNARMED = entityType("natural_attack_unarmed");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_GENERIC = entityType("natural_attack_generic");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_BITE_CLAW = entityType("natural_attack_bite_claw");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_HEAVY_IMPACT = entityType("natural_attack_heavy_impact");
    public static final TagKey<EntityType<?>> NATURAL_ATTACK_CRUSHING_BLOW = entityType("natural_attack_crushing_blow");

    /**
     * These share words with the item tags above but are entity-type tags with their own ids. For
     * example, VIRTUAL_WEAPON_SWORD is iron_and_blood:virtual_weapon_sword on entity types,
     * separate from the item tag iron_and_blood:sword.
     */
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_SWORD = entityType("virtual_weapon_sword");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_HEAVY_SWORD = entityType("virtual_weapon_heavy_sword");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_AXE = entityType("virtual_weapon_axe");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_HEAVY_AXE = entityType("virtual_weapon_heavy_axe");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_SPEAR = entityType("virtual_weapon_spear");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_HAMMER = entityType("virtual_weapon_hammer");
    public static final TagKey<EntityType<?>> VIRTUAL_WEAPON_STAFF = entityType("virtual_weapon_staff");

    /**
     * The private constructor keeps this a holder of constants only.
     */
    private ObviLinTags() {
    }

    /**
     * The path must contain only characters that ResourceLocation accepts, or the constructor
     * throws and class initialization fails. The same path always gives an equal key.
     */
    private static TagKey<Item> item(String path) {
        return ItemTags.create(new ResourceLocation("iron_and_blood", path));
    }

    private static TagKey<EntityType<?>> entityType(String path) {
        // Registries.f_256939_ is passed as the registry key, and the declared return type fixes
        // the key to entity types.
        return TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("iron_and_blood", path));
    }
}
