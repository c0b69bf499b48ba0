// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A tag name within one registry: f_203867_ = registry key, f_203868_ = tag id (location()). */
public record TagKey<T>(ResourceKey<? extends Registry<T>> f_203867_, ResourceLocation f_203868_) {
    /** create(registryKey, id) */
    public static <T> TagKey<T> m_203882_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        return new TagKey<>(registryKey, id);
    }

    @Override
    public String toString() { return "TagKey[" + f_203867_.m_135782_() + " / " + f_203868_ + "]"; }
}
