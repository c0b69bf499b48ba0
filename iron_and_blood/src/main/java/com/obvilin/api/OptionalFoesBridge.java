/*
 * Reads Worthy Adversaries' per-entity body and defense damage multipliers and forwards size-scale
 * requests through reflection, so no compile dependency is needed. Every public method first calls
 * resolve, which on its first call caches Method handles in static fields if the mod is loaded.
 * Missing handles or a null entity yield neutral results: a multiplier of 1.0 and a size request
 * of false. Once the mod is loaded, reflective failures surface as IllegalStateException.
 */
package com.obvilin.api;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Reflective adapter for Worthy Adversaries' damage multipliers and size scale without a compile dependency. */
public final class OptionalFoesBridge {
    private static Method bodyDamageMultiplier;
    private static Method defenseDamageMultiplier;
    private static Method forceSizeScale;
    /**
     * Set before the lookup starts, so a lookup that throws is not retried; later calls see
     * whichever handles were assigned.
     */
    private static boolean resolved;

    private OptionalFoesBridge() {
    }

    public static double bodyDamageMultiplier(LivingEntity entity) {
        resolve();
        return invoke(bodyDamageMultiplier, entity);
    }

    public static double defenseDamageMultiplier(LivingEntity entity) {
        resolve();
        return invoke(defenseDamageMultiplier, entity);
    }

    public static boolean forceSizeScale(LivingEntity entity, double requestedScale) {
        resolve();
        if (forceSizeScale == null || entity == null) return false;
        try {
            Object value = forceSizeScale.invoke(null, entity, requestedScale);
            // Only a Boolean true counts; null or any other return gives false.
            return value instanceof Boolean result && result;
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static double invoke(Method method, LivingEntity entity) {
        if (method == null || entity == null) return 1.0D;
        try {
            Object value = method.invoke(null, entity);
            // Non-numeric or non-finite results become 1.0 and negatives are raised to 0; e.g.
            // -0.2 gives 0.0, NaN gives 1.0, and 1.5 stays 1.5.
            return value instanceof Number number && Double.isFinite(number.doubleValue())
                ? Math.max(0.0D, number.doubleValue()) : 1.0D;
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        if (!ModList.get().isLoaded("foes_and_fortune")) return;
        try {
            Class<?> api = Class.forName("com.obvilin.foesfortune.api.FoesFortuneApi", false, OptionalFoesBridge.class.getClassLoader());
            // Tries the canonical method name, then the legacy one; if both are missing the
            // NoSuchMethodException becomes an IllegalStateException.
            bodyDamageMultiplier = apiMethod(api, "bodyDamageMultiplier", "lethalityMultiplier");
            defenseDamageMultiplier = apiMethod(api, "defenseDamageMultiplier", "penetrationMultiplier");
            forceSizeScale = api.getMethod("forceSizeScale", LivingEntity.class, double.class);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static Method apiMethod(Class<?> api, String canonicalName, String legacyName) throws NoSuchMethodException {
        try {
            return api.getMethod(canonicalName, LivingEntity.class);
        } catch (NoSuchMethodException missingCanonicalMethod) {
            return api.getMethod(legacyName, LivingEntity.class);
        }
    }

    private static IllegalStateException failure(Exception exception) {
        return new IllegalStateException("Worthy Adversaries is installed but its Iron and Blood bridge failed", exception);
    }
}
