/*
 * Looks up corpses in an optional corpse mod by calling two static methods of its server corpse
 * manager through reflection. Each public method calls resolve, which looks the methods up at most
 * once and only if CompatManager reports the mod loaded. It then invokes the cached Method and
 * accepts only a result of the expected type. After failClosed both handles are null, so every
 * later call returns null without retrying.
 */
package com.obvilin.compat;

import com.obvilin.ObviLinMod;

import java.lang.reflect.Method;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/**
 * Reflection bridge to the Ragdoll Corpses server corpse API. Any failure disables
 * the bridge and logs a single warning.
 */
public final class OptionalRagdollCorpseBridge {
    private static Method findNewCorpseId;
    private static Method findCorpseAnchor;
    private static boolean resolved;
    private static boolean warned;

    private OptionalRagdollCorpseBridge() {
    }

    public static UUID findNewCorpseId(MinecraftServer server, UUID playerId, int maxAgeTicks) {
        resolve();
        if (findNewCorpseId == null || server == null || playerId == null) {
            return null;
        }
        try {
            // The null receiver means the target methods must be static; a negative maxAgeTicks is
            // sent as 0, and a non-UUID result counts as no corpse.
            Object value = findNewCorpseId.invoke(null, server, playerId, Math.max(0, maxAgeTicks));
            return value instanceof UUID id ? id : null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            failClosed(exception);
            return null;
        }
    }

    public static Vec3 findCorpseAnchor(MinecraftServer server, UUID corpseId) {
        resolve();
        if (findCorpseAnchor == null || server == null || corpseId == null) {
            return null;
        }
        try {
            Object value = findCorpseAnchor.invoke(null, server, corpseId);
            // A Vec3 with a NaN or infinite f_82479_, f_82480_ or f_82481_ is discarded, so
            // callers get either a finite point or null.
            if (value instanceof Vec3 point
                    && Double.isFinite(point.f_82479_)
                    && Double.isFinite(point.f_82480_)
                    && Double.isFinite(point.f_82481_)) {
                return point;
            }
            return null;
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            failClosed(exception);
            return null;
        }
    }

    private static synchronized void resolve() {
        if (resolved) {
            return;
        }
        // Set before the mod check, so a missing mod or a failed lookup ends resolution for good.
        resolved = true;
        if (!CompatManager.isRagdollCorpsesLoaded()) {
            return;
        }

        try {
            Class<?> manager = Class.forName(
                    "dev.ragdollcorpses.server.ServerCorpseManager",
                    false,
                    OptionalRagdollCorpseBridge.class.getClassLoader());
            findNewCorpseId = manager.getMethod(
                    "findNewCorpseId", MinecraftServer.class, UUID.class, int.class);
            findCorpseAnchor = manager.getMethod(
                    "findCorpseAnchor", MinecraftServer.class, UUID.class);
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            findNewCorpseId = null;
            findCorpseAnchor = null;
            failClosed(exception);
        }
    }

    /**
     * Clears both handles, not just the failing one, and warned keeps the log to a single entry.
     */
    private static void failClosed(Throwable exception) {
        findNewCorpseId = null;
        findCorpseAnchor = null;
        if (!warned) {
            warned = true;
            ObviLinMod.LOGGER.warn(
                    "Ragdoll Corpses does not expose a compatible server corpse API; death seepage is disabled safely.",
                    exception);
        }
    }
}
