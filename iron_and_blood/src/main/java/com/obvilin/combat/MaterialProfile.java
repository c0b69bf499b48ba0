/*
 * Maps an item stack to one of a fixed set of material profiles, each carrying multipliers for
 * damage, for weapon, tool and armor durability, and for contact wear. resolve first tries the
 * tic_materials NBT of items in the tconstruct namespace, then falls back to the item's registry
 * path. Both routes go through resolvePath, which tests underscore-delimited tokens in a fixed
 * priority order. The result is null when nothing matches, so callers must handle an unknown
 * material.
 */
package com.obvilin.combat;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Constructor order per constant is damage, weapon durability, tool durability, armor durability,
 * contact wear; IRON holds 1.00 in every column, so the other rows can be read directly against
 * it.
 */
public enum MaterialProfile {
    WOOD(0.35D, 0.25D, 0.25D, 0.25D, 1.40D),
    STONE(0.75D, 0.45D, 0.45D, 0.45D, 1.20D),
    SANDSTONE(0.55D, 0.35D, 0.35D, 0.35D, 1.35D),
    TIN(0.55D, 0.40D, 0.40D, 0.40D, 1.25D),
    COPPER(0.72D, 0.60D, 0.60D, 0.60D, 1.15D),
    BRONZE(0.85D, 0.85D, 0.85D, 0.85D, 1.05D),
    GOLD(0.60D, 0.15D, 0.15D, 0.15D, 1.30D),
    IRON(1.00D, 1.00D, 1.00D, 1.00D, 1.00D),
    STEEL(1.08D, 1.35D, 1.35D, 1.35D, 0.85D),
    BLACK_STEEL(1.15D, 2.00D, 2.00D, 2.00D, 0.70D),
    SILVER(0.90D, 0.70D, 0.70D, 0.70D, 1.10D),
    COBALT(1.05D, 1.40D, 1.40D, 1.40D, 0.85D),
    TITANIUM(1.20D, 2.00D, 2.00D, 2.00D, 0.65D),
    JADE(0.95D, 0.90D, 0.90D, 0.90D, 1.05D),
    HEMATITE(1.00D, 1.10D, 1.10D, 1.20D, 0.95D),
    EBONY(1.10D, 1.30D, 1.30D, 1.30D, 0.90D),
    NEPTUNIUM(1.15D, 1.50D, 1.50D, 1.50D, 0.80D),
    WULFRUM(0.90D, 0.90D, 0.90D, 0.90D, 1.05D),
    DIAMOND(1.20D, 1.60D, 1.60D, 1.60D, 1.00D),
    NETHERITE(1.25D, 5.00D, 5.00D, 5.00D, 0.50D),
    AMETHYST(1.05D, 0.45D, 0.45D, 0.45D, 1.60D),
    CRYSTAL(1.10D, 0.50D, 0.50D, 0.50D, 1.60D),
    CRYOLITE(1.00D, 0.70D, 0.70D, 0.70D, 1.25D),
    OBSIDIAN(1.10D, 0.50D, 0.50D, 0.80D, 1.70D),
    BONE(0.75D, 0.55D, 0.55D, 0.55D, 1.25D),
    CHITIN(0.85D, 0.85D, 0.85D, 0.85D, 1.00D),
    DRAGONBONE(1.15D, 1.30D, 1.30D, 1.00D, 0.95D),
    DRAGONSTEEL(1.45D, 4.00D, 4.00D, 4.00D, 0.45D),
    CURSIUM(1.20D, 2.00D, 2.00D, 2.50D, 0.65D),
    IGNITIUM(1.35D, 3.50D, 3.50D, 4.00D, 0.55D),
    CRYSTALLIZED_BLOOD(1.15D, 1.20D, 1.20D, 1.20D, 0.85D),
    IRONWOOD(0.95D, 0.90D, 0.90D, 0.90D, 1.05D),
    STEELEAF(1.00D, 1.10D, 1.10D, 1.10D, 0.95D),
    KNIGHTMETAL(1.12D, 1.60D, 1.60D, 1.60D, 0.75D),
    FIERY(1.20D, 1.20D, 1.20D, 1.20D, 0.90D);

    private final double damageMultiplier;
    private final double weaponDurabilityMultiplier;
    private final double toolDurabilityMultiplier;
    private final double armorDurabilityMultiplier;
    private final double contactWearMultiplier;

    MaterialProfile(
            double damageMultiplier,
            double weaponDurabilityMultiplier,
            double toolDurabilityMultiplier,
            double armorDurabilityMultiplier,
            double contactWearMultiplier
    ) {
        this.damageMultiplier = damageMultiplier;
        this.weaponDurabilityMultiplier = weaponDurabilityMultiplier;
        this.toolDurabilityMultiplier = toolDurabilityMultiplier;
        this.armorDurabilityMultiplier = armorDurabilityMultiplier;
        this.contactWearMultiplier = contactWearMultiplier;
    }

    public double damageMultiplier() { return damageMultiplier; }
    public double weaponDurabilityMultiplier() { return weaponDurabilityMultiplier; }
    public double toolDurabilityMultiplier() { return toolDurabilityMultiplier; }
    public double armorDurabilityMultiplier() { return armorDurabilityMultiplier; }
    public double contactWearMultiplier() { return contactWearMultiplier; }
    public boolean isWood() { return this == WOOD; }

    @Nullable
    public static MaterialProfile resolve(ItemStack stack) {
        // The tconstruct check runs first, so a tool's recorded materials take precedence over
        // words in its registry path.
        MaterialProfile tinkersMaterial = resolveTinkersMaterial(stack);
        if (tinkersMaterial != null) {
            return tinkersMaterial;
        }
        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        if (key == null) {
            return null;
        }
        // The path is lowercased with Locale.ROOT so matching does not depend on the default
        // locale.
        return resolvePath(key.m_135815_().toLowerCase(Locale.ROOT));
    }

    @Nullable
    private static MaterialProfile resolveTinkersMaterial(ItemStack stack) {
        ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Only items registered under the tconstruct namespace are inspected; all others return
        // null here and go on to the path-based lookup.
        if (itemId == null || !"tconstruct".equals(itemId.m_135827_())) {
            return null;
        }
        CompoundTag root = stack.m_41783_();
        // Requires a tic_materials entry of type TAG_LIST on the stack's tag; its entries are then
        // read as TAG_STRING.
        if (root == null || !root.m_128425_("tic_materials", Tag.TAG_LIST)) {
            return null;
        }
        ListTag materials = root.m_128437_("tic_materials", Tag.TAG_STRING);
        // Entries are tried in list order, and the first one resolvePath recognizes wins;
        // unrecognized entries are skipped.
        for (int index = 0; index < materials.size(); index++) {
            String material = materials.m_128778_(index).toLowerCase(Locale.ROOT);
            int separator = material.indexOf(':');
            // Strips the namespace and any '/' variant suffix, so "tconstruct:steel/rough" becomes
            // "steel".
            String path = separator >= 0 ? material.substring(separator + 1) : material;
            int variantSeparator = path.indexOf('/');
            if (variantSeparator >= 0) {
                path = path.substring(0, variantSeparator);
            }
            MaterialProfile profile = resolvePath(path);
            if (profile != null) {
                return profile;
            }
        }
        return null;
    }

    @Nullable
    private static MaterialProfile resolvePath(String path) {
        // Order settles overlaps: compound names are tested before their parts, so
        // "black_steel_sword" returns BLACK_STEEL even though the steel test further down would
        // also match it. When a path holds two known tokens, the earlier line wins.
        if (hasToken(path, "dragonsteel")) return DRAGONSTEEL;
        if (hasToken(path, "dragonbone")) return DRAGONBONE;
        if (hasToken(path, "crystallized_blood")) return CRYSTALLIZED_BLOOD;
        if (hasToken(path, "black_steel") || hasToken(path, "blacksteel")) return BLACK_STEEL;
        if (hasToken(path, "ironwood")) return IRONWOOD;
        if (hasToken(path, "steeleaf")) return STEELEAF;
        if (hasToken(path, "knightmetal")) return KNIGHTMETAL;
        if (hasToken(path, "ignitium")) return IGNITIUM;
        if (hasToken(path, "cursium")) return CURSIUM;
        if (hasToken(path, "amethyst") || hasToken(path, "amythest")) return AMETHYST;
        if (hasToken(path, "cryolite")) return CRYOLITE;
        if (hasToken(path, "crystal")) return CRYSTAL;
        if (hasToken(path, "obsidian")) return OBSIDIAN;
        if (hasToken(path, "chitin") || hasToken(path, "myrmex")) return CHITIN;
        if (hasToken(path, "wooden") || hasToken(path, "wood")) return WOOD;
        if (hasToken(path, "sandstone")) return SANDSTONE;
        if (hasToken(path, "stone")) return STONE;
        if (hasToken(path, "tin")) return TIN;
        if (hasToken(path, "copper")) return COPPER;
        if (hasToken(path, "bronze")) return BRONZE;
        if (hasToken(path, "golden") || hasToken(path, "gold") || hasToken(path, "aurum")) return GOLD;
        if (hasToken(path, "iron")) return IRON;
        if (hasToken(path, "steel")) return STEEL;
        if (hasToken(path, "silver")) return SILVER;
        if (hasToken(path, "cobalt")) return COBALT;
        if (hasToken(path, "titanium")) return TITANIUM;
        if (hasToken(path, "jade") || hasToken(path, "jades")) return JADE;
        if (hasToken(path, "hematite")) return HEMATITE;
        if (hasToken(path, "ebony")) return EBONY;
        if (hasToken(path, "neptunium")) return NEPTUNIUM;
        if (hasToken(path, "wulfrum")) return WULFRUM;
        if (hasToken(path, "diamond")) return DIAMOND;
        if (hasToken(path, "netherite")) return NETHERITE;
        if (hasToken(path, "fiery")) return FIERY;
        if (hasToken(path, "bone")) return BONE;
        return null;
    }

    private static boolean hasToken(String path, String token) {
        // A token matches only as a whole underscore-separated segment: "iron_sword", "raw_iron"
        // and "heavy_iron_helmet" match iron, but "ironwood_sword" and "environment" do not.
        return path.equals(token)
                || path.startsWith(token + "_")
                || path.endsWith("_" + token)
                || path.contains("_" + token + "_");
    }
}
