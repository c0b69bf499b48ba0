// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/** Posted on the game bus with the saved ids a registry no longer knows; listeners may remap them. */
public class MissingMappingsEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final List<Mapping<?>> mappings = new ArrayList<>();

    public MissingMappingsEvent(ResourceKey<? extends Registry<?>> registryKey, Collection<ResourceLocation> missingIds) {
        this.registryKey = registryKey;
        for (ResourceLocation id : missingIds) {
            mappings.add(new Mapping<>(id));
        }
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> List<Mapping<T>> getMappings(ResourceKey<? extends Registry<T>> key, String namespace) {
        if (!key.m_135782_().equals(registryKey.m_135782_())) {
            return List.of();
        }
        List<Mapping<T>> result = new ArrayList<>();
        for (Mapping<?> mapping : mappings) {
            if (mapping.getKey().m_135827_().equals(namespace)) {
                result.add((Mapping) mapping);
            }
        }
        return result;
    }

    /** Stand-in: all mappings, to read the remap targets back. */
    public List<Mapping<?>> getAllMappings() {
        return List.copyOf(mappings);
    }

    public static class Mapping<T> {
        private final ResourceLocation key;
        private T target;

        Mapping(ResourceLocation key) {
            this.key = key;
        }

        public ResourceLocation getKey() {
            return key;
        }

        public void remap(T newTarget) {
            target = newTarget;
        }

        /** Stand-in: the remap target, null when not remapped. */
        @Nullable
        public T remapTarget() {
            return target;
        }
    }
}
