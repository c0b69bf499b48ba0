/*
 * Thin static pass-through to ObviLinStatusApi. It reports whether that API manages combat
 * statuses, and it forwards an entity's wounded and bleeding levels while skipping null entities.
 */
package com.obvilin.fleshbone.integration;

import com.obvilin.api.ObviLinStatusApi;

import net.minecraft.world.entity.LivingEntity;

public final class CoreStatusBridge {
    private CoreStatusBridge() {
    }

    public static boolean available() {
        return ObviLinStatusApi.managesCombatStatuses();
    }

    public static void refresh(LivingEntity entity, int woundedLevel, int bleedingLevel) {
        if (entity != null) {
            ObviLinStatusApi.refreshAnatomyConditions(entity, woundedLevel, bleedingLevel);
        }
    }
}
