// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.registries;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraftforge.registries.tags.ITagManager;

import org.jetbrains.annotations.Nullable;

/** Stand-in: the one implementation of IForgeRegistry; every registry by its name. */
public final class ForgeRegistry<V> implements IForgeRegistry<V> {
    /**
     * Keeps one registry per registry name in this static map, made on first use by create or
     * byKey. Each registry holds an insertion-ordered id-to-value map, a reverse map by object
     * identity, resource keys and noted tag names, all guarded by the registry's own lock.
     * Registering an id again replaces its value and drops the old value from the reverse map.
     */
    private static final Map<ResourceLocation, ForgeRegistry<?>> ALL = new LinkedHashMap<>();

    private final ResourceKey<Registry<V>> key;
    private final ResourceLocation defaultKey;
    private final Map<ResourceLocation, V> byId = new LinkedHashMap<>();
    private final Map<V, ResourceLocation> byValue = new IdentityHashMap<>();
    private final Map<ResourceLocation, ResourceKey<V>> resourceKeys = new LinkedHashMap<>();
    private final Set<TagKey<V>> tagNames = new LinkedHashSet<>();
    private final ITagManager<V> tagManager = new ITagManager<>() {
        @Override
        public Stream<TagKey<V>> getTagNames() {
            synchronized (ForgeRegistry.this) {
                return new ArrayList<>(tagNames).stream();
            }
        }

        @Override
        public Iterator<Object> iterator() {
            return getTagNames().<Object>map(t -> t).iterator();
        }
    };

    private ForgeRegistry(ResourceKey<Registry<V>> key, @Nullable ResourceLocation defaultKey) {
        this.key = key;
        this.defaultKey = defaultKey;
    }

    @SuppressWarnings("unchecked")
    static synchronized <V> ForgeRegistry<V> create(ResourceKey<? extends Registry<V>> key, @Nullable String defaultKey) {
        ResourceLocation name = key.m_135782_();
        ForgeRegistry<?> existing = ALL.get(name);
        if (existing != null) {
            return (ForgeRegistry<V>) existing;
        }
        ForgeRegistry<V> made = new ForgeRegistry<>((ResourceKey<Registry<V>>) key,
                defaultKey == null ? null : new ResourceLocation(defaultKey));
        ALL.put(name, made);
        return made;
    }

    /** The registry with that registry key's name, made empty on first use (e.g. creative_mode_tab). */
    public static <V> ForgeRegistry<V> byKey(ResourceKey<? extends Registry<V>> key) {
        ForgeRegistries.init();
        return create(key, null);
    }

    public static synchronized List<ForgeRegistry<?>> all() {
        ForgeRegistries.init();
        return List.copyOf(ALL.values());
    }

    /** Stand-in: records a tag name for tags().getTagNames(); the tag loader should call this for every tag it reads. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void noteTag(TagKey<?> tag) {
        ForgeRegistry registry = byKey((ResourceKey) tag.f_203867_());
        synchronized (registry) {
            registry.tagNames.add(tag);
        }
    }

    // Registries names only the registry keys the mod uses; the others are made from one of them. Only
    // location() of a registry key is used by the stand-in, so the parent given here does not matter.
    @SuppressWarnings({"unchecked", "rawtypes"})
    static <T> ResourceKey<Registry<T>> registryKey(String path) {
        return ResourceKey.m_135785_((ResourceKey) Registries.f_256913_, new ResourceLocation("minecraft", path));
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public synchronized void register(ResourceLocation id, V value) {
        V old = byId.put(id, value);
        if (old != null && old != value) {
            byValue.remove(old);
        }
        byValue.put(value, id);
        resourceKeys.computeIfAbsent(id, i -> ResourceKey.m_135785_(key, i));
    }

    @Override
    public synchronized boolean containsKey(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    @Nullable
    public synchronized V getValue(ResourceLocation id) {
        V value = byId.get(id);
        // An unknown id falls back to the default id. For example, in items an unknown id gives
        // the value under minecraft:air, or null while air is not registered.
        return value != null || defaultKey == null ? value : byId.get(defaultKey);
    }

    @Override
    @Nullable
    public synchronized ResourceLocation getKey(V value) {
        return byValue.get(value);
    }

    @Override
    public synchronized Set<ResourceLocation> getKeys() {
        return Set.copyOf(byId.keySet());
    }

    @Override
    public synchronized Collection<V> getValues() {
        return List.copyOf(byId.values());
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        Set<Map.Entry<ResourceKey<V>, V>> entries = new LinkedHashSet<>();
        byId.forEach((id, value) -> entries.add(new AbstractMap.SimpleImmutableEntry<>(resourceKeys.get(id), value)));
        return entries;
    }

    @Override
    public ITagManager<V> tags() {
        return tagManager;
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
