/*
 * Carries one boolean from the sending player to the server, which starts manual hemostasis for
 * that player when it is true and stops it when it is false.
 */
package com.obvilin.network;

import com.obvilin.status.ManualHemostasis;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record HemostasisPacket(boolean active) {

    public static void encode(HemostasisPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
    }

    public static HemostasisPacket decode(FriendlyByteBuf buffer) {
        return new HemostasisPacket(buffer.readBoolean());
    }

    public static void handle(HemostasisPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The work is queued for the main thread rather than run on the network thread, because it
        // changes player state.
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // With no sending player there is no one to start or stop hemostasis for.
            if (player == null) {
                return;
            }

            if (packet.active) {
                ManualHemostasis.start(player);
            } else {
                ManualHemostasis.stop(player);
            }
        });
        // The packet is marked handled at once, while the queued work runs later.
        context.setPacketHandled(true);
    }
}
