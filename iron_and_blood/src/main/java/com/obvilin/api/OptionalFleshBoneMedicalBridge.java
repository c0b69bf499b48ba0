/*
 * Passes healing calls straight through to Flesh and Bone's medical API, reducing two of its
 * results to booleans.
 */
package com.obvilin.api;

import com.obvilin.fleshbone.api.FleshBoneMedicalApi;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** Static proxy for Flesh and Bone's medical API. */
public final class OptionalFleshBoneMedicalBridge {
    private OptionalFleshBoneMedicalBridge() {}

    public static boolean eligible(LivingEntity target) {
        // Only eligibility guards against a null target; the other methods hand their arguments to
        // the API as given.
        return target != null && FleshBoneMedicalApi.eligible(target);
    }

    public static boolean openSelection(ServerPlayer healer, LivingEntity target, InteractionHand hand, ItemStack stack, String treatmentName) {
        return FleshBoneMedicalApi.openSelection(healer, target, hand, stack, treatmentName);
    }

    public static boolean canTreat(LivingEntity target, String partName, String treatmentName) {
        return FleshBoneMedicalApi.canTreat(target, partName, treatmentName);
    }

    public static String apply(LivingEntity healer, LivingEntity target, String partName, String treatmentName) {
        return FleshBoneMedicalApi.apply(healer, target, partName, treatmentName);
    }

    public static boolean removeWorst(LivingEntity target) {
        // Reports true when the API's returned value is non-empty, read here as something having
        // been removed.
        return !FleshBoneMedicalApi.removeWorst(target).isEmpty();
    }

    public static boolean stabilize(LivingEntity healer, LivingEntity target, String partName) {
        return FleshBoneMedicalApi.stabilize(healer, target, partName);
    }

    public static boolean pulse(LivingEntity target, String partName) {
        // Same reduction as removeWorst: a non-empty result from the pulse call becomes true.
        return !FleshBoneMedicalApi.pulse(target, partName).isEmpty();
    }
}
