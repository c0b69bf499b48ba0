// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

public interface RegistryAccess {
    /** registryOrThrow(key) */
    <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key);

    /** Stand-in: the one registry access of the game. Built-in registries are the Forge-backed ones; any other
     *  registry (damage_type...) is a map-backed registry created on first request and filled with register(). */
    static RegistryAccess standInGlobal() { return StandInGlobal.INSTANCE; }

    final class StandInGlobal implements RegistryAccess {
        private static final StandInGlobal INSTANCE = new StandInGlobal();
        private final Map<ResourceKey<?>, Registry<?>> registries = new ConcurrentHashMap<>();

        private StandInGlobal() {
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
            return (Registry<E>) registries.computeIfAbsent(key, k -> {
                Registry<E> builtIn = BuiltInRegistries.standInRegistry(key);
                return builtIn != null ? builtIn : new MappedRegistry<>((ResourceKey) key);
            });
        }
    }
}
