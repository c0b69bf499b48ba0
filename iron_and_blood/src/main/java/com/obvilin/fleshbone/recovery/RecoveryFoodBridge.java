/*
 * Keeps a player's food state from being drained by natural regeneration while recovery runs, and
 * charges recovery exhaustion instead. When the endurance_and_stamina mod is loaded, bootstrap
 * resolves two static methods on its guard class, and suppression and exhaustion queueing are
 * passed to them by reflection. Otherwise per-player state lives in three concurrent collections
 * keyed by the player's UUID. The expected order within a tick is: snapshot, then
 * suppressNaturalRegenerationExhaustion and queueRecoveryExhaustion, then finishTick. finishTick
 * restores the snapshot if suppression was requested, then applies the pending exhaustion.
 * bootstrap must run before any of these for delegation to take effect.
 */
package com.obvilin.fleshbone.recovery;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.food.FoodData;
import net.minecraftforge.fml.ModList;

public final class RecoveryFoodBridge {
    /**
     * Filled by snapshot and always removed by finishTick, whether or not the snapshot was
     * restored, so a stale snapshot never carries into the next tick.
     */
    private static final Map<UUID, FoodSnapshot> SNAPSHOTS = new ConcurrentHashMap<>();
    /**
     * Amounts queued during a tick are summed; queuing 0.5 and then 0.25 leaves 0.75 for
     * finishTick to apply.
     */
    private static final Map<UUID, Float> PENDING_EXHAUSTION = new ConcurrentHashMap<>();
    /**
     * Marks players whose food state finishTick should roll back; it is used only while no
     * endurance guard is resolved.
     */
    private static final Set<UUID> SUPPRESS_REGEN_EXHAUSTION = ConcurrentHashMap.newKeySet();

    /**
     * Both handles stay null unless bootstrap finds the mod. enduranceSuppress switches snapshot,
     * suppression and finishTick between delegation and local bookkeeping, and
     * enduranceQueueExhaustion switches queueing.
     */
    private static Method enduranceSuppress;
    private static Method enduranceQueueExhaustion;

    private RecoveryFoodBridge() {
    }

    /**
     * If the mod is absent, this returns and leaves local mode in place. If the mod is present but
     * a method cannot be resolved, it throws IllegalStateException instead of falling back.
     */
    public static void bootstrap() {
        if (!ModList.get().isLoaded("endurance_and_stamina")) {
            return;
        }
        try {
            Class<?> guard = Class.forName(
                    "com.obvilin.endurance.physiology.EnduranceFoodExhaustionGuard");
            enduranceSuppress = guard.getMethod(
                    "suppressNaturalRegenerationExhaustion", ServerPlayer.class);
            enduranceQueueExhaustion = guard.getMethod(
                    "queueExhaustionCost", ServerPlayer.class, float.class);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Endurance food recovery bridge failed", exception);
        }
    }

    /**
     * Captures only in local mode and only for players that free rejects, which includes a null
     * player. A second call in the same tick overwrites the first capture.
     */
    public static void snapshot(ServerPlayer player) {
        if (enduranceSuppress == null && !free(player)) {
            SNAPSHOTS.put(player.m_20148_(), FoodSnapshot.capture(player.m_36324_()));
        }
    }

    /**
     * In local mode this only marks the player; the rollback happens in finishTick, and only if
     * snapshot also captured state this tick.
     */
    public static void suppressNaturalRegenerationExhaustion(ServerPlayer player) {
        if (player == null) {
            return;
        }
        if (enduranceSuppress != null) {
            invoke(enduranceSuppress, player);
        } else {
            SUPPRESS_REGEN_EXHAUSTION.add(player.m_20148_());
        }
    }

    public static void queueRecoveryExhaustion(ServerPlayer player, float exhaustion) {
        // Rejects NaN, infinite, zero and negative amounts, and any player free accepts, before
        // either route is taken.
        if (!Float.isFinite(exhaustion) || exhaustion <= 0.0F || free(player)) {
            return;
        }
        if (enduranceQueueExhaustion != null) {
            invoke(enduranceQueueExhaustion, player, exhaustion);
        } else {
            PENDING_EXHAUSTION.merge(player.m_20148_(), exhaustion, Float::sum);
        }
    }

    /**
     * Restores the snapshot before applying pending exhaustion. The order matters because restore
     * overwrites exhaustion with the snapshot value, so queued recovery cost applied first would
     * be lost.
     */
    public static void finishTick(ServerPlayer player) {
        if (enduranceSuppress != null) {
            return;
        }
        UUID id = player.m_20148_();
        FoodSnapshot snapshot = SNAPSHOTS.remove(id);
        // The set removal is evaluated first, so the mark is cleared even when no snapshot exists.
        if (SUPPRESS_REGEN_EXHAUSTION.remove(id) && snapshot != null) {
            snapshot.restore(player.m_36324_());
        }
        Float exhaustion = PENDING_EXHAUSTION.remove(id);
        if (exhaustion != null && exhaustion > 0.0F) {
            player.m_36399_(exhaustion);
        }
    }

    /**
     * The target methods are static, so the receiver is null; reflection failures surface as
     * IllegalStateException.
     */
    private static void invoke(Method method, Object... arguments) {
        try {
            method.invoke(null, arguments);
        } catch (IllegalAccessException | InvocationTargetException exception) {
            throw new IllegalStateException(
                    "Optional recovery bridge invocation failed", exception);
        }
    }

    /**
     * True for a null player or when either of the two player flag checks holds; such players get
     * no snapshot and no queued exhaustion.
     */
    private static boolean free(ServerPlayer player) {
        return player == null || player.m_7500_() || player.m_5833_();
    }

    /**
     * restore only raises food level and saturation back to the captured values and never lowers
     * them, but it always resets exhaustion. With a captured food level of 18, a current 16
     * becomes 18, while a current 20 stays 20.
     */
    private record FoodSnapshot(int foodLevel, float saturation, float exhaustion) {
        private static FoodSnapshot capture(FoodData food) {
            return new FoodSnapshot(
                    food.m_38702_(), food.m_38722_(), food.m_150380_());
        }

        private void restore(FoodData food) {
            if (food.m_38702_() < this.foodLevel) {
                food.m_38705_(this.foodLevel);
            }
            if (food.m_38722_() < this.saturation) {
                food.m_38717_(this.saturation);
            }
            food.m_150378_(this.exhaustion);
        }
    }
}
