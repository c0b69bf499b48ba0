/*
 * Registers the six packet types of this module on a SimpleChannel and wraps the sends they use:
 * server to one player, server to every client tracking an entity plus that entity, and client to
 * server. All sends go through ObviLinNetwork.CHANNEL, so they rely on these types being
 * registered on that channel.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.network.ObviLinNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class FleshBoneNetwork {
    private FleshBoneNetwork() {
    }

    /**
     * The running id becomes each type's discriminator, so client and server must register in this
     * same order. For example, given id 4, the six packets get 4 through 9 and the method returns
     * 10 for the caller's next registration.
     */
    public static int register(SimpleChannel channel, int id) {
        channel.registerMessage(id++, BodyStateSyncPacket.class,
                BodyStateSyncPacket::encode, BodyStateSyncPacket::decode, BodyStateSyncPacket::handle);
        channel.registerMessage(id++, DownedStateSyncPacket.class,
                DownedStateSyncPacket::encode, DownedStateSyncPacket::decode, DownedStateSyncPacket::handle);
        channel.registerMessage(id++, EntityBodyVisualSyncPacket.class,
                EntityBodyVisualSyncPacket::encode, EntityBodyVisualSyncPacket::decode,
                EntityBodyVisualSyncPacket::handle);
        channel.registerMessage(id++, OpenBodyScreenPacket.class,
                OpenBodyScreenPacket::encode, OpenBodyScreenPacket::decode, OpenBodyScreenPacket::handle);
        channel.registerMessage(id++, SelectBodyPartPacket.class,
                SelectBodyPartPacket::encode, SelectBodyPartPacket::decode, SelectBodyPartPacket::handle);
        channel.registerMessage(id++, RequestBodyStatusPacket.class,
                RequestBodyStatusPacket::encode, RequestBodyStatusPacket::decode, RequestBodyStatusPacket::handle);
        return id;
    }

    /**
     * The PLAYER distributor delivers the packet only to the supplied player's client.
     */
    public static void send(ServerPlayer player, BodyStateSyncPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void send(ServerPlayer player, DownedStateSyncPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    public static void send(ServerPlayer player, EntityBodyVisualSyncPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * TRACKING_ENTITY_AND_SELF reaches every client tracking the entity and, when the entity is a
     * player, that player as well.
     */
    public static void sendTrackingAndSelf(Entity entity, DownedStateSyncPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static void sendTrackingAndSelf(Entity entity, EntityBodyVisualSyncPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> entity), packet);
    }

    public static void send(ServerPlayer player, OpenBodyScreenPacket packet) {
        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }

    /**
     * sendToServer is a client-side call that goes from the local client to the server.
     */
    public static void sendToServer(SelectBodyPartPacket packet) {
        ObviLinNetwork.CHANNEL.sendToServer(packet);
    }

    public static void sendToServer(RequestBodyStatusPacket packet) {
        ObviLinNetwork.CHANNEL.sendToServer(packet);
    }
}
