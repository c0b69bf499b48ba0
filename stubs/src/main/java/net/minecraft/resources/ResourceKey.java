// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.resources;

import net.minecraft.core.Registry;

public class ResourceKey<T> implements Comparable<ResourceKey<?>> {
    private static final ResourceLocation ROOT = new ResourceLocation("root");
    private final ResourceLocation registryName;
    private final ResourceLocation location;

    private ResourceKey(ResourceLocation registryName, ResourceLocation location) {
        this.registryName = registryName;
        this.location = location;
    }

    /** create(registryKey, id) */
    public static <T> ResourceKey<T> m_135785_(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id) {
        // Builds a new object on each call, whereas the game interns keys so equal ones are one
        // instance; here only equals, not ==, matches two equal keys.
        return new ResourceKey<>(registryKey.location, id);
    }

    /** createRegistryKey(id): the key naming a registry. */
    public static <T> ResourceKey<Registry<T>> m_135788_(ResourceLocation id) {
        return new ResourceKey<>(ROOT, id);
    }

    /** location() */
    public ResourceLocation m_135782_() { return location; }

    /** The id of the registry this key belongs to (stand-in accessor). */
    public ResourceLocation registry() { return registryName; }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ResourceKey<?> other && registryName.equals(other.registryName) && location.equals(other.location);
    }

    @Override
    public int hashCode() { return 31 * registryName.hashCode() + location.hashCode(); }

    @Override
    public String toString() { return "ResourceKey[" + registryName + " / " + location + "]"; }

    @Override
    public int compareTo(ResourceKey<?> other) {
        int byRegistry = registryName.compareTo(other.registryName);
        return byRegistry != 0 ? byRegistry : location.compareTo(other.location);
    }
}
