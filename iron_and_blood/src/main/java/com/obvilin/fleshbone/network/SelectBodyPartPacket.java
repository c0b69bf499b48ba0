/*
 * A client-to-server message holding the hand, target entity id and body part that a player picked
 * on the body screen. On the server, the handler forwards these to
 * FleshBoneMedicalApi.beginSelectedTreatment on the main thread, passing the part as its enum
 * constant name. encode and decode use the same field order: hand, target id, then part.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.api.FleshBoneMedicalApi;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraftforge.network.NetworkEvent;

public record SelectBodyPartPacket(InteractionHand hand, int targetEntityId, BodyPart bodyPart) {
    public static void encode(SelectBodyPartPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130068_(packet.hand);
        buffer.m_130130_(packet.targetEntityId);
        buffer.m_130068_(packet.bodyPart);
    }

    public static SelectBodyPartPacket decode(FriendlyByteBuf buffer) {
        return new SelectBodyPartPacket(buffer.m_130066_(InteractionHand.class),
                buffer.m_130242_(), buffer.m_130066_(BodyPart.class));
    }

    public static void handle(SelectBodyPartPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The sender is read inside the queued task. The selection is dropped when getSender
        // returns null, so beginSelectedTreatment always receives a player.
        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();
            if (sender == null) {
                return;
            }
            FleshBoneMedicalApi.beginSelectedTreatment(sender, packet.hand,
                    packet.targetEntityId, packet.bodyPart.name());
        });
        context.setPacketHandled(true);
    }
}
