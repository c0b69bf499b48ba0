/*
 * Remembers, for each entity, a hash of the last visual body state sent, so that visual sync
 * packets go out only when that state changes. syncIfChanged builds a packet, stores its hash and
 * sends it to clients tracking the entity and to the entity itself when the hash differs. force
 * clears the stored hash first, so the next sync always sends. remove sends a removal packet only
 * if a hash was stored, while forget drops the hash without sending anything.
 */
package com.obvilin.fleshbone.network;

import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;

public final class EntityBodyVisualSyncTracker {
    private static final Map<UUID, Integer> LAST_STATE = new ConcurrentHashMap<>();

    private EntityBodyVisualSyncTracker() {
    }

    public static void syncIfChanged(LivingEntity entity, IBodyData data) {
        // An entity that fails any of the three checks gets a removal instead; remove sends it
        // only once, because it clears the entry.
        if (!supportsVisuals(entity)) {
            remove(entity);
            return;
        }
        EntityBodyVisualSyncPacket packet = EntityBodyVisualSyncPacket.from(entity, data);
        int hash = packet.stateHash();
        // put returns the earlier hash, so storing and comparing happen in one step; a first sync
        // finds null and always sends.
        Integer previous = LAST_STATE.put(entity.m_20148_(), hash);
        if (previous == null || previous != hash) {
            FleshBoneNetwork.sendTrackingAndSelf(entity, packet);
        }
    }

    public static void sendCurrent(ServerPlayer player, LivingEntity entity) {
        if (!supportsVisuals(entity)) {
            FleshBoneNetwork.send(player, EntityBodyVisualSyncPacket.remove(entity));
            return;
        }
        BodyCapabilities.get(entity).ifPresent(data ->
                FleshBoneNetwork.send(player, EntityBodyVisualSyncPacket.from(entity, data)));
    }

    public static void force(LivingEntity entity, IBodyData data) {
        LAST_STATE.remove(entity.m_20148_());
        syncIfChanged(entity, data);
    }

    public static void remove(LivingEntity entity) {
        if (LAST_STATE.remove(entity.m_20148_()) != null) {
            FleshBoneNetwork.sendTrackingAndSelf(entity, EntityBodyVisualSyncPacket.remove(entity));
        }
    }

    public static void forget(LivingEntity entity) {
        LAST_STATE.remove(entity.m_20148_());
    }

    private static boolean supportsVisuals(LivingEntity entity) {
        return BodyEligibility.eligible(entity)
                && BodyEligibility.humanoid(entity)
                && BodyEligibility.canBleed(entity);
    }
}
