/*
 * Tracks the UUIDs of entities reported as downed, in a concurrent set, so updates and reads do
 * not need outside locking. isDowned can return true only for a Player whose level is present and
 * has the f_46443_ flag set. The player must also pass the m_6084_ check and fail the m_5833_
 * check.
 */
package com.obvilin.fleshbone.client;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public final class ClientDownedStates {
    private static final Set<UUID> DOWNED = ConcurrentHashMap.newKeySet();

    private ClientDownedStates() {
    }

    public static void update(UUID entityUuid, boolean downed) {
        // A null UUID is ignored, so it never reaches the set.
        if (entityUuid == null) {
            return;
        }
        if (downed) {
            DOWNED.add(entityUuid);
        } else {
            DOWNED.remove(entityUuid);
        }
    }

    public static boolean isDowned(Entity entity) {
        if (entity instanceof Player player && player.m_9236_() != null && player.m_9236_().f_46443_) {
            UUID entityUuid = player.m_20148_();
            return entityUuid != null && DOWNED.contains(entityUuid)
                    && player.m_6084_() && !player.m_5833_();
        }
        return false;
    }

    public static void reset() {
        DOWNED.clear();
    }
}
