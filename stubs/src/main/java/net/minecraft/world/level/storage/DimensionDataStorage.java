// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

/** Keeps SavedData by name; standInSave() writes each one to NBT, standInReload() drops the live objects. */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> saved = new LinkedHashMap<>();

    /** computeIfAbsent(load, create, name) */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData existing = cache.get(name);
        if (existing != null) {
            return (T) existing;
        }
        CompoundTag tag = saved.get(name);
        T data = tag != null ? load.apply(tag.m_6426_()) : create.get();
        if (data != null) {
            cache.put(name, data);
        }
        return data;
    }

    /** Writes every SavedData (dirty or not) to its NBT and marks it clean. */
    public void standInSave() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            saved.put(entry.getKey(), entry.getValue().m_7176_(new CompoundTag()));
            entry.getValue().m_77760_(false);
        }
    }

    /** Forgets the live objects; the next computeIfAbsent loads them from the saved NBT. */
    public void standInReload() {
        cache.clear();
    }

    public Map<String, CompoundTag> standInSaved() {
        return saved;
    }
}
