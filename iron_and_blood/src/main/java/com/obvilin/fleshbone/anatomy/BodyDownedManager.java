/*
 * Decides on the server whether a player is downed, using the torso and head state in its body
 * data, and enforces that state each tick by forcing the swimming pose and damping velocity. A
 * downed latch stored in the body data turns on when the torso is destroyed. It stays on until the
 * torso regains 0.5 hp or the head is destroyed. Two weak-keyed collections shared by the methods
 * record which entities this class forced prone and which downed value was last sent to clients. A
 * sync packet therefore goes out only on change, and entries vanish with the entity.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.network.DownedStateSyncPacket;
import com.obvilin.fleshbone.network.FleshBoneNetwork;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class BodyDownedManager {
    /**
     * Per-tick multiplier on the two horizontal velocity components while downed, so about a third
     * of the horizontal speed survives each tick.
     */
    private static final double CRAWL_HORIZONTAL_MOMENTUM = 0.35;
    /**
     * Torso health needed to clear the latch. The check subtracts 1e-6, so 0.4999995 already
     * counts as recovered.
     */
    private static final double MINIMUM_TORSO_HP_TO_RISE = 0.5;
    /**
     * Weak keys let removed entities drop out without explicit cleanup. Only entities in this set
     * get their pose restored by releaseForcedProne.
     */
    private static final Set<LivingEntity> FORCED_PRONE = Collections.newSetFromMap(new WeakHashMap<>());
    private static final Map<LivingEntity, Boolean> LAST_SYNCED_DOWNED =
            Collections.synchronizedMap(new WeakHashMap<>());

    private BodyDownedManager() {
    }

    /**
     * Non-players, null data, entities failing m_6084_ and players for which m_5833_ holds are
     * never downed, and their latch is left untouched. Calling this mutates the latch: a destroyed
     * head clears it first, so head loss never leaves a player downed.
     */
    public static boolean isDowned(LivingEntity entity, IBodyData data) {
        if (!(entity instanceof Player player) || data == null || !entity.m_6084_() || player.m_5833_()) {
            return false;
        }
        if (data.part(BodyPart.HEAD).destroyed()) {
            data.setBodyDownedLatched(false);
            return false;
        }
        if (data.part(BodyPart.TORSO).destroyed()) {
            data.setBodyDownedLatched(true);
        }
        if (!data.bodyDownedLatched()) {
            return false;
        }
        if (data.part(BodyPart.TORSO).remainingHealth() >= BodyDownedManager.MINIMUM_TORSO_HP_TO_RISE - 1.0e-6) {
            data.setBodyDownedLatched(false);
            return false;
        }
        return true;
    }

    /**
     * Syncs before acting, so clients learn of a change on the same tick. When the player is not
     * downed, only a prone pose this class forced is released. While downed, horizontal velocity
     * is scaled by 0.35 and upward motion is removed: (0.2, 0.4, -0.1) becomes (0.07, 0.0,
     * -0.035).
     */
    public static void tickServer(LivingEntity entity, IBodyData data) {
        boolean downed = isDowned(entity, data);
        syncPresentationState(entity, downed);
        if (!downed) {
            releaseForcedProne(entity);
            return;
        }

        forceProne(entity);
        entity.m_6858_(false);
        Vec3 movement = entity.m_20184_();
        entity.m_20334_(
                movement.f_82479_ * CRAWL_HORIZONTAL_MOMENTUM,
                movement.f_82480_ > 0.0 ? 0.0 : movement.f_82480_,
                movement.f_82481_ * CRAWL_HORIZONTAL_MOMENTUM);
        entity.f_19812_ = true;
    }

    /**
     * Clears the latch and records false as synced. A packet is sent only when the last recorded
     * value was true or unknown, so repeated calls send nothing more.
     */
    public static void disable(LivingEntity entity, IBodyData data) {
        if (entity == null || data == null) {
            return;
        }
        data.setBodyDownedLatched(false);
        Boolean previous = LAST_SYNCED_DOWNED.put(entity, false);
        if (entity instanceof Player && (previous == null || previous)) {
            FleshBoneNetwork.sendTrackingAndSelf(
                    entity,
                    new DownedStateSyncPacket(entity.m_20148_(), false));
        }
        releaseForcedProne(entity);
    }

    private static void syncPresentationState(LivingEntity entity, boolean downed) {
        if (!(entity instanceof Player)) {
            return;
        }
        Boolean previous = LAST_SYNCED_DOWNED.put(entity, downed);
        // A null previous value means this player was never synced, so the first tick always sends
        // a packet, even when not downed.
        if (previous != null && previous == downed) {
            return;
        }
        FleshBoneNetwork.sendTrackingAndSelf(
                entity,
                new DownedStateSyncPacket(entity.m_20148_(), downed));
    }

    private static void forceProne(LivingEntity entity) {
        FORCED_PRONE.add(entity);
        if (!entity.m_6069_()) {
            entity.m_20282_(true);
        }
        // Runs every downed tick, so any other change to the pose is overridden on the next tick.
        if (entity.m_20089_() != Pose.SWIMMING) {
            entity.m_20124_(Pose.SWIMMING);
        }
    }

    private static void releaseForcedProne(LivingEntity entity) {
        if (entity == null || !FORCED_PRONE.remove(entity)) {
            return;
        }
        // When m_20069_ or m_21255_ holds, the restore is skipped. The entity has already left the
        // set, though, so it will not be restored later.
        if (!entity.m_20069_() && !entity.m_21255_()) {
            entity.m_20282_(false);
            if (entity.m_20089_() == Pose.SWIMMING) {
                entity.m_20124_(Pose.STANDING);
            }
            entity.m_6210_();
        }
    }
}
