/*
 * Carries coarse per-part wound visuals for one living entity. from quantizes injury and bleeding
 * into bytes through HumanoidBloodVisualPolicy, remove builds a clear-out message, and handle
 * passes either kind to ClientHumanoidBloodStates.accept on the client. The entity is identified
 * by both its numeric id and its UUID.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.client.ClientHumanoidBloodStates;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.visual.HumanoidBloodVisualPolicy;

import java.util.Arrays;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

public record EntityBodyVisualSyncPacket(
        int entityId,
        UUID entityUuid,
        boolean removed,
        byte[] injuries,
        byte[] bleeding
) {
    /**
     * Rejects a null UUID or array, and any array that is not PART_COUNT long. It then clones both
     * arrays, so later changes by the caller do not alter the packet.
     */
    public EntityBodyVisualSyncPacket {
        if (entityUuid == null || injuries == null || bleeding == null
                || injuries.length != HumanoidBloodVisualPolicy.PART_COUNT || bleeding.length != HumanoidBloodVisualPolicy.PART_COUNT) {
            throw new IllegalArgumentException("Entity wound arrays must match the six-part anatomy");
        }
        injuries = injuries.clone();
        bleeding = bleeding.clone();
    }

    /**
     * Arrays are sized by the BodyPart count, so the constructor throws unless that count equals
     * PART_COUNT.
     */
    public static EntityBodyVisualSyncPacket from(LivingEntity entity, IBodyData data) {
        byte[] injuries = new byte[BodyPart.values().length];
        byte[] bleeding = new byte[BodyPart.values().length];
        for (BodyPart part : BodyPart.values()) {
            injuries[part.ordinal()] = HumanoidBloodVisualPolicy.quantizePercent(data.part(part).injuryPercent());
            bleeding[part.ordinal()] = HumanoidBloodVisualPolicy.quantizePercent(data.part(part).effectiveBleeding());
        }
        return new EntityBodyVisualSyncPacket(entity.m_19879_(), entity.m_20148_(), false, injuries, bleeding);
    }

    /**
     * The arrays are zero-filled only to satisfy the constructor; encode leaves them out for
     * removed packets.
     */
    public static EntityBodyVisualSyncPacket remove(LivingEntity entity) {
        return new EntityBodyVisualSyncPacket(entity.m_19879_(), entity.m_20148_(), true,
                new byte[HumanoidBloodVisualPolicy.PART_COUNT], new byte[HumanoidBloodVisualPolicy.PART_COUNT]);
    }

    /**
     * Hashes array contents, unlike a record's generated hashCode, which hashes arrays by
     * reference. The entity id and UUID are left out, so equal wound states on different entities
     * hash alike.
     */
    public int stateHash() {
        int value = Boolean.hashCode(removed);
        value = 31 * value + Arrays.hashCode(injuries);
        return 31 * value + Arrays.hashCode(bleeding);
    }

    public static void encode(EntityBodyVisualSyncPacket packet, FriendlyByteBuf buffer) {
        buffer.m_130130_(packet.entityId);
        buffer.m_130077_(packet.entityUuid);
        buffer.writeBoolean(packet.removed);
        // A removed packet omits both arrays, so on the wire it is just the id, the UUID and the
        // flag.
        if (!packet.removed) {
            buffer.writeBytes(packet.injuries);
            buffer.writeBytes(packet.bleeding);
        }
    }

    public static EntityBodyVisualSyncPacket decode(FriendlyByteBuf buffer) {
        int entityId = buffer.m_130242_();
        UUID entityUuid = buffer.m_130259_();
        boolean removed = buffer.readBoolean();
        byte[] injuries = new byte[HumanoidBloodVisualPolicy.PART_COUNT];
        byte[] bleeding = new byte[HumanoidBloodVisualPolicy.PART_COUNT];
        // Only packets that are not removed read arrays. Removed ones keep the zero arrays, which
        // matches what remove produces.
        if (!removed) {
            buffer.readBytes(injuries);
            buffer.readBytes(bleeding);
        }
        return new EntityBodyVisualSyncPacket(entityId, entityUuid, removed, injuries, bleeding);
    }

    public static void handle(EntityBodyVisualSyncPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientHumanoidBloodStates.accept(packet)));
        context.setPacketHandled(true);
    }
}
