// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;

public abstract class CollectionTag<T extends Tag> extends AbstractList<T> implements Tag {
}
