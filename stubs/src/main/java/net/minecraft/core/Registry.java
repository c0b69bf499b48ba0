// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

public interface Registry<T> extends Iterable<T> {
    /** getHolderOrThrow(key) */
    default Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        T value = get(key.m_135782_());
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return new Holder.Reference<>(key, value);
    }

    /** getKey(value) */
    @Nullable ResourceLocation m_7981_(T value);

    // Stand-in internals (not called by the mod): lookup, registration, listing.

    ResourceKey<? extends Registry<T>> key();

    @Nullable T get(ResourceLocation id);

    void register(ResourceLocation id, T value);

    Set<ResourceLocation> keySet();
}
