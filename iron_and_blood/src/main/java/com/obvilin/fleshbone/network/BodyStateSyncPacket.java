/*
 * Carries a full per-part body snapshot from server to client. from builds it out of IBodyData,
 * encode and decode move it over the wire in a fixed field order, and handle passes it to
 * ClientBodyState.update on the client. disabledAnatomy sends an all-zero snapshot with
 * anatomyEnabled false. Every per-part array is indexed by BodyPart ordinal.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.client.ClientBodyState;
import com.obvilin.fleshbone.data.IBodyData;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record BodyStateSyncPacket(
        boolean anatomyEnabled,
        double[] injuries,
        double[] bleeding,
        double[] maxHealth,
        double[] damage,
        boolean[] disabled,
        double systemicBloodLossHp,
        double systemicShockHp,
        boolean downed
) {
    /**
     * Rejects any array whose length differs from the BodyPart count. A null array fails instead
     * with a NullPointerException when its length is read.
     */
    public BodyStateSyncPacket {
        if (injuries.length != BodyPart.values().length || bleeding.length != BodyPart.values().length
                || maxHealth.length != BodyPart.values().length || damage.length != BodyPart.values().length
                || disabled.length != BodyPart.values().length)
            throw new IllegalArgumentException("Body state arrays must match the anatomy");
    }

    /**
     * Fills each slot at the part's ordinal, so slot order follows the enum's declaration order;
     * anatomyEnabled is always true here.
     */
    public static BodyStateSyncPacket from(IBodyData body) {
        double[] injuries = new double[BodyPart.values().length];
        double[] bleeding = new double[BodyPart.values().length];
        double[] maxHealth = new double[BodyPart.values().length];
        double[] damage = new double[BodyPart.values().length];
        boolean[] disabled = new boolean[BodyPart.values().length];
        for (BodyPart part : BodyPart.values()) {
            injuries[part.ordinal()] = body.part(part).injuryPercent();
            bleeding[part.ordinal()] = body.part(part).effectiveBleeding();
            maxHealth[part.ordinal()] = body.part(part).maxHealth();
            damage[part.ordinal()] = body.part(part).damage();
            disabled[part.ordinal()] = body.part(part).disabled();
        }
        return new BodyStateSyncPacket(true, injuries, bleeding, maxHealth, damage, disabled,
                body.systemicBloodLossHp(), body.systemicShockHp(), body.bodyDownedLatched());
    }

    /**
     * Every array holds only zeros or false and both systemic values are 0.0, so the packet
     * carries no injury or bleeding at all.
     */
    public static BodyStateSyncPacket disabledAnatomy() {
        int count = BodyPart.values().length;
        return new BodyStateSyncPacket(false, new double[count], new double[count], new double[count],
                new double[count], new boolean[count], 0.0, 0.0, false);
    }

    /**
     * Field order here must match decode exactly. Doubles are narrowed to float, so values lose
     * precision in transit. For a six-part anatomy the payload is 1 + 4×6×4 + 6 + 4 + 4 + 1 = 112
     * bytes.
     */
    public static void encode(BodyStateSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.anatomyEnabled);
        for (double value : packet.injuries) buffer.writeFloat((float) value);
        for (double value : packet.bleeding) buffer.writeFloat((float) value);
        for (double value : packet.maxHealth) buffer.writeFloat((float) value);
        for (double value : packet.damage) buffer.writeFloat((float) value);
        for (boolean value : packet.disabled) buffer.writeBoolean(value);
        buffer.writeFloat((float) packet.systemicBloodLossHp);
        buffer.writeFloat((float) packet.systemicShockHp);
        buffer.writeBoolean(packet.downed);
    }

    /**
     * Array lengths come from the receiver's BodyPart count, not from the stream, so both sides
     * must share the same enum. Floats are widened back to double.
     */
    public static BodyStateSyncPacket decode(FriendlyByteBuf buffer) {
        boolean anatomyEnabled = buffer.readBoolean();
        double[] injuries = new double[BodyPart.values().length];
        double[] bleeding = new double[BodyPart.values().length];
        double[] maxHealth = new double[BodyPart.values().length];
        double[] damage = new double[BodyPart.values().length];
        boolean[] disabled = new boolean[BodyPart.values().length];
        for (int i = 0; i < injuries.length; i++) injuries[i] = buffer.readFloat();
        for (int i = 0; i < bleeding.length; i++) bleeding[i] = buffer.readFloat();
        for (int i = 0; i < maxHealth.length; i++) maxHealth[i] = buffer.readFloat();
        for (int i = 0; i < damage.length; i++) damage[i] = buffer.readFloat();
        for (int i = 0; i < disabled.length; i++) disabled[i] = buffer.readBoolean();
        // Java evaluates arguments left to right, so these last three reads follow encode's order:
        // blood loss, then shock, then downed.
        return new BodyStateSyncPacket(anatomyEnabled,
                injuries, bleeding, maxHealth, damage, disabled,
                buffer.readFloat(), buffer.readFloat(), buffer.readBoolean());
    }

    /**
     * enqueueWork defers the update to the main thread, and DistExecutor keeps the client-only
     * ClientBodyState call from running on a dedicated server. The packet is marked handled at
     * once, before the queued work runs.
     */
    public static void handle(BodyStateSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBodyState.update(packet)));
        context.setPacketHandled(true);
    }
}
