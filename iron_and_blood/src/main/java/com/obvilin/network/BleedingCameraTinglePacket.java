/*
 * Carries no data: decode builds a fresh empty record, and handling queues
 * ClientBleedingCameraTingle.trigger onto the main thread, to run only on the client distribution.
 */
package com.obvilin.network;

import com.obvilin.client.ClientBleedingCameraTingle;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Empty payload: a bleeding pulse hit the receiving player.
 */
public record BleedingCameraTinglePacket() {
    public static void encode(BleedingCameraTinglePacket packet, FriendlyByteBuf buffer) {
    }

    public static BleedingCameraTinglePacket decode(FriendlyByteBuf buffer) {
        return new BleedingCameraTinglePacket();
    }

    public static void handle(BleedingCameraTinglePacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The double supplier means ClientBleedingCameraTingle is only referenced when running on
        // the client; marking the packet handled happens right away, before the queued work runs.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientBleedingCameraTingle.trigger()
        ));
        context.setPacketHandled(true);
    }
}
