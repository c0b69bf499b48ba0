/*
 * Forwards open-wound tracking, level, pressure and treatment ticks to Flesh and Bone's wound API,
 * returning false or 0 for a null entity without calling it.
 */
package com.obvilin.api;

import com.obvilin.fleshbone.api.FleshBoneWoundApi;

import net.minecraft.world.entity.LivingEntity;

/** Null-safe static proxy for Flesh and Bone's wound API. */
public final class OptionalFleshBoneWoundBridge {
    private OptionalFleshBoneWoundBridge() {
    }

    public static boolean present() {
        // Always true, unlike the reflective bridges, because the wound API is called directly.
        return true;
    }

    public static boolean tracks(LivingEntity entity) {
        return entity != null && FleshBoneWoundApi.tracksOpenWounds(entity);
    }

    public static int level(LivingEntity entity) {
        return entity == null ? 0 : FleshBoneWoundApi.openWoundLevel(entity);
    }

    public static boolean applyPressure(LivingEntity entity) {
        return entity != null && FleshBoneWoundApi.applyPressure(entity);
    }

    public static int tickTreatment(LivingEntity entity, boolean allowNaturalClot) {
        // allowNaturalClot is passed through unchanged and the API's int result is returned as is.
        return entity == null ? 0 : FleshBoneWoundApi.tickTreatment(entity, allowNaturalClot);
    }
}
