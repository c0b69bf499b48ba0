/*
 * Sends one blood pool operation, CLEAR, UPSERT or REMOVE, along with a full set of pool fields
 * that only UPSERT reads. clear() and remove(id) fill the unused fields with fixed values, so
 * encode always writes the same thirteen fields in one order and decode reads them back in that
 * order. On the client, handle picks BloodPoolParticle's clear, remove or upsert call by operation
 * and runs it on the main thread.
 */
package com.obvilin.network;

import com.obvilin.client.BloodPoolParticle;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BloodPoolSyncPacket(
        BloodPoolSyncPacket.Operation operation,
        long id,
        double x,
        double y,
        double z,
        int deposits,
        float dilution,
        float scale,
        boolean legacyOnly,
        Direction surfaceFace,
        float orientation,
        int burnTicks,
        boolean burning
) {
    /**
     * Selects which BloodPoolParticle handler runs; only UPSERT uses the position, appearance and
     * burn fields.
     */
    public enum Operation {
        CLEAR,
        UPSERT,
        REMOVE
    }

    /**
     * For CLEAR, handle reads nothing but the operation, so every other value here is written to
     * the wire but never read.
     */
    public static BloodPoolSyncPacket clear() {
        return new BloodPoolSyncPacket(Operation.CLEAR, 0L, 0.0, 0.0, 0.0, 0, 0.0F, 1.0F, false, Direction.UP, Float.NaN, 0, false);
    }

    /**
     * For REMOVE, handle reads only the operation and the id; the remaining fields are written but
     * unused.
     */
    public static BloodPoolSyncPacket remove(long id) {
        return new BloodPoolSyncPacket(Operation.REMOVE, id, 0.0, 0.0, 0.0, 0, 1.0F, 1.0F, false, Direction.UP, Float.NaN, 0, false);
    }

    public static void encode(BloodPoolSyncPacket packet, FriendlyByteBuf buffer) {
        // Write order is the wire format; decode's constructor arguments follow the same sequence,
        // so both must change together.
        buffer.m_130068_(packet.operation);
        buffer.writeLong(packet.id);
        buffer.writeDouble(packet.x);
        buffer.writeDouble(packet.y);
        buffer.writeDouble(packet.z);
        buffer.m_130130_(packet.deposits);
        buffer.writeFloat(packet.dilution);
        buffer.writeFloat(packet.scale);
        buffer.writeBoolean(packet.legacyOnly);
        buffer.m_130068_(packet.surfaceFace);
        buffer.writeFloat(packet.orientation);
        buffer.m_130130_(packet.burnTicks);
        buffer.writeBoolean(packet.burning);
    }

    public static BloodPoolSyncPacket decode(FriendlyByteBuf buffer) {
        // Java evaluates these arguments left to right, which keeps the reads in the same order as
        // encode's writes.
        return new BloodPoolSyncPacket(
                buffer.m_130066_(Operation.class),
                buffer.readLong(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.readDouble(),
                buffer.m_130242_(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readBoolean(),
                buffer.m_130066_(Direction.class),
                buffer.readFloat(),
                buffer.m_130242_(),
                buffer.readBoolean()
        );
    }

    public static void handle(BloodPoolSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The switch covers all three operations; UPSERT passes the packet's own scale through
            // instead of a fixed one.
            switch (packet.operation) {
                case CLEAR -> BloodPoolParticle.acceptServerClear();
                case REMOVE -> BloodPoolParticle.removeServerPool(packet.id);
                case UPSERT -> BloodPoolParticle.upsertServerPool(
                        packet.id,
                        packet.x,
                        packet.y,
                        packet.z,
                        packet.deposits,
                        packet.dilution,
                        packet.scale,
                        packet.legacyOnly,
                        packet.surfaceFace,
                        packet.orientation,
                        packet.burnTicks,
                        packet.burning
                );
            }
        }));
        context.setPacketHandled(true);
    }
}
