/*
 * Tells the client whether a medical treatment is active, which hand it uses and how many ticks it
 * lasts. On the client, the handler passes these three values unchanged to
 * ClientMedicalTreatmentLock.serverState.
 */
package com.obvilin.network;

import com.obvilin.client.ClientMedicalTreatmentLock;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record MedicalTreatmentStatePacket(boolean active, InteractionHand hand, int durationTicks) {

    public static void encode(MedicalTreatmentStatePacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.active);
        buffer.m_130068_(packet.hand);
        // Negative durations are written as zero, so -5 goes out as 0. Decode must read the fields
        // back in this same order: flag, hand, ticks.
        buffer.m_130130_(Math.max(0, packet.durationTicks));
    }

    public static MedicalTreatmentStatePacket decode(FriendlyByteBuf buffer) {
        return new MedicalTreatmentStatePacket(
                buffer.readBoolean(),
                buffer.m_130066_(InteractionHand.class),
                buffer.m_130242_()
        );
    }

    public static void handle(MedicalTreatmentStatePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor with Dist.CLIENT runs the call only on the client. The nested supplier
        // keeps the client-only class from being loaded on a dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientMedicalTreatmentLock.serverState(
                        packet.active,
                        packet.hand,
                        packet.durationTicks
                )
        ));
        context.setPacketHandled(true);
    }
}
