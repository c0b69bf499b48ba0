package com.obvilin.network;

import com.obvilin.blood.ServerBloodPools;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty payload: the sending player asks again for the nearby blood pool snapshot. The rate limit
 * lives in ServerBloodPools.handleSnapshotRequest.
 */
public record BloodPoolRequestPacket() {
    public static void encode(BloodPoolRequestPacket packet, FriendlyByteBuf buffer) {
    }

    public static BloodPoolRequestPacket decode(FriendlyByteBuf buffer) {
        return new BloodPoolRequestPacket();
    }

    public static void handle(BloodPoolRequestPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A null sender is ignored.
            if (player == null) {
                return;
            }
            ServerBloodPools.handleSnapshotRequest(player);
        });
        context.setPacketHandled(true);
    }
}
