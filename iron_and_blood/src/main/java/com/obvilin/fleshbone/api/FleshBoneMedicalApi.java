/*
 * String-keyed medical operations on a target's body data. Part and treatment names are parsed
 * with BodyPart.fromName and TreatmentType.fromName. A name that doesn't resolve, a null target or
 * absent body data makes these methods return false, an empty string or an empty map. The methods
 * that heal measure total localized damage before and after the change and report the difference
 * through FleshBoneEvents.syncDirectBodyHealing. openSelection sends the treatment screen to the
 * healer only when at least one part can take the chosen treatment.
 */
package com.obvilin.fleshbone.api;

import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.event.FleshBoneEvents;
import com.obvilin.fleshbone.medical.TreatmentType;
import com.obvilin.fleshbone.network.FleshBoneNetwork;
import com.obvilin.fleshbone.network.OpenBodyScreenPacket;
import com.obvilin.item.ObviLinMedicalItem;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Public medical treatment entry points.
 */
public final class FleshBoneMedicalApi
{
    private FleshBoneMedicalApi() { }

    public static boolean eligible(LivingEntity target) {
        // A null target short-circuits before any BodyEligibility check, and the target also needs
        // attached body data to count.
        return target != null && BodyEligibility.humanoid(target)
                && BodyEligibility.eligible(target) && BodyCapabilities.get(target).isPresent();
    }

    public static boolean openSelection(ServerPlayer healer, LivingEntity target,
                                        InteractionHand hand, ItemStack item, String treatment) {
        TreatmentType type = TreatmentType.fromName(treatment);
        // Data is resolved before the guard so the guard can scan its parts; a null target simply
        // yields null data.
        IBodyData data = target == null ? null : BodyCapabilities.get(target).resolve().orElse(null);
        // Nothing is sent unless some part accepts the treatment, so the screen never opens with
        // no selectable part.
        if (healer == null || hand == null || item == null || type == null || !eligible(target)
                || data == null || data.parts().values().stream()
                        .noneMatch(part -> data.canTreat(part.part(), type))) {
            return false;
        }
        // The packet is built from the current body data; returning true tells the caller the
        // screen was sent.
        FleshBoneNetwork.send(healer, OpenBodyScreenPacket
                .createTreatment(hand, target, item, type, data));
        return true;
    }

    public static boolean canTreat(LivingEntity target, String internalPart, String treatment) {
        BodyPart part = BodyPart.fromName(internalPart, null);
        TreatmentType type = TreatmentType.fromName(treatment);
        return target != null && part != null && type != null && BodyCapabilities.get(target)
                .map(data -> data.canTreat(part, type)).orElse(false);
    }

    /**
     * Returns the name of the enum value that applyTreatment yields, or an empty string when the
     * part or treatment is unknown, the target is null, the treatment is not allowed on that part,
     * or applyTreatment yields nothing.
     */
    public static String apply(LivingEntity healer, LivingEntity target,
                               String internalPart, String treatment) {
        BodyPart part = BodyPart.fromName(internalPart, null);
        if (part == null) return "";
        TreatmentType type = TreatmentType.fromName(treatment);
        // canTreat is checked first, so applyTreatment runs only on a part that permits this
        // treatment.
        if (target == null || type == null || !BodyCapabilities.get(target)
                .map(data -> data.canTreat(part, type)).orElse(false)) return "";
        return BodyCapabilities.get(target).resolve().map(data ->
        {
            // For example, localized damage of 30 before and 24 after passes 6 to
            // syncDirectBodyHealing.
            double before = FleshBoneEvents.totalLocalizedDamage(data);
            String result = data.applyTreatment(part, type).map(Enum::name).orElse("");
            FleshBoneEvents.syncDirectBodyHealing(target, before - FleshBoneEvents.totalLocalizedDamage(data));
            return result;
        }).orElse("");
    }

    /**
     * Returns the enum name of what removeWorstDressing yields, or an empty string for a null
     * target, missing body data or no result.
     */
    public static String removeWorst(LivingEntity target) {
        if (target == null) return "";
        return BodyCapabilities.get(target).resolve()
                .flatMap(data -> data.removeWorstDressing()).map(Enum::name).orElse("");
    }

    public static boolean stabilize(LivingEntity healer, LivingEntity target, String internalPart) {
        BodyPart part = BodyPart.fromName(internalPart, null);
        // The gate is always the HEALER_KIT check, whatever treatment the caller has in mind, and
        // stabilizeFormalTreatment runs only when that check passes.
        return target != null && part != null
                && BodyCapabilities.get(target).map(data -> data.canTreat(part, TreatmentType.HEALER_KIT)).orElse(false)
                && BodyCapabilities.get(target)
                        .map(data -> data.stabilizeFormalTreatment(part)).orElse(false);
    }

    public static String pulse(LivingEntity target, String internalPart) {
        BodyPart part = BodyPart.fromName(internalPart, null);
        if (target == null || part == null) return "";
        return BodyCapabilities.get(target).resolve().map(data ->
        {
            double before = FleshBoneEvents.totalLocalizedDamage(data);
            // A fixed 0.1 is passed to the pulse; unlike apply, no canTreat check comes first.
            // Healing is synced the same way as in apply.
            String result = data.applyFormalTreatmentPulse(part, 0.1)
                    .map(Enum::name).orElse("");
            FleshBoneEvents.syncDirectBodyHealing(target, before - FleshBoneEvents.totalLocalizedDamage(data));
            return result;
        }).orElse("");
    }

    /** Snapshot ordered by {@link BodyPart} ordinal. */
    public static Map<String, double[]> snapshot(LivingEntity target, String treatment) {
        TreatmentType type = TreatmentType.fromName(treatment);
        Map<String, double[]> result = new LinkedHashMap<>();
        // An empty map, never null, comes back for a null target or unknown treatment, and also
        // stays empty when the target has no body data.
        if (target == null || type == null) return result;
        BodyCapabilities.get(target).ifPresent(data ->
        {
            // Body state is refreshed before reading, so the snapshot shows current values. Every
            // BodyPart in ordinal order gets an entry, and the LinkedHashMap keeps that order.
            data.refresh(target.m_21233_());
            for (BodyPart part : BodyPart.values()) {
                BodyPartState state = data.part(part);
                // Array layout: 0 damage, 1 max health, 2 injury percent, 3 effective bleeding, 4
                // disabled as 1 or 0, 5 dressing ordinal, 6 saturation, 7 dressing effectiveness,
                // 8 dressing ticks, 9 whether the part accepts the treatment as 1 or 0.
                result.put(part.name(), new double[] {
                    state.damage(), state.maxHealth(), state.injuryPercent(),
                    state.effectiveBleeding(), state.disabled() ? 1.0 : 0.0,
                    state.dressing().ordinal(), state.saturation(),
                    state.dressingEffectiveness(), state.dressingTicks(),
                    data.canTreat(part, type) ? 1.0 : 0.0
                });
            }
        });
        return result;
    }

    /** Starts the selected treatment with the medical item held in the given hand. */
    public static void beginSelectedTreatment(ServerPlayer player, InteractionHand hand,
                                              int targetEntityId, String internalPart) {
        // Null arguments end the call quietly, since it returns nothing to report failure.
        if (player == null || hand == null || internalPart == null) return;
        ItemStack stack = player.m_21120_(hand);
        // If the held item is not an ObviLinMedicalItem, nothing happens.
        if (stack.m_41720_() instanceof ObviLinMedicalItem medical) {
            medical.beginSelectedTreatment(player, hand, targetEntityId, internalPart);
        }
    }
}
