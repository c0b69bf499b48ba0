// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core.registries;

import java.util.Iterator;
import java.util.Set;
import java.util.function.Supplier;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.IForgeRegistry;
import org.jetbrains.annotations.Nullable;

/** Stand-in: a vanilla registry view over the matching Forge registry, so both answer the same ids. */
public class ForgeBackedRegistry<T> implements DefaultedRegistry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Supplier<IForgeRegistry<T>> forge;
    private final @Nullable ResourceLocation defaultKey;

    public ForgeBackedRegistry(ResourceKey<? extends Registry<T>> key, Supplier<IForgeRegistry<T>> forge,
                               @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.forge = forge;
        this.defaultKey = defaultKey;
    }

    @Override
    public @Nullable ResourceLocation m_7981_(T value) {
        ResourceLocation id = forge.get().getKey(value);
        return id != null ? id : defaultKey;
    }

    @Override
    public ResourceLocation defaultKey() { return defaultKey; }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    @Override
    public @Nullable T get(ResourceLocation id) {
        // An unknown id gives null here even when a default id is set, unlike the game's defaulted
        // registries, which answer their default value.
        IForgeRegistry<T> registry = forge.get();
        return registry.containsKey(id) ? registry.getValue(id) : null;
    }

    @Override
    public void register(ResourceLocation id, T value) { forge.get().register(id, value); }

    @Override
    public Set<ResourceLocation> keySet() { return forge.get().getKeys(); }

    @Override
    public Iterator<T> iterator() { return forge.get().iterator(); }

    @Override
    public String toString() { return "Registry[" + key.m_135782_() + "]"; }
}
