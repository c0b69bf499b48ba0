// Stand-in for the optional parry mod's API, not that mod: written from this mod's reflective calls.
package com.obvilin.parry.api;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Guard state per living entity: guarding, exposed (perfectly or not), recovering, and the target it
 *  may riposte; a riposte halves that target's defense. The stand-in's set methods play the inputs. */
public final class ParryApi {
    public static final String MOD_ID = "parry_and_riposte";
    private static final Map<LivingEntity, State> STATES = new WeakHashMap<>();

    private ParryApi() {
    }

    private static final class State {
        boolean guarding;
        boolean exposed;
        boolean perfectlyExposed;
        boolean recovering;
        LivingEntity riposteTarget;
    }

    public static synchronized void install() {
        ModList.get().addLoadedMod(MOD_ID);
    }

    public static synchronized void uninstall() {
        STATES.clear();
        ModList.get().standInRemoveLoadedMod(MOD_ID);
    }

    private static State state(LivingEntity entity) {
        return STATES.computeIfAbsent(entity, e -> new State());
    }

    /** Stand-in: the entity raises or lowers its guard. */
    public static synchronized void standInGuard(LivingEntity entity, boolean guarding) {
        state(entity).guarding = guarding;
    }

    /** Stand-in: the entity's guard is broken (exposed), perfectly when the parry was perfect. */
    public static synchronized void standInExpose(LivingEntity entity, boolean exposed, boolean perfectly) {
        State state = state(entity);
        state.exposed = exposed;
        state.perfectlyExposed = exposed && perfectly;
        if (exposed) state.guarding = false;
    }

    public static synchronized void standInRecovering(LivingEntity entity, boolean recovering) {
        state(entity).recovering = recovering;
    }

    /** Stand-in: the attacker parried the target and may riposte it. */
    public static synchronized void standInParried(LivingEntity attacker, LivingEntity target) {
        state(attacker).riposteTarget = target;
    }

    public static synchronized boolean isGuarding(LivingEntity entity) {
        return state(entity).guarding;
    }

    public static synchronized boolean isExposed(LivingEntity entity) {
        return state(entity).exposed;
    }

    public static synchronized boolean isPerfectlyExposed(LivingEntity entity) {
        return state(entity).perfectlyExposed;
    }

    public static synchronized boolean isRecovering(LivingEntity entity) {
        return state(entity).recovering;
    }

    public static synchronized boolean canRiposte(LivingEntity attacker, LivingEntity target) {
        return state(attacker).riposteTarget == target;
    }

    public static synchronized double riposteDefenseMultiplier(LivingEntity attacker, LivingEntity target) {
        return canRiposte(attacker, target) ? 0.5D : 1.0D;
    }
}
