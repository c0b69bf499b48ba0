/*
 * Carries the server's toxin settings to the client: an enabled flag, a minimum duration and an
 * extra duration per level, both durations in ticks. On the client, the handler passes the whole
 * packet to ClientToxinTooltipStandards.installServerSnapshot.
 */
package com.obvilin.network;

import com.obvilin.client.ClientToxinTooltipStandards;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record ToxinStandardsSyncPacket(
        boolean enabled,
        int minimumDurationTicks,
        int additionalDurationPerLevelTicks
) {

    /**
     * The compact constructor clamps both durations at zero. It also runs when decode builds the
     * packet, so a negative value read from the buffer, such as -20, becomes 0 on the client.
     */
    public ToxinStandardsSyncPacket {
        minimumDurationTicks = Math.max(0, minimumDurationTicks);
        additionalDurationPerLevelTicks = Math.max(0, additionalDurationPerLevelTicks);
    }

    public static void encode(ToxinStandardsSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.enabled());
        // The write order of flag, minimum and per-level duration must match the read order in
        // decode.
        buffer.m_130130_(packet.minimumDurationTicks());
        buffer.m_130130_(packet.additionalDurationPerLevelTicks());
    }

    public static ToxinStandardsSyncPacket decode(FriendlyByteBuf buffer) {
        return new ToxinStandardsSyncPacket(
                buffer.readBoolean(),
                buffer.m_130242_(),
                buffer.m_130242_()
        );
    }

    public static void handle(ToxinStandardsSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        // The client-only call runs on the main thread via enqueueWork and is skipped off the
        // client by DistExecutor.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(
                Dist.CLIENT,
                () -> () -> ClientToxinTooltipStandards.installServerSnapshot(packet)
        ));
        context.setPacketHandled(true);
    }
}
