package com.obvilin.blood;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** Per-chunk revision counters used to invalidate cached blood surfaces. */
public final class BloodSurfaceUpdates {
    /**
     * Weak keys let discarded levels be collected. WeakHashMap itself is not synchronized.
     */
    private static final Map<Level, Tracker> TRACKERS = new WeakHashMap<>();

    private BloodSurfaceUpdates() {}

    public static void changed(Level level, BlockPos pos) {
        Tracker tracker = TRACKERS.get(level);
        // Changes are recorded only once a tracker exists, and only revision or sequence creates one.
        if (tracker != null) tracker.changed(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
    }

    public static long revision(Level level, AABB bounds) {
        return TRACKERS.computeIfAbsent(level, ignored -> new Tracker()).revision(bounds);
    }

    /**
     * The level's latest change number. It only grows, so any recorded change anywhere in the
     * level gives a larger value.
     */
    public static long sequence(Level level) {
        return TRACKERS.computeIfAbsent(level, ignored -> new Tracker()).sequence;
    }

    public static final class Tracker {
        private long sequence;
        private final Map<Long, Long> revisions = new HashMap<>();

        public void changed(int x, int z) {
            // Every change takes a fresh sequence number, so a chunk's revision only grows.
            revisions.put(key(x, z), ++sequence);
        }

        public long revision(AABB bounds) {
            long result = 0L;
            // Block coordinates shift right by 4 into chunk coordinates. The result is the highest
            // revision among the covered chunks, or 0 if none changed.
            for (int x = (int)Math.floor(bounds.f_82288_) >> 4; x <= (int)Math.floor(bounds.f_82291_) >> 4; x++) {
                for (int z = (int)Math.floor(bounds.f_82290_) >> 4; z <= (int)Math.floor(bounds.f_82293_) >> 4; z++) {
                    result = Math.max(result, revisions.getOrDefault(key(x, z), 0L));
                }
            }
            return result;
        }

        private static long key(int x, int z) {
            // Masking z stops a negative z from sign-extending over the x half of the key.
            return (long)x << 32 | z & 0xFFFFFFFFL;
        }
    }
}
