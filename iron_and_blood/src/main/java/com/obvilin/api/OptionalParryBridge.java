/*
 * Queries Parry and Riposte's guard, exposure, recovery and riposte state through reflection
 * without a compile dependency. Every public method calls the synchronized resolve, which caches
 * Method handles in static fields when the mod is loaded. Unlike the other bridges, resolved is
 * set only once the mod is found absent or all required lookups succeed, so a failed lookup is
 * retried and throws again on the next call. Without the mod, checks return false and the riposte
 * multiplier is 1.0; the guard-contact check uses a facing test when only its contact-specific
 * method is missing.
 */
package com.obvilin.api;

import java.lang.reflect.Method;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.fml.ModList;

/** Reflective access to Parry and Riposte's guard, exposure and riposte state. */
public final class OptionalParryBridge {
    private static Method riposteDefenseMultiplier;

    private static Method isRecovering;
    private static Method isExposed;
    private static Method isPerfectlyExposed;
    private static Method canRiposte;
    private static Method isGuarding;
    /**
     * Optional: resolve leaves this null when the API lacks the method, without failing the other
     * lookups.
     */
    private static Method isGuardingContact;
    private static boolean resolved;

    private OptionalParryBridge() {
    }

    public static double riposteDefenseMultiplier(LivingEntity attacker, LivingEntity target) {
        resolve();
        // A missing handle or participant gives the neutral multiplier 1.0.
        if (riposteDefenseMultiplier == null || attacker == null || target == null) return 1.0D;
        try {
            Object value = riposteDefenseMultiplier.invoke(null, attacker, target);
            if (!(value instanceof Number number) || !Double.isFinite(number.doubleValue())) return 1.0D;
            // Clamped to [0.5, 1.0]: a returned 0.3 becomes 0.5 and 1.4 becomes 1.0, while a
            // non-numeric or non-finite value gives 1.0.
            return Math.max(0.50D, Math.min(1.0D, number.doubleValue()));
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    public static boolean isExposed(LivingEntity entity) {
        resolve();
        return invokeBoolean(OptionalParryBridge.isExposed, entity);
    }

    public static boolean isRecovering(LivingEntity entity) {
        resolve();
        return invokeBoolean(OptionalParryBridge.isRecovering, entity);
    }

    public static boolean isPerfectlyExposed(LivingEntity entity) {
        resolve();
        return invokeBoolean(OptionalParryBridge.isPerfectlyExposed, entity);
    }

    public static boolean canRiposte(LivingEntity attacker, LivingEntity target) {
        resolve();
        if (canRiposte == null || attacker == null || target == null) return false;
        try {
            // Only a Boolean TRUE permits a riposte; null or other returns give false.
            return Boolean.TRUE.equals(canRiposte.invoke(null, attacker, target));
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    public static boolean isGuarding(LivingEntity entity) {
        resolve();
        return invokeBoolean(OptionalParryBridge.isGuarding, entity);
    }

    public static boolean isGuardingContact(LivingEntity entity, DamageSource source) {
        resolve();
        // Null arguments are rejected before either path, so neither the API nor the fallback sees
        // them.
        if (entity == null || source == null) return false;
        if (isGuardingContact != null) {
            try {
                return Boolean.TRUE.equals(isGuardingContact.invoke(null, entity, source));
            } catch (ReflectiveOperationException exception) {
                throw failure(exception);
            }
        }
        // Without the contact-specific query, a guarding entity blocks untagged damage coming from in front of it.
        if (!isGuarding(entity) || source.m_269533_(DamageTypeTags.f_276146_)) return false;
        Vec3 sourcePosition = source.m_7270_();
        // A source with no position is treated as blocked by a guarding entity.
        if (sourcePosition == null) return true;
        Vec3 towardSource = sourcePosition.m_82546_(entity.m_20182_());
        // When the offset toward the source is effectively zero the hit counts as blocked;
        // otherwise it is blocked only if the offset's direction tests as in front of the entity.
        return towardSource.m_82556_() <= 1.0E-8D || entity.m_20252_(1.0F).m_82526_(towardSource.m_82541_()) > 0.0D;
    }

    private static boolean invokeBoolean(Method method, LivingEntity entity) {
        resolve();
        if (method == null || entity == null) return false;
        try {
            return Boolean.TRUE.equals(method.invoke(null, entity));
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static synchronized void resolve() {
        if (resolved) return;
        // With the mod absent, resolution is final and every handle stays null.
        if (!ModList.get().isLoaded("parry_and_riposte")) {
            resolved = true;
            return;
        }
        try {
            Class<?> api = Class.forName("com.obvilin.parry.api.ParryApi", false, OptionalParryBridge.class.getClassLoader());
            riposteDefenseMultiplier = api.getMethod("riposteDefenseMultiplier", LivingEntity.class, LivingEntity.class);
            isRecovering = api.getMethod("isRecovering", LivingEntity.class);
            isExposed = api.getMethod("isExposed", LivingEntity.class);
            isPerfectlyExposed = api.getMethod("isPerfectlyExposed", LivingEntity.class);
            canRiposte = api.getMethod("canRiposte", LivingEntity.class, LivingEntity.class);
            isGuarding = api.getMethod("isGuarding", LivingEntity.class);
            // Only this lookup may be missing; a NoSuchMethodException here leaves the handle null
            // so isGuardingContact uses the facing fallback.
            try {
                isGuardingContact = api.getMethod("isGuardingContact", LivingEntity.class, DamageSource.class);
            } catch (NoSuchMethodException ignored) {
                isGuardingContact = null;
            }
            // Marked only after every required handle is found; if a lookup throws, resolved stays
            // false and the next call retries.
            resolved = true;
        } catch (ReflectiveOperationException exception) {
            throw failure(exception);
        }
    }

    private static IllegalStateException failure(Exception exception) {
        return new IllegalStateException("Parry and Riposte is installed but its Iron and Blood bridge failed", exception);
    }
}
