// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public enum CapabilityManager {
    INSTANCE;

    private final Map<String, Capability<?>> byName = new ConcurrentHashMap<>();

    public static <T> Capability<T> get(CapabilityToken<T> type) {
        return INSTANCE.byName(type.getType());
    }

    @SuppressWarnings("unchecked")
    <T> Capability<T> byName(String name) {
        return (Capability<T>) byName.computeIfAbsent(name, Capability::new);
    }
}
