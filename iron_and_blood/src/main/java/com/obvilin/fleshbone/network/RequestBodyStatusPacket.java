/*
 * An empty client request for the sender's own body status. The server replies with a
 * disabled-anatomy sync when the player is not eligible, or with a status-only body screen packet
 * built from the player's body data. The reply itself opens the client screen through
 * OpenBodyScreenPacket.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

public record RequestBodyStatusPacket() {
    public static void encode(RequestBodyStatusPacket packet, FriendlyByteBuf buffer) {
    }

    public static RequestBodyStatusPacket decode(FriendlyByteBuf buffer) {
        return new RequestBodyStatusPacket();
    }

    public static void handle(RequestBodyStatusPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        ServerPlayer player = context.getSender();
        if (player != null) {
            // The checks run on the main thread. A player failing m_6084_ gets no reply, and an
            // eligible player without body data gets none either, since ifPresent skips the send.
            context.enqueueWork(() -> {
                if (!player.m_6084_()) {
                    return;
                }
                if (!BodyEligibility.eligible(player)) {
                    FleshBoneNetwork.send(player, BodyStateSyncPacket.disabledAnatomy());
                    return;
                }
                BodyCapabilities.get(player).ifPresent((IBodyData body) ->
                        FleshBoneNetwork.send(player, OpenBodyScreenPacket.createStatus(player, body)));
            });
        }
        context.setPacketHandled(true);
    }
}
