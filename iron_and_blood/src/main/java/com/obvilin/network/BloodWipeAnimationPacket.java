/*
 * Sends one entity id to the clients tracking it, and on each client queues
 * ClientBloodWipeAnimation.startRemote for that id on the main thread.
 */
package com.obvilin.network;

import com.obvilin.client.ClientBloodWipeAnimation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Tells the players tracking an entity that it started wiping blood, after StartBloodWipePacket
 * was accepted.
 */
public record BloodWipeAnimationPacket(int entityId) {
    public static void encode(BloodWipeAnimationPacket packet, FriendlyByteBuf buffer) {
        // The id is written by m_130130_ and read back by m_130242_; these two must stay a
        // matching pair, or decode reads a wrong id or runs past the buffer.
        buffer.m_130130_(packet.entityId);
    }

    public static BloodWipeAnimationPacket decode(FriendlyByteBuf buffer) {
        return new BloodWipeAnimationPacket(buffer.m_130242_());
    }

    public static void handle(BloodWipeAnimationPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The id is only looked up on the client, inside startRemote; the server side does nothing
        // with this packet.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientBloodWipeAnimation.startRemote(packet.entityId)
        ));
        context.setPacketHandled(true);
    }
}
