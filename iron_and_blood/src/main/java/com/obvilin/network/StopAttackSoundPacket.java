package com.obvilin.network;

import com.obvilin.client.ClientAttackSoundController;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Sent when an attacker's swing makes contact, so clients stop the swing sounds it started just
 * before. The contact time is the server level's game time.
 */
public record StopAttackSoundPacket(int attackerEntityId, long contactGameTime) {
    public static void encode(StopAttackSoundPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.attackerEntityId);
        buffer.writeLong(packet.contactGameTime);
    }

    public static StopAttackSoundPacket decode(FriendlyByteBuf buffer) {
        return new StopAttackSoundPacket(buffer.m_130242_(), buffer.readLong());
    }

    public static void handle(StopAttackSoundPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // Queued onto the main thread, and run only on the client distribution.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientAttackSoundController.stopForContact(packet.attackerEntityId, packet.contactGameTime)
        ));
        context.setPacketHandled(true);
    }
}
