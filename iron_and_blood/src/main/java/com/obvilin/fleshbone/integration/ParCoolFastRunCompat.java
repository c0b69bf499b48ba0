/*
 * Hooks ParCool's action-gate events through reflection so that Fast Run and a fixed set of jump
 * actions are refused while leg state forbids them. bootstrap resolves the event base class,
 * stores its getPlayer and getAction methods in static fields, and adds one listener per gate
 * event class name; denyLegAction depends on those methods being set first. The action's class
 * name picks the check: sprint rules for Fast Run and jump rules for the listed jumps. When
 * f_46443_ is false the checks read body capability data; otherwise they read cached client body
 * state for the local player.
 */
package com.obvilin.fleshbone.integration;

import com.obvilin.fleshbone.FleshBoneMod;
import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.anatomy.LegMobility;
import com.obvilin.fleshbone.client.ClientBodyState;
import com.obvilin.fleshbone.data.BodyCapabilities;

import java.lang.reflect.Method;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

/**
 * Reflective ParCool bridge. Cancels ParCool's Fast Run and leg-powered jump actions
 * while the player's legs cannot support them.
 */
public final class ParCoolFastRunCompat {
    private static final String EVENT_BASE = "com.alrex.parcool.api.unstable.action.ParCoolActionEvent";
    private static final String FAST_RUN = "com.alrex.parcool.common.action.impl.FastRun";
    private static final Set<String> LEG_POWERED_JUMPS = Set.of(
            "com.alrex.parcool.common.action.impl.CatLeap",
            "com.alrex.parcool.common.action.impl.ChargeJump",
            "com.alrex.parcool.common.action.impl.JumpFromBar",
            "com.alrex.parcool.common.action.impl.Vault",
            "com.alrex.parcool.common.action.impl.WallJump");
    /**
     * Both the Event-suffixed and the unsuffixed nested names are listed, and each one must
     * resolve: any missing class makes bootstrap throw.
     */
    private static final String[] GATE_EVENTS = {
            EVENT_BASE + "$TryToStartEvent",
            EVENT_BASE + "$TryToStart",
            EVENT_BASE + "$TryToContinueEvent",
            EVENT_BASE + "$TryToContinue"
    };
    /**
     * Set before any reflection runs, so a failed bootstrap is not attempted again on a later
     * call.
     */
    private static boolean registrationAttempted;
    private static Method getPlayer;
    private static Method getAction;

    private ParCoolFastRunCompat() {
    }

    public static void bootstrap() {
        if (registrationAttempted || !ModList.get().isLoaded("parcool")) return;
        registrationAttempted = true;
        try {
            // The false argument loads the class without running its static initializers.
            Class<?> base = Class.forName(EVENT_BASE, false, ParCoolFastRunCompat.class.getClassLoader());
            getPlayer = base.getMethod("getPlayer");
            getAction = base.getMethod("getAction");
            // One shared method reference serves every gate event type.
            Consumer<Event> denier = ParCoolFastRunCompat::denyLegAction;
            for (String className : GATE_EVENTS) {
                Class<? extends Event> type = Class.forName(className, false,
                        ParCoolFastRunCompat.class.getClassLoader()).asSubclass(Event.class);
                // With HIGHEST priority and receiveCanceled false, the denier runs ahead of
                // lower-priority listeners and is skipped for events that are already cancelled.
                MinecraftForge.EVENT_BUS.addListener(EventPriority.HIGHEST, false, type, denier);
            }
            FleshBoneMod.LOGGER.info("Flesh and Bone registered the ParCool disabled-leg movement gates");
        } catch (ReflectiveOperationException | LinkageError error) {
            // A missing class or method stops startup with this exception rather than running
            // without the gates; listeners added before the failure stay registered.
            throw new IllegalStateException("ParCool is installed but its Fast Run event API is unavailable", error);
        }
    }

    /**
     * Any reflection or runtime failure is logged at debug level and leaves the event uncancelled.
     */
    private static void denyLegAction(Event event) {
        try {
            Object action = getAction.invoke(event);
            if (action == null) return;
            Object playerObject = getPlayer.invoke(event);
            if (!(playerObject instanceof Player player)) return;
            String actionClass = action.getClass().getName();
            // Example: a Vault action is in LEG_POWERED_JUMPS, so jumpForbidden decides; an action
            // class outside both sets yields false and the event passes.
            boolean forbidden = FAST_RUN.equals(actionClass) ? sprintForbidden(player)
                    : LEG_POWERED_JUMPS.contains(actionClass) && jumpForbidden(player);
            if (forbidden) {
                // Drop any sprint already in progress before cancelling the action.
                player.m_6858_(false);
                event.setCanceled(true);
            }
        } catch (ReflectiveOperationException | RuntimeException error) {
            FleshBoneMod.LOGGER.debug("Flesh and Bone could not evaluate a ParCool Fast Run event", error);
        }
    }

    private static boolean sprintForbidden(Player player) {
        // When f_46443_ is false, eligibility and LegMobility's sprint rule decide, and an entity
        // without body capability data counts as allowed.
        if (!player.m_9236_().f_46443_) {
            return BodyEligibility.eligible(player)
                    && BodyCapabilities.get(player).map(LegMobility::sprintForbidden).orElse(false);
        }
        // Otherwise only the local player is gated, using the leg state cached on the client.
        return isLocalPlayer(player) && ClientBodyState.legDisabled();
    }

    private static boolean jumpForbidden(Player player) {
        // Mirrors sprintForbidden, but uses the jump rule and the client's jump-disabled flag.
        if (!player.m_9236_().f_46443_) {
            return BodyEligibility.eligible(player)
                    && BodyCapabilities.get(player).map(LegMobility::jumpForbidden).orElse(false);
        }
        return isLocalPlayer(player) && ClientBodyState.jumpDisabled();
    }

    /**
     * Compares class names up the hierarchy instead of referencing LocalPlayer directly, so this
     * class needs no compile-time link to that client class.
     */
    private static boolean isLocalPlayer(Player player) {
        for (Class<?> type = player.getClass(); type != null; type = type.getSuperclass()) {
            if ("net.minecraft.client.player.LocalPlayer".equals(type.getName())) return true;
        }
        return false;
    }
}
