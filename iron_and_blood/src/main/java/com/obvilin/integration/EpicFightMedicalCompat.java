/*
 * Binds to Epic Fight's player patch capability through reflection, so a server player's Epic
 * Fight mode can be switched off while a medical treatment runs and restored when it ends.
 * bootstrap must run first. It resolves the capability, the patch class and three methods into
 * static fields, and a reflective failure clears them so that begin, tick and end do nothing.
 * begin records the player's prior mode in a UUID-keyed map and switches to vanilla mode. tick
 * forces vanilla mode again on each call while a medical item is in use, and calls end once that
 * stops. end drops the record and switches back only if the player started in Epic Fight mode.
 */
package com.obvilin.integration;

import com.obvilin.item.ObviLinMedicalItem;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

/**
 * Switches players out of Epic Fight mode while they use a medical item and restores
 * their previous mode afterwards. Epic Fight is accessed reflectively so it stays optional.
 */
public final class EpicFightMedicalCompat {

    private static final Logger LOGGER = LogUtils.getLogger();
    // Whether each treating player was in Epic Fight mode before the treatment started.
    private static final Map<UUID, Boolean> ORIGINAL_MODE = new ConcurrentHashMap<>();

    /**
     * Set before the reflective lookups and never reset by clear, so a failed bootstrap is not
     * retried.
     */
    private static boolean initialized;
    /**
     * Reflection handles filled by bootstrap; they stay null when Epic Fight is absent or the
     * lookup failed, which available() detects.
     */
    private static Class<?> playerPatchClass;
    private static Capability<?> entityPatchCapability;
    private static Method isEpicFightMode;
    private static Method toVanillaMode;
    private static Method toEpicFightMode;

    private EpicFightMedicalCompat() {
    }

    public static void bootstrap() {
        // Returns before any Epic Fight class is named when the mod is not loaded.
        if (initialized || !ModList.get().isLoaded("epicfight")) {
            return;
        }
        initialized = true;
        try {
            Class<?> capabilities = Class.forName("yesman.epicfight.world.capabilities.EpicFightCapabilities");
            playerPatchClass = Class.forName("yesman.epicfight.world.capabilities.entitypatch.player.PlayerPatch");
            Field capabilityField = capabilities.getDeclaredField("CAPABILITY_ENTITY");
            capabilityField.setAccessible(true);
            Object capability = capabilityField.get(null);
            // The pattern both checks and casts, so a value of another type throws here instead of
            // being stored as the capability.
            if (!(capability instanceof Capability<?> resolved)) {
                throw new IllegalStateException("Epic Fight entity capability has an unexpected type");
            }
            entityPatchCapability = resolved;
            isEpicFightMode = playerPatchClass.getDeclaredMethod("isEpicFightMode");
            // Both mode switches take a single boolean argument, and every caller here passes
            // true.
            toVanillaMode = playerPatchClass.getDeclaredMethod("toVanillaMode", boolean.class);
            toEpicFightMode = playerPatchClass.getDeclaredMethod("toEpicFightMode", boolean.class);
        } catch (ReflectiveOperationException | LinkageError exception) {
            // Clearing the handles makes available() false and empties the recorded modes, so
            // later begin, tick and end calls return early.
            clear();
            LOGGER.warn("Could not initialize Epic Fight medical compatibility", exception);
        }
    }

    public static void begin(ServerPlayer player) {
        if (player == null || !available()) {
            return;
        }
        Object patch = playerPatch(player);
        if (patch == null) {
            return;
        }
        try {
            // A null or non-Boolean result counts as not being in Epic Fight mode.
            boolean original = Boolean.TRUE.equals(isEpicFightMode.invoke(patch));
            // putIfAbsent keeps the first recorded mode, so a repeated begin made while already in
            // vanilla mode cannot overwrite a recorded true with false.
            ORIGINAL_MODE.putIfAbsent(player.m_20148_(), original);
            if (original) {
                toVanillaMode.invoke(patch, true);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.debug("Could not enter vanilla mode for medical treatment", exception);
        }
    }

    public static void tick(ServerPlayer player) {
        // Only players with a recorded original mode are handled; any other player is ignored.
        if (player == null || !ORIGINAL_MODE.containsKey(player.m_20148_())) {
            return;
        }
        // Treatment continues only while the player checks hold and the item in use is an
        // ObviLinMedicalItem; otherwise end restores the mode.
        boolean treating = player.m_6084_()
            && !player.m_213877_()
            && player.m_6117_()
            && player.m_21211_().m_41720_() instanceof ObviLinMedicalItem;
        if (!treating) {
            end(player);
            return;
        }
        Object patch = playerPatch(player);
        try {
            // Applied on every tick, so a switch back to Epic Fight mode during treatment is
            // undone on the next tick.
            if (patch != null && Boolean.TRUE.equals(isEpicFightMode.invoke(patch))) {
                toVanillaMode.invoke(patch, true);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.debug("Could not maintain vanilla medical-treatment mode", exception);
        }
    }

    public static void end(ServerPlayer player) {
        if (player == null) {
            return;
        }
        // The record is removed first, so it is dropped even when nothing is restored, and a later
        // begin records afresh.
        Boolean restore = ORIGINAL_MODE.remove(player.m_20148_());
        if (!Boolean.TRUE.equals(restore) || !available()) {
            return;
        }
        Object patch = playerPatch(player);
        try {
            if (patch != null) {
                toEpicFightMode.invoke(patch, true);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.debug("Could not restore Epic Fight mode after treatment", exception);
        }
    }

    private static Object playerPatch(ServerPlayer player) {
        if (!available()) {
            return null;
        }
        try {
            // The capability is held with a wildcard type, and a raw reference lets getCapability
            // accept it without a typed cast.
            @SuppressWarnings({"rawtypes", "unchecked"})
            Capability raw = entityPatchCapability;
            Object patch = player.getCapability(raw).resolve().orElse(null);
            // Anything that is not a PlayerPatch, including an absent capability, gives null,
            // which callers treat as nothing to switch.
            return playerPatchClass.isInstance(patch) ? patch : null;
        } catch (RuntimeException exception) {
            return null;
        }
    }

    private static boolean available() {
        return entityPatchCapability != null && playerPatchClass != null && isEpicFightMode != null;
    }

    private static void clear() {
        playerPatchClass = null;
        entityPatchCapability = null;
        isEpicFightMode = null;
        toVanillaMode = null;
        toEpicFightMode = null;
        ORIGINAL_MODE.clear();
    }
}
