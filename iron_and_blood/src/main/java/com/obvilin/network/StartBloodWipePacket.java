/*
 * Handles a player's request to start a blood wipe; the packet itself carries no data. The server
 * checks the sender and a per-player cooldown, and records the tick of each accepted wipe in the
 * player's persistent data. It then sends a BloodWipeAnimationPacket holding the player's entity
 * id to the players tracking this one.
 */
package com.obvilin.network;

import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.PacketDistributor;

public record StartBloodWipePacket() {

    /**
     * NBT key in the player's persistent data that holds the server tick of the last accepted
     * wipe.
     */
    private static final String LAST_WIPE_SERVER_TICK = "iron_and_blood:last_blood_wipe_server_tick";
    /**
     * Minimum gap, in server ticks, between two accepted wipes.
     */
    private static final int COOLDOWN_TICKS = 84;

    /**
     * The request has no fields, so nothing is written here and decode reads nothing.
     */
    public static void encode(StartBloodWipePacket packet, FriendlyByteBuf buffer) {
    }

    public static StartBloodWipePacket decode(FriendlyByteBuf buffer) {
        return new StartBloodWipePacket();
    }

    public static void handle(StartBloodWipePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // The sender must exist and pass three state checks on itself before a wipe is
            // considered.
            if (player == null || !player.m_6084_() || player.m_5833_() || player.m_6117_()) {
                return;
            }

            MinecraftServer server = player.m_20194_();
            if (server == null) {
                return;
            }
            long currentTick = server.m_129921_();

            CompoundTag playerData = player.getPersistentData();
            // With the last wipe at tick 1000, a request at tick 1050 gives a gap of 50, which is
            // under 84, so it is rejected. At tick 1084 the gap is 84 and the wipe goes ahead. A
            // negative gap, as when the stored tick is ahead of the current one, does not block
            // the request.
            if (playerData.m_128441_(LAST_WIPE_SERVER_TICK)) {
                long ticksSinceLastWipe = currentTick - playerData.m_128454_(LAST_WIPE_SERVER_TICK);
                if (ticksSinceLastWipe >= 0L && ticksSinceLastWipe < COOLDOWN_TICKS) {
                    return;
                }
            }

            // The tick is stored before the animation is sent, so a second request in the same
            // tick sees a gap of 0 and is rejected.
            playerData.m_128356_(LAST_WIPE_SERVER_TICK, currentTick);
            ObviLinNetwork.CHANNEL.send(
                    PacketDistributor.TRACKING_ENTITY.with(() -> player),
                    new BloodWipeAnimationPacket(player.m_19879_())
            );
        });
        context.setPacketHandled(true);
    }
}
