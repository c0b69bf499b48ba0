/*
 * Opens the body health screen for a received packet, but only when the client's f_91074_ field is
 * non-null.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.network.OpenBodyScreenPacket;

import net.minecraft.client.Minecraft;

public final class ClientBodyScreenHandler {
    private ClientBodyScreenHandler() {
    }

    public static void handle(OpenBodyScreenPacket packet) {
        if (Minecraft.m_91087_().f_91074_ != null) {
            Minecraft.m_91087_().m_91152_(new BodyHealthScreen(packet));
        }
    }
}
