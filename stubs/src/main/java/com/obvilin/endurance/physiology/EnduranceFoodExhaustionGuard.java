// Stand-in for the optional stamina mod's API, not that mod: written from this mod's reflective calls.
package com.obvilin.endurance.physiology;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;

/** The stamina mod's food guard: per player, whether this tick's natural regeneration costs no
 *  exhaustion, and the exhaustion costs queued for it to charge. */
public final class EnduranceFoodExhaustionGuard {
    private static final Set<UUID> SUPPRESSED = ConcurrentHashMap.newKeySet();
    private static final Map<UUID, Float> QUEUED = new ConcurrentHashMap<>();

    private EnduranceFoodExhaustionGuard() {
    }

    public static void suppressNaturalRegenerationExhaustion(ServerPlayer player) {
        SUPPRESSED.add(player.m_20148_());
    }

    public static void queueExhaustionCost(ServerPlayer player, float exhaustion) {
        QUEUED.merge(player.m_20148_(), exhaustion, Float::sum);
    }

    /** Stand-in: the exhaustion queued for the player so far. */
    public static float standInQueued(ServerPlayer player) {
        return QUEUED.getOrDefault(player.m_20148_(), 0.0F);
    }

    public static void standInClear() {
        SUPPRESSED.clear();
        QUEUED.clear();
    }
}
