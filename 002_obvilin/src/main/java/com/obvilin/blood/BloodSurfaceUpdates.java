/*
 * Tracks, per level, a monotonically increasing change counter so callers can tell whether
 * anything inside a box has changed since they last looked. Block edits are stamped on 4x4x4
 * cells, and chunk events (only for levels whose f_46443_ flag is set) are stamped on chunk
 * columns. `revision` returns the highest stamp touching a box. A tracker is created only by
 * `revision` or `sequence`, so changes reported before a level is first queried are dropped. The
 * WeakHashMap lets a tracker go away with its level.
 */
package com.obvilin.blood;

import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.level.ChunkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class BloodSurfaceUpdates {
    private static final Map<Level, Tracker> TRACKERS = new WeakHashMap<>();

    private BloodSurfaceUpdates() {
    }

    /**
     * Does nothing for a level that has never been queried; its first later `revision` call starts
     * from zero anyway.
     */
    public static void changed(Level level, BlockPos position) {
        Tracker tracker = TRACKERS.get(level);
        if (tracker != null) {
            tracker.changedBlock(position);
        }
    }

    @SubscribeEvent
    public static void chunkChanged(ChunkEvent event) {
        if (event.getLevel() instanceof Level level && level.f_46443_) {
            Tracker tracker = TRACKERS.get(level);
            if (tracker != null) {
                tracker.changed(event.getChunk().m_7697_().f_45578_, event.getChunk().m_7697_().f_45579_);
            }
        }
    }

    /**
     * Callers compare the returned value with one they cached earlier; a larger value means some
     * chunk column or cell overlapping `bounds` changed, or history was reset.
     */
    public static long revision(Level level, AABB bounds) {
        return TRACKERS.computeIfAbsent(level, ignored -> new Tracker()).revision(bounds);
    }

    public static long sequence(Level level) {
        return TRACKERS.computeIfAbsent(level, ignored -> new Tracker()).sequence;
    }

    /**
     * `sequence` only grows, so every stamp is unique and newer changes always compare higher.
     */
    public static final class Tracker {
        private long sequence;
        private long resetRevision;
        private final Long2LongOpenHashMap revisions = new Long2LongOpenHashMap();
        private final Long2LongOpenHashMap cells = new Long2LongOpenHashMap();

        public void changed(int chunkX, int chunkZ) {
            // Trimming runs before the put, so the new entry survives and gets a stamp above the
            // new reset revision.
            boundHistory();
            revisions.put(key(chunkX, chunkZ), ++sequence);
        }

        public void changedBlock(BlockPos position) {
            boundHistory();
            // Block changes are tracked in 4x4x4 cells.
            cells.put(BlockPos.m_121882_(
                    position.m_123341_() >> 2,
                    position.m_123342_() >> 2,
                    position.m_123343_() >> 2
            ), ++sequence);
        }

        // Drops all history once it grows too large; the reset revision invalidates every cached area.
        private void boundHistory() {
            if (cells.size() >= 32768
                    || revisions.size() >= 8192) {
                cells.clear();
                revisions.clear();
                resetRevision = ++sequence;
            }
        }

        public long revision(AABB bounds) {
            long result = resetRevision;
            // The shift on the floored coordinate rounds toward negative infinity, so -0.5 gives
            // chunk -1, not 0. For minX 5.3 and maxX 20.0, chunks 0..1 are scanned. Missing keys
            // read as 0, fastutil's default return value.
            for (int x = (int) Math.floor(bounds.f_82288_) >> 4; x <= (int) Math.floor(bounds.f_82291_) >> 4; x++) {
                for (int z = (int) Math.floor(bounds.f_82290_) >> 4; z <= (int) Math.floor(bounds.f_82293_) >> 4; z++) {
                    result = Math.max(result, revisions.get(key(x, z)));
                }
            }
            // The same box is scanned again at cell size 4; for x from 5.3 to 20.0 that is cells
            // 1..5, across every y and z cell too.
            for (int x = (int) Math.floor(bounds.f_82288_) >> 2;
                    x <= (int) Math.floor(bounds.f_82291_) >> 2; x++) {
                for (int y = (int) Math.floor(bounds.f_82289_) >> 2;
                        y <= (int) Math.floor(bounds.f_82292_) >> 2; y++) {
                    for (int z = (int) Math.floor(bounds.f_82290_) >> 2;
                            z <= (int) Math.floor(bounds.f_82293_) >> 2; z++) {
                        result = Math.max(result, cells.get(BlockPos.m_121882_(x, y, z)));
                    }
                }
            }
            return result;
        }

        // Packs chunk coordinates into one long: x in the high half, z in the low half.
        private static long key(int x, int z) {
            // The mask keeps a negative z from sign-extending over x; key(1, -1) is
            // 0x00000001FFFFFFFF.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }
    }

}
