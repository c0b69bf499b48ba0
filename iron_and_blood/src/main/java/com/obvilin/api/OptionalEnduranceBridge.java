/*
 * Reaches the optional Stamina and Endurance mod's static API through reflection, so Iron and
 * Blood runs with or without it installed. Each public method first calls resolve, which on its
 * first call checks the mod list and, if the mod is loaded, caches Method handles in static fields
 * shared by all calls. When the mod is absent the handles stay null and every query returns a
 * neutral default: full stamina and quality of 1.0, not broken, and consumption allowed. When it
 * is present, reflective failures are rethrown as IllegalStateException instead of falling back.
 */
package com.obvilin.api;

import java.lang.reflect.Method;

import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

/** Reflective adapter for Stamina and Endurance without a compile dependency. */
public final class OptionalEnduranceBridge {
    private static Method stamina;
    private static Method maxStamina;
    private static Method broken;
    private static Method bodyDamageQuality;
    private static Method defenseDamageQuality;
    private static Method tryConsume;
    /**
     * Set before the lookup begins, so a lookup that throws is not attempted again; later calls
     * use whichever handles were assigned before the failure.
     */
    private static boolean resolved;

    private OptionalEnduranceBridge() {
    }

    public static boolean present() {
        resolve();
        // Only the stamina handle is checked; resolve assigns it first, so non-null means the
        // mod's API class was found.
        return stamina != null;
    }

    public static double stamina(LivingEntity entity) {
        resolve();
        return invokeDouble(stamina, entity, 1.0D);
    }

    public static double maxStamina(LivingEntity entity) {
        resolve();
        return invokeDouble(maxStamina, entity, 1.0D);
    }

    public static boolean broken(LivingEntity entity) {
        resolve();
        if (broken == null) return false;
        try {
            return Boolean.TRUE.equals(broken.invoke(null, entity));
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    public static boolean canAct(LivingEntity entity) {
        // && binds tighter than ||, so the entity can act when the mod is absent, or when it is
        // not broken and has stamina above 1.0E-6; e.g. 0.5 stamina and not broken gives true,
        // exactly 0 gives false.
        return !present() || !broken(entity) && stamina(entity) > 1.0E-6D;
    }

    public static double staminaRatio(LivingEntity entity) {
        if (!present()) return 1.0D;
        double maximum = maxStamina(entity);
        // A zero or negative maximum would divide to infinity or NaN, so it is reported as full.
        if (maximum <= 0.0D) return 1.0D;
        // Clamped to [0, 1]: 30 of 100 gives 0.3, while 120 of 100 gives 1.0.
        return Math.max(0.0D, Math.min(1.0D, stamina(entity) / maximum));
    }

    public static double bodyDamageQuality(LivingEntity entity) {
        resolve();
        return invokeDouble(bodyDamageQuality, entity, 1.0D);
    }

    public static double defenseDamageQuality(LivingEntity entity) {
        resolve();
        return invokeDouble(defenseDamageQuality, entity, 1.0D);
    }

    public static boolean tryConsume(LivingEntity entity, double amount, int recoveryDelayTicks) {
        resolve();
        // Without the handle the consumption counts as successful.
        if (tryConsume == null) return true;
        try {
            // Negative amounts and delays are raised to zero before the call; only a Boolean TRUE
            // result counts as success.
            return Boolean.TRUE.equals(tryConsume.invoke(null, entity, Math.max(0.0D, amount), Math.max(0, recoveryDelayTicks)));
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static double invokeDouble(Method method, LivingEntity entity, double fallback) {
        if (method == null) return fallback;
        try {
            Object value = method.invoke(null, entity);
            // A null or non-numeric return falls back to the caller's default rather than failing.
            return value instanceof Number number ? number.doubleValue() : fallback;
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static void resolve() {
        if (resolved) return;
        resolved = true;
        // With the mod absent, all handles stay null and callers get their fallbacks.
        if (!ModList.get().isLoaded("endurance_and_stamina")) return;
        try {
            // The class is looked up without being initialized, through this bridge's own class
            // loader.
            Class<?> api = Class.forName("com.obvilin.endurance.api.EnduranceApi", false, OptionalEnduranceBridge.class.getClassLoader());
            stamina = api.getMethod("stamina", LivingEntity.class);
            maxStamina = api.getMethod("maxStamina", LivingEntity.class);
            broken = api.getMethod("isBroken", LivingEntity.class);
            // Each quality getter may exist under either name; apiMethod tries the first, then the
            // second.
            bodyDamageQuality = apiMethod(api, "bodyDamageQuality", "lethalityQuality");
            defenseDamageQuality = apiMethod(api, "defenseDamageQuality", "penetrationQuality");
            tryConsume = api.getMethod("tryConsume", LivingEntity.class, double.class, int.class);
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static Method apiMethod(Class<?> api, String canonicalName, String legacyName) throws NoSuchMethodException {
        try {
            return api.getMethod(canonicalName, LivingEntity.class);
        } catch (NoSuchMethodException missingCanonicalMethod) {
            // If the legacy name is also missing, this NoSuchMethodException propagates and
            // resolve turns it into an IllegalStateException.
            return api.getMethod(legacyName, LivingEntity.class);
        }
    }

    private static IllegalStateException failure(Exception exception) {
        return new IllegalStateException("Stamina and Endurance is installed but its Iron and Blood bridge failed", exception);
    }
}
