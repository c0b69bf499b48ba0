/*
 * Forwards queries about downed state, disabled arms, impairment tier and systemic blood loss
 * directly to Flesh and Bone's API. A null entity is answered here with false, 0 or 0.0 and never
 * reaches the API; any other entity's result is returned unchanged.
 */
package com.obvilin.api;

import com.obvilin.fleshbone.api.FleshBoneApi;

import net.minecraft.world.entity.LivingEntity;

/** Null-safe static proxy for Flesh and Bone's API. */
public final class OptionalFleshBoneBridge {
    private OptionalFleshBoneBridge() {
    }

    public static boolean isDowned(LivingEntity entity) {
        return entity != null && FleshBoneApi.isDowned(entity);
    }

    public static boolean bothArmsDisabled(LivingEntity entity) {
        return entity != null && FleshBoneApi.bothArmsDisabled(entity);
    }

    public static int impairmentTier(LivingEntity entity) {
        return entity == null ? 0 : FleshBoneApi.impairmentTier(entity);
    }

    public static double systemicBloodLossRatio(LivingEntity entity) {
        return entity == null ? 0.0D : FleshBoneApi.systemicBloodLossRatio(entity);
    }

}
