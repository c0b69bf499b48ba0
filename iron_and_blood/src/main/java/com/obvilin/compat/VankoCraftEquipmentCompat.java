/*
 * Maps items from other mods to this mod's armor stats, armor conversion multipliers and weapon
 * categories, keyed by each item's registry namespace and path. resolveArmor switches on the
 * namespace. Some namespaces get one fixed per-slot table, and others go to a resolver that scans
 * the lowercased path for keywords. Most tables go through hard, soft or stats, which keep only
 * the defense for the requested slot. resolveWeaponCategory only considers namespaces in
 * SUPPORTED_WEAPON_NAMESPACES and returns the first keyword group the path matches, so the order
 * of checks settles overlapping names. Everything is static and reads only constant sets.
 */
package com.obvilin.compat;

import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.data.ArmorStats;

import java.util.Locale;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public final class VankoCraftEquipmentCompat {
    /**
     * Weapon lookups are limited to these namespaces, while resolveArmor keeps its own case list,
     * so a namespace can appear in one and not the other.
     */
    private static final Set<String> SUPPORTED_WEAPON_NAMESPACES = Set.of(
            "samurai_dynasty",
            "dungeons_and_combat",
            "magistuarmory",
            "magistuarmoryaddon",
            "irons_spellbooks",
            "ice_and_fire_spellbooks",
            "traveloptics",
            "mofus_better_end_",
            "forbidden_arcanus",
            "aquaculture",
            "aquaculturedelight",
            "alexscaves",
            "alexsmobs",
            "cold_sweat",
            "ice_and_fire_delight",
            "kaleidoscope_cookery",
            "kaleidoscope_end",
            "unearthed_journey",
            "farmersdelight",
            "seadwellers",
            "tide",
            "companions",
            "epicfightx",
            "immersive_aircraft",
            "relics",
            "wom",
            "cataclysm",
            "wstweaks"
    );

    /**
     * Set names, meaning paths with one slot suffix removed by armorSetName, that
     * resolveDungeonsArmor gives the light soft table of 0.8 to 1.5 defense.
     */
    private static final Set<String> DUNGEONS_CLOTH = Set.of(
            "exiled",
            "hood_of_shame",
            "avarice_mask",
            "bloodymancer",
            "blacksmith",
            "tombwarden",
            "prisoner",
            "counselor",
            "bloodywarden",
            "bloody_cult",
            "bear",
            "hunter"
    );

    /**
     * Set names that get the padded soft table, with 2.0 to 3.5 defense.
     */
    private static final Set<String> DUNGEONS_PADDED = Set.of(
            "rogue",
            "blessed_rogue",
            "vagabond",
            "bounty_hunter",
            "deserter_armor"
    );

    /**
     * Set names that get the 13/15/13/10 hard table, consulted only after the dragonsteel and
     * dragon checks.
     */
    private static final Set<String> DUNGEONS_HEAVY = Set.of(
            "molten_blazing",
            "acid_molten_blazing",
            "cursed_molten_blazing",
            "molten_dark_steel",
            "molten_knight",
            "titan",
            "titanium",
            "dragonium",
            "mantle_of_the_demon_king",
            "centinel_armor",
            "monarch",
            "ebony",
            "molten_cryolite",
            "blessed_gold",
            "royal_steel",
            "wolf_steel"
    );

    private VankoCraftEquipmentCompat() {
    }

    /**
     * Returns empty when the item has no registry key, when m_254934_ is false for the slot, or
     * when the namespace has no case. Otherwise the result depends on the namespace and the
     * lowercased path. Example: a forbidden_arcanus item asked for CHEST gives HARD with 13.0.
     */
    public static Optional<ArmorStats> resolveArmor(ItemStack stack, EquipmentSlot slot) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !slot.m_254934_()) {
            return Optional.empty();
        }

        String namespace = id.m_135827_();
        // The path is lowercased once here so every keyword check in the resolvers can use
        // lowercase literals.
        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        return switch (namespace) {
            case "samurai_dynasty" -> resolveSamuraiArmor(path, slot);
            case "dungeons_and_combat" -> resolveDungeonsArmor(path, slot);
            case "magistuarmory", "magistuarmoryaddon", "slavicarmory" -> resolveEpicKnightsArmor(path, slot);
            case "irons_spellbooks" -> resolveIronSpellbooksArmor(path, slot);
            case "ice_and_fire_spellbooks" -> Optional.of(soft(slot, 2.0, 3.0, 2.5, 1.5));
            case "traveloptics" -> resolveTravelOpticsArmor(path, slot);
            case "forbidden_arcanus" -> Optional.of(hard(slot, 11.0, 13.0, 11.0, 8.5));
            case "alexscaves" -> resolveAlexCavesArmor(path, slot);
            case "cold_sweat" -> Optional.of(soft(slot, 1.5, 2.5, 2.0, 1.5));
            case "aquaculture" -> Optional.of(hard(slot, 10.0, 12.0, 10.0, 8.0));
            case "alexsmobs" -> resolveAlexMobsArmor(path, slot);
            case "tide" -> Optional.of(hard(slot, 6.0, 8.0, 7.0, 5.0));
            // Paths starting with duskfire_ get the higher 13/15/13/10 table, and every other item
            // of this namespace gets 9/11/9/7.
            case "efn" -> path.startsWith("duskfire_")
                    ? Optional.of(hard(slot, 13.0, 15.0, 13.0, 10.0))
                    : Optional.of(hard(slot, 9.0, 11.0, 9.0, 7.0));
            case "create" -> resolveCreateArmor(path, slot);
            case "unearthed_journey" -> Optional.of(soft(slot, 2.0, 3.0, 2.5, 1.5));
            case "mofus_better_end_", "seadwellers" -> Optional.of(hard(slot, 10.0, 12.0, 10.0, 8.0));
            // These namespaces get the lightest cloth table whatever the path is.
            case "ice_and_fire_delight",
                    "kaleidoscope_cookery",
                    "farmersdelight",
                    "collectors_caravan",
                    "not_enough_golems",
                    "plenty_of_golems",
                    "brewery",
                    "call_of_yucutan" -> Optional.of(soft(slot, 0.8, 1.5, 1.0, 0.8));
            case "oceanvillagertrader", "mowziesmobs" -> Optional.of(hard(slot, 8.0, 10.0, 8.0, 6.0));
            default -> Optional.empty();
        };
    }

    /**
     * Items without a key, or outside samurai_dynasty, return the neutral 1.0, and samurai items
     * are scaled by their path suffix.
     */
    public static double armorConversionMultiplier(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !"samurai_dynasty".equals(id.m_135827_())) {
            return 1.0;
        }
        return samuraiConstructionMultiplier(id.m_135815_());
    }

    public static double samuraiConstructionMultiplier(String path) {
        // A null path becomes an empty string, which ends with neither suffix and so yields 1.0.
        // Example: "x_light" gives 0.8, "x_master" gives 1.25, and "X_LIGHT" also gives 0.8 after
        // lowercasing.
        String normalized = path == null ? "" : path.toLowerCase(Locale.ROOT);
        if (normalized.endsWith("_light")) {
            return 0.8;
        }
        if (normalized.endsWith("_master")) {
            return 1.25;
        }
        return 1.0;
    }

    /**
     * The checks run top to bottom and the first match wins, because containsAny matches
     * substrings and many names overlap, so moving a check can change categories. Example:
     * "iron_crossbow" stops at CROSSBOW before the bow test, and "halberd" becomes
     * ARMOR_PIERCING_POLEARM before the spear list is reached.
     */
    public static Optional<WeaponCategory> resolveWeaponCategory(ItemStack stack) {
        ResourceLocation id = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (id == null || !SUPPORTED_WEAPON_NAMESPACES.contains(id.m_135827_())) {
            return Optional.empty();
        }

        String path = id.m_135815_().toLowerCase(Locale.ROOT);
        if (containsAny(path, "pistol", "handgun", "revolver")) {
            return Optional.of(WeaponCategory.PISTOL);
        }
        if (containsAny(path, "rifle", "musket", "arquebus", "carbine")) {
            return Optional.of(WeaponCategory.RIFLE);
        }
        if (containsAny(path, "crossbow")) {
            return Optional.of(WeaponCategory.CROSSBOW);
        }
        // The endsWith test catches plain bows, and crossbows were already taken above.
        if (containsAny(path, "longbow") || path.endsWith("bow")) {
            return Optional.of(WeaponCategory.BOW);
        }
        if (containsAny(path, "trident")) {
            return Optional.of(WeaponCategory.TRIDENT);
        }
        if (containsAny(path, "scythe", "sickle")) {
            return Optional.of(WeaponCategory.SCYTHE);
        }
        // This must precede the general dagger check, or "piercing_dagger" and "fang_dagger" would
        // fall into DAGGER.
        if (containsAny(path, "rondel", "stiletto", "piercing_dagger", "fang_dagger")) {
            return Optional.of(WeaponCategory.PIERCING_DAGGER);
        }
        if (containsAny(path, "dagger", "knife", "short_seax", "long_seax", "wakizashi")) {
            return Optional.of(WeaponCategory.DAGGER);
        }
        if (containsAny(path, "estoc")) {
            return Optional.of(WeaponCategory.THRUSTING_SWORD);
        }
        if (containsAny(path, "rapier", "sidesword")) {
            return Optional.of(WeaponCategory.RAPIER);
        }
        // This precedes SPEAR and PICKAXE, so "halberd" is not treated as a spear and "war_pick"
        // does not reach the "_pick" test.
        if (containsAny(path, "crow_beak", "lucern", "war_pick", "military_pick",
                "halberd", "lochaber", "bec_de_corbin")) {
            return Optional.of(WeaponCategory.ARMOR_PIERCING_POLEARM);
        }
        if (containsAny(path, "spear", "lance", "pike", "yari", "naginata",
                "glaive", "partisan", "voulge", "guisarme", "billhook",
                "fauchard", "military_fork")) {
            return Optional.of(WeaponCategory.SPEAR);
        }
        // This runs before the plain axe check because "greataxe" also contains "axe".
        // "executioners_sword" is excluded here so it falls through to HEAVY_SWORD.
        if (containsAny(path, "greataxe", "great_axe", "executioner", "gallowglass", "two_handed_axe")
                && !containsAny(path, "executioners_sword")) {
            return Optional.of(WeaponCategory.HEAVY_AXE);
        }
        // "pickaxe" contains "axe"; leave those for the pickaxe check below
        if (containsAny(path, "axe", "hatchet", "tomahawk") && !containsAny(path, "pickaxe")) {
            return Optional.of(WeaponCategory.AXE);
        }
        // This comes before SWORD because "greatsword" and "bastard_sword" also contain "sword".
        if (containsAny(path, "greatsword", "great_sword", "zweihander", "claymore",
                "bastardsword", "bastard_sword", "two_handed_messer", "executioners_sword",
                "grand_falchion")) {
            return Optional.of(WeaponCategory.HEAVY_SWORD);
        }
        if (containsAny(path, "katana", "tachi", "uchigatana", "katzbalger", "sword",
                "saber", "sabre", "falchion", "messer", "cutlass",
                "scimitar", "blade")) {
            return Optional.of(WeaponCategory.SWORD);
        }
        if (containsAny(path, "hammer", "mace", "morningstar", "morning_star", "maul",
                "club", "goedendag", "kanabo")) {
            return Optional.of(WeaponCategory.HAMMER);
        }
        // Pickaxes arrive here because the axe check skips them. "_pick" also catches other pick
        // names not already taken by war_pick or military_pick.
        if (containsAny(path, "pickaxe", "_pick")) {
            return Optional.of(WeaponCategory.PICKAXE);
        }
        if (containsAny(path, "staff", "scepter", "cane")) {
            return Optional.of(WeaponCategory.STAFF);
        }
        // A path that matches no group returns empty even inside a supported namespace.
        return Optional.empty();
    }

    /**
     * Ninja items use a light soft table and straw hats and kimonos a lighter one. Every other
     * samurai item gets -1.0 with HARD, the same in every slot, since no slot table is consulted.
     */
    private static Optional<ArmorStats> resolveSamuraiArmor(String path, EquipmentSlot slot) {
        if (containsAny(path, "ninja")) {
            return Optional.of(soft(slot, 1.5, 2.5, 2.0, 1.5));
        }
        if (containsAny(path, "straw_hat", "kimono")) {
            return Optional.of(soft(slot, 0.5, 1.0, 0.8, 0.5));
        }
        return Optional.of(new ArmorStats(-1.0, ArmorResponse.HARD));
    }

    private static Optional<ArmorStats> resolveDungeonsArmor(String path, EquipmentSlot slot) {
        // Example: "titan_chestplate" becomes "titan", which is in DUNGEONS_HEAVY, so CHEST gets
        // 15.0 hard.
        String set = armorSetName(path);
        if (DUNGEONS_CLOTH.contains(set)) {
            return Optional.of(soft(slot, 0.8, 1.5, 1.0, 0.8));
        }
        if (DUNGEONS_PADDED.contains(set)) {
            return Optional.of(soft(slot, 2.0, 3.5, 2.8, 1.8));
        }
        // This must come before the "dragon" test, which every dragonsteel name would also pass.
        if (set.contains("dragonsteel")) {
            return Optional.of(hard(slot, 18.0, 20.0, 18.0, 14.0));
        }
        if (set.contains("dragon")) {
            return Optional.of(hard(slot, 11.0, 13.0, 11.0, 9.0));
        }
        if (DUNGEONS_HEAVY.contains(set)) {
            return Optional.of(hard(slot, 13.0, 15.0, 13.0, 10.0));
        }
        // Unlisted sets fall back to medium hard armor, so this resolver never returns empty.
        return Optional.of(hard(slot, 10.0, 12.0, 10.0, 8.0));
    }

    private static Optional<ArmorStats> resolveEpicKnightsArmor(String path, EquipmentSlot slot) {
        // Horse armor returns empty, so no stats are produced for it.
        if (containsAny(path, "horse_armor")) {
            return Optional.empty();
        }
        // Decorations get the NONE response with 0.0 defense in every slot.
        if (containsAny(path, "_decoration", "ecranche_decoration", "rondel_decoration")) {
            return Optional.of(stats(slot, ArmorResponse.NONE, 0.0, 0.0, 0.0, 0.0));
        }

        // Both flags are computed once and shared by the mail and plate branches.
        boolean rusted = containsAny(path, "rusted");
        boolean gilded = containsAny(path, "gilded", "ceremonial");
        // This is checked before the cloth list so "mail_coif" counts as mail rather than being
        // caught by "coif". Rusted overrides gilded, and gilded mail adds 1.0 per slot, for
        // example CHEST 8.0 instead of 7.0.
        if (containsAny(path, "chainmail", "chain_mail", "mail_coif")) {
            if (rusted) {
                return Optional.of(stats(slot, ArmorResponse.MAIL, 4.0, 5.0, 4.5, 3.0));
            }
            return Optional.of(stats(slot, ArmorResponse.MAIL,
                    gilded ? 7.0 : 6.0,
                    gilded ? 8.0 : 7.0,
                    gilded ? 7.5 : 6.5,
                    gilded ? 6.0 : 5.0));
        }
        if (containsAny(path, "coif", "gambeson", "pantyhose", "tunic", "shoes",
                "straw_hat", "fancy_hat", "condottiero_cap", "puff_and_slash")) {
            // "chained_gambeson" also contains "gambeson", so it is tested inside this branch to
            // get the heavier soft table.
            if (containsAny(path, "chained_gambeson")) {
                return Optional.of(soft(slot, 4.0, 5.0, 4.0, 3.0));
            }
            return Optional.of(soft(slot, 1.0, 1.5, 1.0, 0.8));
        }
        // Rusted plate gets a fixed table before any helmet type is considered, while rusted cloth
        // was already returned above.
        if (rusted) {
            return Optional.of(hard(slot, 7.0, 8.0, 7.0, 5.0));
        }
        if (containsAny(path, "stechhelm")) {
            return Optional.of(hard(slot, 16.0, 18.0, 16.0, 13.0));
        }
        // "grand_bascinet" is listed here so it is caught before the general "bascinet" check
        // below.
        if (containsAny(path, "armet", "greathelm", "grand_bascinet")) {
            return Optional.of(hard(slot, 13.0, 15.0, 13.0, 10.0));
        }
        // Open variants come before the general list, so "opened_sallet" gets 9/11/9/8 instead of
        // being matched by "sallet".
        if (containsAny(path, "kettlehat", "shishak", "opened_sallet",
                "without_visor", "without_neck_protection")) {
            return Optional.of(hard(slot, 9.0, 11.0, 9.0, 8.0));
        }
        if (containsAny(path, "sallet", "barbute", "bascinet", "helmet", "half_armor")) {
            return Optional.of(hard(slot, 12.0, 14.0, 12.0, 10.0));
        }
        // Unrecognised items here return empty, unlike the resolvers for the other namespaces.
        return Optional.empty();
    }

    /**
     * Paths with these three keywords are hard, and all other paths get the soft table.
     */
    private static Optional<ArmorStats> resolveIronSpellbooksArmor(String path, EquipmentSlot slot) {
        if (containsAny(path, "paladin", "infernal_sorcerer", "netherite_mage")) {
            return Optional.of(hard(slot, 8.0, 10.0, 8.0, 6.0));
        }
        return Optional.of(soft(slot, 1.5, 2.5, 2.0, 1.5));
    }

    /**
     * Soft keywords are checked first, so a path with both "mage" and "mechanized_exoskeleton"
     * would be soft.
     */
    private static Optional<ArmorStats> resolveTravelOpticsArmor(String path, EquipmentSlot slot) {
        if (containsAny(path, "hide", "mage", "forlorn")) {
            return Optional.of(soft(slot, 2.0, 3.5, 2.8, 1.8));
        }
        if (containsAny(path, "mechanized_exoskeleton")) {
            return Optional.of(hard(slot, 13.0, 15.0, 13.0, 10.0));
        }
        return Optional.of(hard(slot, 10.0, 12.0, 10.0, 8.0));
    }

    private static Optional<ArmorStats> resolveAlexCavesArmor(String path, EquipmentSlot slot) {
        // These three keywords get the lightest soft table, and the rest are hard.
        if (containsAny(path, "hazmat", "gingerbread", "rainbounce")) {
            return Optional.of(soft(slot, 0.8, 1.5, 1.0, 0.8));
        }
        return Optional.of(hard(slot, 8.0, 10.0, 8.0, 6.0));
    }

    private static Optional<ArmorStats> resolveAlexMobsArmor(String path, EquipmentSlot slot) {
        // Only "rocky" items are hard, and everything else in this namespace is soft.
        if (containsAny(path, "rocky")) {
            return Optional.of(hard(slot, 7.0, 9.0, 7.0, 5.0));
        }
        return Optional.of(soft(slot, 1.5, 2.5, 2.0, 1.5));
    }

    private static Optional<ArmorStats> resolveCreateArmor(String path, EquipmentSlot slot) {
        // Items prefixed cardboard_ get a near-zero soft table, and all others are hard.
        if (path.startsWith("cardboard_")) {
            return Optional.of(soft(slot, 0.2, 0.4, 0.3, 0.2));
        }
        return Optional.of(hard(slot, 7.0, 9.0, 7.0, 5.0));
    }

    /**
     * Wraps stats with the HARD response, with the four defenses ordered head, chest, legs, feet.
     */
    private static ArmorStats hard(
            EquipmentSlot slot,
            double headDefense,
            double chestDefense,
            double legsDefense,
            double feetDefense
    ) {
        return stats(slot, ArmorResponse.HARD, headDefense, chestDefense, legsDefense, feetDefense);
    }

    /**
     * Wraps stats with the SOFT response, using the same head, chest, legs, feet order.
     */
    private static ArmorStats soft(
            EquipmentSlot slot,
            double headDefense,
            double chestDefense,
            double legsDefense,
            double feetDefense
    ) {
        return stats(slot, ArmorResponse.SOFT, headDefense, chestDefense, legsDefense, feetDefense);
    }

    private static ArmorStats stats(
            EquipmentSlot slot,
            ArmorResponse response,
            double headDefense,
            double chestDefense,
            double legsDefense,
            double feetDefense
    ) {
        // Only the value for the given slot is kept, and any other slot gets 0.0 whatever the
        // table says.
        double defense = switch (slot) {
            case HEAD -> headDefense;
            case CHEST -> chestDefense;
            case LEGS -> legsDefense;
            case FEET -> feetDefense;
            default -> 0.0;
        };
        return new ArmorStats(defense, response);
    }

    private static String armorSetName(String path) {
        // Removes only one trailing slot word, and a path with any other ending comes back
        // unchanged.
        return path.replaceFirst("_(helmet|chestplate|leggings|boots)$", "");
    }

    /**
     * This is a plain substring test, so a needle matches anywhere in value, and it returns false
     * when no needles are given.
     */
    private static boolean containsAny(String value, String... needles) {
        for (String needle : needles) {
            if (value.contains(needle)) {
                return true;
            }
        }
        return false;
    }
}
