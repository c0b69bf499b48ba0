/*
 * Tells the client to show a blood splash on screen with a given texture index and alpha. encode
 * writes the index and then the alpha, decode reads them in that order, and handle passes both to
 * BloodSplashOverlay.applySplash on the client's main thread.
 */
package com.obvilin.network;

import com.obvilin.client.BloodSplashOverlay;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BloodScreenSplashPacket(int textureIndex, float alpha) {
    public static void encode(BloodScreenSplashPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.textureIndex);
        buffer.writeFloat(packet.alpha);
    }

    public static BloodScreenSplashPacket decode(FriendlyByteBuf buffer) {
        return new BloodScreenSplashPacket(buffer.m_130242_(), buffer.readFloat());
    }

    public static void handle(BloodScreenSplashPacket packet,
                              Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // DistExecutor keeps the client-only overlay call from running on a dedicated server, and
        // enqueueWork moves it off the network thread.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> BloodSplashOverlay.applySplash(packet.textureIndex, packet.alpha)
        ));
        context.setPacketHandled(true);
    }
}
