/*
 * Serializes one camera-shake cue as an enum followed by four floats and, on the client, queues it
 * for ClientCombatFeedbackHandler.handle on the main thread. The order of the writes in encode is
 * the wire format, and decode must read in exactly that order: type, intensity, durationScale,
 * strengthScale, tempo.
 */
package com.obvilin.network;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * One camera-shake cue for the receiving player. The values reach ClientCombatFeedbackHandler
 * exactly as decoded; the sender clamps them and the handler drops non-positive intensity.
 */
public record CombatFeedbackPacket(
        CombatFeedbackType type,
        float intensity,
        float durationScale,
        float strengthScale,
        float tempo
) {
    public static void encode(CombatFeedbackPacket packet, FriendlyByteBuf buffer) {
        // The enum goes through m_130068_ and comes back through m_130066_ given
        // CombatFeedbackType.class, so both ends need the same enum.
        buffer.m_130068_(packet.type);
        buffer.writeFloat(packet.intensity);
        buffer.writeFloat(packet.durationScale);
        buffer.writeFloat(packet.strengthScale);
        buffer.writeFloat(packet.tempo);
    }

    public static CombatFeedbackPacket decode(FriendlyByteBuf buffer) {
        // The constructor takes the four floats by position, so swapping two readFloat calls would
        // silently swap those fields rather than fail.
        return new CombatFeedbackPacket(
                buffer.m_130066_(CombatFeedbackType.class),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat(),
                buffer.readFloat()
        );
    }

    public static void handle(CombatFeedbackPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientCombatFeedbackHandler.handle(packet)
        ));
        context.setPacketHandled(true);
    }
}
