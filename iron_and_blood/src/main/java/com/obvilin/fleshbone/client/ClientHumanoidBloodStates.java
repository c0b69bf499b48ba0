/*
 * Caches injury and bleeding bytes per entity UUID from visual sync packets, scoped to the client
 * level that is current at the time. Both accept and tick compare the current level, by identity,
 * with the remembered one and drop every state when it has changed. get returns a state only when
 * the stored network id matches the entity's m_19879_, so an entry from an earlier entity with the
 * same UUID is not returned. tick also removes entries whose id no longer resolves.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.network.EntityBodyVisualSyncPacket;
import com.obvilin.fleshbone.visual.HumanoidBloodVisualPolicy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.LivingEntity;

public final class ClientHumanoidBloodStates {
    private static final Map<UUID, State> STATES = new HashMap<>();
    /**
     * The level is kept as a plain Object because it is only compared by reference to detect a
     * level switch.
     */
    private static Object activeLevel;

    private ClientHumanoidBloodStates() {
    }

    public static void accept(EntityBodyVisualSyncPacket packet) {
        Object currentLevel = Minecraft.m_91087_().f_91073_;
        if (activeLevel != currentLevel) {
            clear();
            activeLevel = currentLevel;
        }
        if (packet.removed()) {
            STATES.remove(packet.entityUuid());
            return;
        }
        // The update time is recorded as 0 when no level is loaded.
        long gameTime = Minecraft.m_91087_().f_91073_ == null
                ? 0L : Minecraft.m_91087_().f_91073_.m_46467_();
        STATES.put(packet.entityUuid(), new State(
                packet.entityId(), packet.injuries(), packet.bleeding(), gameTime));
    }

    public static Optional<State> get(LivingEntity entity) {
        if (entity == null) {
            return Optional.empty();
        }
        State state = STATES.get(entity.m_20148_());
        // The UUID lookup alone is not enough; the stored entity id must also equal the entity's
        // current id.
        return state != null && state.entityId == entity.m_19879_()
                ? Optional.of(state)
                : Optional.empty();
    }

    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        if (activeLevel != minecraft.f_91073_) {
            clear();
            activeLevel = minecraft.f_91073_;
        }
        if (minecraft.f_91073_ == null) {
            return;
        }
        long now = minecraft.f_91073_.m_46467_();
        // Prune states of vanished entities only every 64 ticks
        if ((now & 63L) != 0L) {
            return;
        }
        Iterator<State> iterator = STATES.values().iterator();
        while (iterator.hasNext()) {
            State state = iterator.next();
            // Entries are removed through the iterator, which avoids a concurrent-modification
            // failure while walking the map values. For example, the check runs at game times 128
            // and 192, but not at 130.
            if (minecraft.f_91073_.m_6815_(state.entityId) == null) {
                iterator.remove();
            }
        }
    }

    public static void clear() {
        STATES.clear();
    }

    public static final class State {
        private final int entityId;
        private final byte[] injuries;
        private final byte[] bleeding;
        private final long lastUpdateGameTime;

        private State(int entityId, byte[] injuries, byte[] bleeding, long lastUpdateGameTime) {
            this.entityId = entityId;
            // The byte arrays are copied, so later changes to the packet's arrays cannot alter the
            // stored state.
            this.injuries = injuries.clone();
            this.bleeding = bleeding.clone();
            this.lastUpdateGameTime = lastUpdateGameTime;
        }

        public double injury(BodyPart part) {
            // Bytes are indexed by BodyPart ordinal and converted to a percentage by
            // HumanoidBloodVisualPolicy.decodePercent.
            return HumanoidBloodVisualPolicy.decodePercent(injuries[part.ordinal()]);
        }

        public double bleeding(BodyPart part) {
            return HumanoidBloodVisualPolicy.decodePercent(bleeding[part.ordinal()]);
        }
    }
}
