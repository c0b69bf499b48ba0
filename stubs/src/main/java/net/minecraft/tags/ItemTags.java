// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

public class ItemTags {
    /** PLANKS */
    public static final TagKey<Item> f_13168_ = bind("planks");
    /** SHOVELS (a guess: a digging-tool tag) */
    public static final TagKey<Item> f_271138_ = bind("shovels");
    /** AXES */
    public static final TagKey<Item> f_271207_ = bind("axes");
    /** HOES (a guess: a digging-tool tag) */
    public static final TagKey<Item> f_271298_ = bind("hoes");
    /** PICKAXES */
    public static final TagKey<Item> f_271360_ = bind("pickaxes");
    /** SWORDS */
    public static final TagKey<Item> f_271388_ = bind("swords");

    private ItemTags() {
    }

    private static TagKey<Item> bind(String name) { return create(new ResourceLocation(name)); }

    /** Forge: an item tag key for any id. */
    public static TagKey<Item> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256913_, id); }
}
