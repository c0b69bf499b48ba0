/*
 * Carries a snapshot of a target's body from server to client to open the body screen, either to
 * pick a part to treat with a held item or as a status view only. The server builds the packet
 * through createTreatment or createStatus. Both refresh the body data, copy each body part into a
 * PartSnapshot and derive overall wounded and bleeding levels. encode and decode write and read
 * the fields in one fixed order, and handle passes the decoded packet to the client screen handler
 * on the main thread.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.api.FleshBoneApi;
import com.obvilin.fleshbone.client.ClientBodyScreenHandler;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.medical.TreatmentType;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * In status packets, hand is always MAIN_HAND, itemName is empty, treatmentType is LINEN, and
 * every part's canTreat is false.
 */
public record OpenBodyScreenPacket(boolean statusOnly,
                                   InteractionHand hand,
                                   int targetEntityId,
                                   String targetName,
                                   String itemName,
                                   TreatmentType treatmentType,
                                   double maxStamina,
                                   int woundedLevel,
                                   int bleedingLevel,
                                   double systemicBloodLossHp,
                                   double systemicShockHp,
                                   List<PartSnapshot> parts) {

    public static OpenBodyScreenPacket createTreatment(InteractionHand hand,
                                                       LivingEntity target,
                                                       ItemStack treatment,
                                                       TreatmentType treatmentType,
                                                       IBodyData body) {
        return create(false, hand, target, treatment.m_41786_().getString(), treatmentType, body);
    }

    public static OpenBodyScreenPacket createStatus(LivingEntity target, IBodyData body) {
        return create(true, InteractionHand.MAIN_HAND, target, "", TreatmentType.LINEN, body);
    }

    private static OpenBodyScreenPacket create(boolean statusOnly,
                                               InteractionHand hand,
                                               LivingEntity target,
                                               String treatmentName,
                                               TreatmentType treatmentType,
                                               IBodyData body) {
        // Refreshing with the target's m_21233_ value comes first, so the part states read below
        // are already updated.
        body.refresh(target.m_21233_());
        List<PartSnapshot> parts = new ArrayList<>(BodyPart.values().length);
        for (BodyPart part : BodyPart.values()) {
            BodyPartState state = body.part(part);
            // The && short-circuits, so canTreat is only asked of the body in treatment mode.
            parts.add(new PartSnapshot(
                    part,
                    state.damage(),
                    state.maxHealth(),
                    state.injuryPercent(),
                    state.effectiveBleeding(),
                    state.disabled(),
                    state.dressing(),
                    state.saturation(),
                    state.dirty(),
                    state.dressingEffectiveness(),
                    state.dressingTicks(),
                    !statusOnly && body.canTreat(part, treatmentType)));
        }
        // For the bleeding level below, parts with local bleeding of 25.0 and 0.05 map to 2 and 0,
        // giving an overall level of 2. orElse(0) applies only if BodyPart has no constants.
        int wounded = FleshBoneApi.woundedLevel(target);
        // Overall bleeding level (0-3) is the worst local bleeding of any part.
        int bleeding = parts.stream().mapToInt(part -> part.localBleeding() >= 50.0
                ? 3 : part.localBleeding() >= 20.0 ? 2 : part.localBleeding() > 0.1 ? 1 : 0)
                .max().orElse(0);
        // List.copyOf makes the parts list unmodifiable, so the record's contents cannot change
        // after it is built.
        return new OpenBodyScreenPacket(statusOnly, hand, target.m_19879_(), target.m_5446_().getString(),
                treatmentName, treatmentType, optionalMaxStamina(target), wounded, bleeding,
                body.systemicBloodLossHp(), body.systemicShockHp(), List.copyOf(parts));
    }

    // Looks up max stamina from the optional endurance mod by reflection; 0 when that mod is absent.
    private static double optionalMaxStamina(LivingEntity target) {
        // Loading with initialize set to false only checks whether the class exists. A missing
        // class means the endurance mod is absent and returns 0. Any other reflective failure,
        // such as a missing maxStamina method or an exception thrown inside it, becomes an
        // IllegalStateException.
        try {
            Class<?> api = Class.forName("com.obvilin.endurance.api.EnduranceApi", false,
                    OpenBodyScreenPacket.class.getClassLoader());
            Method maxStamina = api.getMethod("maxStamina", LivingEntity.class);
            Object result = maxStamina.invoke(null, target);
            // A null or non-numeric result gives 0. A negative value is clamped, so -3.5 becomes
            // 0.0.
            return result instanceof Number value ? Math.max(0.0, value.doubleValue()) : 0.0;
        } catch (ClassNotFoundException ignored) {
            return 0.0;
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Stamina and Endurance is loaded but its body-screen bridge failed",
                    exception);
        }
    }

    /**
     * True when at least one part allows treatment with the chosen item. It is always false for
     * status packets, because their canTreat flags are all false.
     */
    public boolean hasUsefulPart() {
        return parts.stream().anyMatch(PartSnapshot::canTreat);
    }
    /**
     * The write order here must match decode exactly. Both strings are written with the limit 128
     * that decode reads with, and remainingTicks is clamped to zero or more, so -5 is sent as 0.
     */
    public static void encode(OpenBodyScreenPacket packet, FriendlyByteBuf buffer) {
        buffer.writeBoolean(packet.statusOnly);
        buffer.m_130068_(packet.hand);
        buffer.m_130130_(packet.targetEntityId);
        buffer.m_130072_(packet.targetName, 128);
        buffer.m_130072_(packet.itemName, 128);
        buffer.m_130068_(packet.treatmentType);
        buffer.writeDouble(packet.maxStamina);
        buffer.m_130130_(packet.woundedLevel);
        buffer.m_130130_(packet.bleedingLevel);
        buffer.writeDouble(packet.systemicBloodLossHp);
        buffer.writeDouble(packet.systemicShockHp);
        buffer.m_130130_(packet.parts.size());
        for (PartSnapshot part : packet.parts) {
            buffer.m_130068_(part.bodyPart);
            buffer.writeDouble(part.damageHp);
            buffer.writeDouble(part.maxHealthHp);
            buffer.writeDouble(part.injuryPercent);
            buffer.writeDouble(part.localBleeding);
            buffer.writeBoolean(part.disabled);
            buffer.m_130068_(part.dressingType);
            buffer.writeDouble(part.bloodSaturation);
            buffer.writeBoolean(part.dirty);
            buffer.writeDouble(part.effectiveness);
            buffer.m_130130_(Math.max(0, part.remainingTicks));
            buffer.writeBoolean(part.canTreat);
        }
    }

    public static OpenBodyScreenPacket decode(FriendlyByteBuf buffer) {
        boolean statusOnly = buffer.readBoolean();
        InteractionHand hand = buffer.m_130066_(InteractionHand.class);
        int target = buffer.m_130242_();
        String name = buffer.m_130136_(128);
        String item = buffer.m_130136_(128);
        TreatmentType type = buffer.m_130066_(TreatmentType.class);
        double maxStamina = buffer.readDouble();
        int woundedLevel = buffer.m_130242_();
        int bleedingLevel = buffer.m_130242_();
        double systemicBloodLossHp = buffer.readDouble();
        double systemicShockHp = buffer.readDouble();
        // Part count is clamped to the number of known body parts.
        int partCount = Math.min(BodyPart.values().length, Math.max(0, buffer.m_130242_()));
        // A received count of -1 reads no parts. A count above the enum size reads only that many
        // entries and leaves any further bytes unread.
        List<PartSnapshot> parts = new ArrayList<>(partCount);
        for (int i = 0; i < partCount; i++) {
            // Java evaluates constructor arguments left to right, so these reads follow the
            // PartSnapshot component order, which is the order encode writes.
            parts.add(new PartSnapshot(
                    buffer.m_130066_(BodyPart.class),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readDouble(),
                    buffer.readBoolean(),
                    buffer.m_130066_(DressingType.class),
                    buffer.readDouble(),
                    buffer.readBoolean(),
                    buffer.readDouble(),
                    buffer.m_130242_(),
                    buffer.readBoolean()));
        }
        return new OpenBodyScreenPacket(statusOnly, hand, target, name, item, type,
                maxStamina, woundedLevel, bleedingLevel, systemicBloodLossHp, systemicShockHp,
                List.copyOf(parts));
    }

    /**
     * enqueueWork moves the screen opening onto the main thread. DistExecutor runs the handler
     * only on the client, so ClientBodyScreenHandler is never reached on a dedicated server. The
     * packet is marked handled immediately.
     */
    public static void handle(OpenBodyScreenPacket packet, Supplier<NetworkEvent.Context> contextSupplier) {
        NetworkEvent.Context context = contextSupplier.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientBodyScreenHandler.handle(packet)));
        context.setPacketHandled(true);
    }

    /**
     * Holds one body part's state as copied from BodyPartState. canTreat is the only field that
     * depends on the chosen treatment.
     */
    public record PartSnapshot(BodyPart bodyPart,
                               double damageHp,
                               double maxHealthHp,
                               double injuryPercent,
                               double localBleeding,
                               boolean disabled,
                               DressingType dressingType,
                               double bloodSaturation,
                               boolean dirty,
                               double effectiveness,
                               int remainingTicks,
                               boolean canTreat) {
    }
}
