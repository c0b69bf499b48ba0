/*
 * Records where an Epic Fight collider touched a target so that ExactHitLocation can use the exact
 * impact point. Calls must bracket a pass: beginCollisionPass stores the attacker in a
 * thread-local, recordCollidingEntity reads it for each touched target, and endCollisionPass
 * clears it. Collider fields are found by reflection up the class chain and cached per runtime
 * class, including failed lookups, and only the first reflection failure is logged.
 */
package com.obvilin.fleshbone.integration.epicfight;

import com.obvilin.fleshbone.damage.ExactHitLocation;
import com.mojang.logging.LogUtils;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

public final class EpicFightColliderHitCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Per-thread, so passes running on different threads do not see each other's attacker.
     */
    private static final ThreadLocal<LivingEntity> ACTIVE_ATTACKER = new ThreadLocal<>();
    /**
     * Each cache maps a runtime class to its field or to Optional.empty, so the superclass search
     * runs once per class even when the field is absent.
     */
    private static final Map<Class<?>, Optional<Field>> ORIGINAL_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> WORLD_CENTER_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> OUTER_AABB_FIELDS = new ConcurrentHashMap<>();
    /**
     * Shared by all three caches, so a single warning is printed for the process lifetime no
     * matter how many fields or classes fail.
     */
    private static boolean reflectionFailureLogged;

    private EpicFightColliderHitCompat() {
    }

    public static void beginCollisionPass(Object livingEntityPatch) {
        LivingEntity attacker = readField(
                livingEntityPatch, "original", ORIGINAL_FIELDS, LivingEntity.class);
        // Clears the slot instead of leaving a stale attacker when the patch has no living
        // original or the attacker's level has f_46443_ set, so records in this pass do nothing.
        if (attacker == null || attacker.m_9236_().f_46443_) {
            ACTIVE_ATTACKER.remove();
            return;
        }
        ACTIVE_ATTACKER.set(attacker);
    }

    /**
     * Must run after each pass; otherwise the thread keeps the attacker, and a later record call
     * outside a pass would attribute hits to it.
     */
    public static void endCollisionPass() {
        ACTIVE_ATTACKER.remove();
    }

    /**
     * Calls outside a begun pass and null inputs are ignored; when no contact point can be
     * computed, nothing is recorded and ExactHitLocation keeps its normal fallback.
     */
    public static void recordCollidingEntity(Object collider, Entity target) {
        LivingEntity attacker = ACTIVE_ATTACKER.get();
        if (attacker == null || target == null || collider == null
                || attacker.m_9236_().f_46443_) {
            return;
        }

        Vec3 impact = colliderContactPoint(collider, target.m_20191_());
        if (impact != null) {
            ExactHitLocation.recordEpicFightColliderImpact(attacker, target, impact);
        }
    }

    private static Vec3 colliderContactPoint(Object collider, AABB targetBox) {
        Vec3 worldCenter = readField(
                collider, "worldCenter", WORLD_CENTER_FIELDS, Vec3.class);
        AABB outerBox = readField(
                collider, "outerAABB", OUTER_AABB_FIELDS, AABB.class);
        // Without a world center no point can be derived, even if an outer box was read.
        if (worldCenter == null) return null;

        if (outerBox != null) {
            // Move the outer box by the world center mirrored on X and Z, then clamp its
            // center into the target box.
            AABB drawnBox = outerBox.m_82386_(
                    -worldCenter.f_82479_, worldCenter.f_82480_, -worldCenter.f_82481_);
            // Example: an outer box centred at (1,2,3) with world center (4,5,6) moves to centre
            // (-3,7,-3), and each coordinate of that centre is then clamped into the target box.
            return clampToBox(drawnBox.m_82399_(), targetBox);
        }

        Vec3 directWorldCenter = worldCenter;
        Vec3 reflectedWorldCenter = new Vec3(
                -worldCenter.f_82479_, worldCenter.f_82480_, -worldCenter.f_82481_);
        // Clamping gives the box point nearest each candidate, and a candidate already inside the
        // box is unchanged.
        Vec3 directContact = clampToBox(directWorldCenter, targetBox);
        Vec3 reflectedContact = clampToBox(reflectedWorldCenter, targetBox);

        // Without an outer box, use whichever of the direct or mirrored center lies
        // closer to the target box.
        if (worldCenter.m_82557_(directContact) <= reflectedWorldCenter.m_82557_(reflectedContact)) {
            return directContact;
        }
        return reflectedContact;
    }

    /**
     * Clamps each axis independently between the box's min and max, which gives the box point
     * nearest to the given point.
     */
    private static Vec3 clampToBox(Vec3 point, AABB box) {
        return new Vec3(
                clamp(point.f_82479_, box.f_82288_, box.f_82291_),
                clamp(point.f_82480_, box.f_82289_, box.f_82292_),
                clamp(point.f_82481_, box.f_82290_, box.f_82293_));
    }

    /**
     * Returns null for a null target, a missing field, an unreadable value, or a value that is not
     * expectedType. The cache is keyed only by runtime class, so each map must serve a single
     * field name.
     */
    private static <T> T readField(Object target, String fieldName,
                                   Map<Class<?>, Optional<Field>> cache, Class<T> expectedType) {
        if (target == null) return null;
        // ConcurrentHashMap's computeIfAbsent applies findField at most once per class, even under
        // concurrent calls.
        Optional<Field> field = cache.computeIfAbsent(
                target.getClass(), type -> findField(type, fieldName));
        if (field.isEmpty()) {
            logReflectionFailure(target.getClass(), fieldName, null);
            return null;
        }
        try {
            Object value = field.get().get(target);
            return expectedType.isInstance(value) ? expectedType.cast(value) : null;
        } catch (IllegalAccessException | RuntimeException exception) {
            logReflectionFailure(target.getClass(), fieldName, exception);
            return null;
        }
    }

    private static Optional<Field> findField(Class<?> type, String fieldName) {
        // Stops at Object, which declares no fields.
        for (Class<?> cursor = type; cursor != null && cursor != Object.class;
             cursor = cursor.getSuperclass()) {
            try {
                Field field = cursor.getDeclaredField(fieldName);
                field.setAccessible(true);
                return Optional.of(field);
            } catch (NoSuchFieldException ignored) {
                // Check the next superclass.
            } catch (RuntimeException exception) {
                // A runtime failure such as setAccessible being refused is logged and cached as
                // absent, with no further superclasses checked.
                logReflectionFailure(type, fieldName, exception);
                return Optional.empty();
            }
        }
        return Optional.empty();
    }

    private static void logReflectionFailure(Class<?> type, String fieldName, Exception exception) {
        // Only the first failure of any field or class logs; later ones return silently.
        if (reflectionFailureLogged) return;
        reflectionFailureLogged = true;
        if (exception == null) {
            LOGGER.warn("Epic Fight collider {} has no accessible '{}' field; "
                            + "Flesh and Bone will use its normal hit fallback.",
                    type.getName(), fieldName);
        } else {
            LOGGER.warn("Could not read Epic Fight collider field '{}'; "
                            + "Flesh and Bone will use its normal hit fallback.",
                    fieldName, exception);
        }
    }

    /**
     * Returns min when value is below it and max when above; if min exceeds max, the result is
     * min.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
