// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    /** asItem() */
    Item m_5456_();
}
