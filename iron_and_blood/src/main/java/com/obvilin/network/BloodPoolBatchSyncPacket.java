/*
 * Sends up to 128 blood pool states and up to 512 removal ids in one packet, with a flag marking
 * the batch as the end of a snapshot. encode writes the entry count, the flag, every entry's
 * eleven fields, then the removal count and ids; decode reads the same order and validates counts
 * and ids as it goes. On the client, handle queues every entry with
 * BloodPoolParticle.queueServerPool, then applies removals, then calls acceptServerSnapshotEnd if
 * the flag is set, all on the main thread. The constructors of the packet and of Entry enforce the
 * limits and value ranges, so every instance has passed them.
 */
package com.obvilin.network;

import com.obvilin.blood.BloodPoolFirePolicy;
import com.obvilin.client.BloodPoolParticle;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BloodPoolBatchSyncPacket(
        List<BloodPoolBatchSyncPacket.Entry> entries,
        List<Long> removals,
        boolean snapshotEnd
) {
    /**
     * Both limits are checked in the constructor and in decode, so a sender with more pools or
     * removals has to split them across several packets.
     */
    public static final int MAX_ENTRIES = 128;
    public static final int MAX_REMOVALS = 512;

    public BloodPoolBatchSyncPacket {
        // The immutable copies are taken before validation, so the checks below see exactly the
        // lists the packet keeps.
        entries = List.copyOf(entries);
        removals = List.copyOf(removals);
        if (entries.size() > MAX_ENTRIES) {
            throw new IllegalArgumentException("Blood pool batch exceeds " + MAX_ENTRIES + " entries: " + entries.size());
        }
        // Removal ids must be positive, the same rule Entry applies to its id.
        if (removals.size() > MAX_REMOVALS || removals.stream().anyMatch(id -> id == null || id <= 0L)) {
            throw new IllegalArgumentException("Invalid blood pool removal batch of size " + removals.size());
        }
    }

    public static void encode(BloodPoolBatchSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entries.size());
        // The snapshot flag goes after the entry count and before the entries, and decode reads it
        // at that same position.
        buffer.writeBoolean(packet.snapshotEnd);
        for (Entry entry : packet.entries) {
            buffer.writeLong(entry.id);
            buffer.writeDouble(entry.x);
            buffer.writeDouble(entry.y);
            buffer.writeDouble(entry.z);
            buffer.m_130130_(entry.deposits);
            buffer.writeFloat(entry.dilution);
            buffer.writeBoolean(entry.legacyOnly);
            buffer.m_130068_(entry.surfaceFace);
            // A NaN orientation is allowed by Entry and is carried through this float write as-is.
            buffer.writeFloat(entry.orientation);
            buffer.m_130130_(entry.burnTicks);
            buffer.writeBoolean(entry.burning);
        }
        // Removals follow all entries, so their count is read only after every entry has been
        // decoded.
        buffer.m_130130_(packet.removals.size());
        for (long id : packet.removals) {
            buffer.writeLong(id);
        }
    }

    public static BloodPoolBatchSyncPacket decode(FriendlyByteBuf buffer) {
        int count = buffer.m_130242_();
        // Rejected before the list is allocated; negative counts are rejected as well.
        if (count < 0 || count > MAX_ENTRIES) {
            throw new IllegalArgumentException("Invalid blood pool batch entry count: " + count);
        }
        boolean snapshotEnd = buffer.readBoolean();
        List<Entry> entries = new ArrayList<>(count);
        for (int index = 0; index < count; ++index) {
            // The reads must run in Entry's component order, which matches encode's write order;
            // each entry goes through Entry's checks, so an out-of-range value throws while
            // decoding.
            entries.add(new Entry(
                    buffer.readLong(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.m_130242_(),
                    buffer.readFloat(),
                    buffer.readBoolean(),
                    buffer.m_130066_(Direction.class),
                    buffer.readFloat(),
                    buffer.m_130242_(),
                    buffer.readBoolean()
            ));
        }
        int removalCount = buffer.m_130242_();
        if (removalCount < 0 || removalCount > MAX_REMOVALS) {
            throw new IllegalArgumentException("Invalid blood pool removal count: " + removalCount);
        }
        List<Long> removals = new ArrayList<>(removalCount);
        for (int index = 0; index < removalCount; ++index) {
            long id = buffer.readLong();
            // Each id is checked as it is read, so a bad id fails before the list is complete; the
            // constructor checks again.
            if (id <= 0L) {
                throw new IllegalArgumentException("Invalid blood pool removal id: " + id);
            }
            removals.add(id);
        }
        return new BloodPoolBatchSyncPacket(entries, removals, snapshotEnd);
    }

    public static void handle(BloodPoolBatchSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            for (Entry entry : packet.entries) {
                // The batch format carries no scale, so every queued pool gets 1.0F, unlike
                // BloodPoolSyncPacket, which sends its own.
                BloodPoolParticle.queueServerPool(
                        entry.id,
                        entry.x,
                        entry.y,
                        entry.z,
                        entry.deposits,
                        entry.dilution,
                        1.0F,
                        entry.legacyOnly,
                        entry.surfaceFace,
                        entry.orientation,
                        entry.burnTicks,
                        entry.burning
                );
            }
            // Removals are applied only after all of this batch's entries have been queued.
            for (long id : packet.removals) {
                BloodPoolParticle.removeServerPool(id);
            }
            // The snapshot end is signalled last, after this packet's own entries and removals.
            if (packet.snapshotEnd) {
                BloodPoolParticle.acceptServerSnapshotEnd();
            }
        }));
        context.setPacketHandled(true);
    }

    /**
     * One pool state as the server sends it; the compact constructor refuses any value outside the
     * ranges checked below.
     */
    public record Entry(
            long id,
            double x,
            double y,
            double z,
            int deposits,
            float dilution,
            boolean legacyOnly,
            Direction surfaceFace,
            float orientation,
            int burnTicks,
            boolean burning
    ) {
        public Entry {
            // Rules: id positive; coordinates finite; at least one deposit; dilution finite and
            // within 0 to 1 inclusive; surface face present and not DOWN; burnTicks from 0 to
            // BloodPoolFirePolicy.VANISH_TICKS; orientation finite or NaN, so only infinities
            // fail. Example: dilution 1.0 passes, while 1.01 or NaN throws.
            if (id <= 0L
                    || !Double.isFinite(x)
                    || !Double.isFinite(y)
                    || !Double.isFinite(z)
                    || deposits <= 0
                    || !Float.isFinite(dilution)
                    || dilution < 0.0F
                    || dilution > 1.0F
                    || surfaceFace == null
                    || surfaceFace == Direction.DOWN
                    || burnTicks < 0
                    || burnTicks > BloodPoolFirePolicy.VANISH_TICKS
                    || !(Float.isNaN(orientation) || Float.isFinite(orientation))) {
                throw new IllegalArgumentException("Invalid authoritative blood pool state for id " + id);
            }
        }
    }
}
