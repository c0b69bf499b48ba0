// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Stand-in: a registry kept in two maps (id to value and value to id). */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceLocation, T> byId = new LinkedHashMap<>();
    private final Map<T, ResourceLocation> byValue = new java.util.IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override
    public @Nullable ResourceLocation m_7981_(T value) { return byValue.get(value); }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public @Nullable T get(ResourceLocation id) { return byId.get(id); }

    @Override
    public synchronized void register(ResourceLocation id, T value) {
        T old = byId.put(id, value);
        if (old != null) byValue.remove(old);
        byValue.put(value, id);
    }

    @Override
    public Set<ResourceLocation> keySet() { return java.util.Collections.unmodifiableSet(byId.keySet()); }

    @Override
    public Iterator<T> iterator() { return java.util.Collections.unmodifiableCollection(byId.values()).iterator(); }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
