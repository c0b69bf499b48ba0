/*
 * Caches block collision boxes and light values for blood surfaces, keyed by packed block position
 * in two static maps shared by all callers. Every lookup first calls prepare, which empties both
 * maps when the level, the game time or the BloodSurfaceUpdates sequence changes, so entries never
 * outlive one tick or surface change. Unloading the cached level clears them as well. Each map
 * stops taking new entries at 4096, but misses beyond that are still answered by computing
 * directly.
 */
package com.obvilin.client;

import com.obvilin.blood.BloodSurfaceUpdates;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class BloodSurfaceCache {
    private static final int MAX_BLOCKS = 4096;
    private static final Long2ObjectOpenHashMap<List<AABB>> BOXES = new Long2ObjectOpenHashMap<>();
    private static final Long2IntOpenHashMap LIGHTS = new Long2IntOpenHashMap();
    private static ClientLevel world;
    private static long tick;
    private static long revision;
    private static long queries;
    private static long loads;
    private static long lightQueries;
    private static long lightLoads;

    private BloodSurfaceCache() {}

    static List<AABB> boxes(ClientLevel level, BlockPos pos) {
        prepare(level);
        queries++;
        long key = pos.m_121878_();
        List<AABB> cached = BOXES.get(key);
        if (cached != null) return cached;
        loads++;
        // Positions in unloaded areas give an empty list without reading the block, and that empty
        // list is cached like any other result.
        List<AABB> result = level.m_46805_(pos) ? level.m_8055_(pos).m_60812_(level, pos).m_83299_() : List.of();
        if (BOXES.size() < MAX_BLOCKS) BOXES.put(key, result);
        return result;
    }

    static int light(ClientLevel level, BlockPos pos, IntSupplier nativeProbe) {
        prepare(level);
        lightQueries++;
        long key = pos.m_121878_();
        // The containsKey check is needed because the primitive map returns a default value for
        // missing keys, so a cached 0 could not be told apart from a miss.
        if (LIGHTS.containsKey(key)) return LIGHTS.get(key);
        lightLoads++;
        // The light value itself comes from the caller's probe; this cache only stores it for the
        // rest of the tick.
        int value = nativeProbe.getAsInt();
        if (LIGHTS.size() < MAX_BLOCKS) LIGHTS.put(key, value);
        return value;
    }

    // Cached entries are valid only for one level, game tick and surface revision.
    private static void prepare(ClientLevel level) {
        long now = level.m_46467_();
        long current = BloodSurfaceUpdates.sequence(level);
        if (world != level || tick != now || revision != current) {
            BOXES.clear();
            LIGHTS.clear();
            world = level;
            tick = now;
            revision = current;
        }
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the cached level clears the maps; unloading any other level leaves them as they
        // are.
        if (event.getLevel() == world) {
            BOXES.clear();
            LIGHTS.clear();
            world = null;
        }
    }
}
