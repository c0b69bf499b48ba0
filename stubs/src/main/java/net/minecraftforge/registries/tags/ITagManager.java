// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.registries.tags;

import java.util.stream.Stream;

import net.minecraft.tags.TagKey;

public interface ITagManager<V> extends Iterable<Object> {
    /** The tags known for this registry. */
    Stream<TagKey<V>> getTagNames();
}
