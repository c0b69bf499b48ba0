/*
 * Carries one entity's downed flag, keyed by its UUID, to the client, where handle queues a
 * ClientDownedStates update on the main thread. Field order in encode and decode must stay in
 * step.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.client.ClientDownedStates;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * The wire format is the UUID followed by the downed flag. decode reads them in the same order,
 * relying on left-to-right argument evaluation.
 */
public record DownedStateSyncPacket(UUID entityUuid, boolean downed) {
    public static void encode(DownedStateSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130077_(packet.entityUuid);
        buffer.writeBoolean(packet.downed);
    }

    public static DownedStateSyncPacket decode(FriendlyByteBuf buffer) {
        return new DownedStateSyncPacket(buffer.m_130259_(), buffer.readBoolean());
    }

    public static void handle(DownedStateSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The outer supplier is only called on the client distribution, so ClientDownedStates is
        // never reached elsewhere.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDownedStates.update(packet.entityUuid, packet.downed)));
        // This runs right after queuing, before the queued update has executed.
        context.setPacketHandled(true);
    }
}
