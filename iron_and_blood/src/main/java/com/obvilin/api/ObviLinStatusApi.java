/*
 * Static facade that forwards each call unchanged to ObviLinStatusManager. It covers refreshing
 * wound and bleeding conditions from anatomy, reporting whether the manager owns combat statuses,
 * and reading an entity's current wounded and bleeding levels.
 */
package com.obvilin.api;

import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.world.entity.LivingEntity;

/**
 * Public status-management entry exposed by Iron and Blood.
 */
public final class ObviLinStatusApi {
    private ObviLinStatusApi() {
    }

    public static void refreshAnatomyConditions(LivingEntity entity, int woundedLevel, int bleedingLevel) {
        ObviLinStatusManager.refreshFromAnatomy(entity, woundedLevel, bleedingLevel);
    }

    public static boolean managesCombatStatuses() {
        return ObviLinStatusManager.managesCombatStatuses();
    }

    public static int woundedLevel(LivingEntity entity) {
        return ObviLinStatusManager.woundedLevel(entity);
    }

    public static int bleedingLevel(LivingEntity entity) {
        return ObviLinStatusManager.bleedingLevel(entity);
    }
}
