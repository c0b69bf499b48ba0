/*
 * Applies the IronSpellsCastingBalance multipliers to Iron's Spells default spell values through
 * reflection, so there is no compile-time link to that mod. For each default-config event,
 * applyDefaultBalance reads the spell and its resource id and looks up its adjustment. It then
 * writes a mana multiplier, a scaled cooldown, or both, back through the event's setDefaultValue.
 * The reflective handles are resolved lazily under double-checked locking and cached. A failed
 * resolution is remembered and never retried, and the first failure of any kind logs a single
 * warning, after which the mod's own defaults are kept.
 */
package com.obvilin.compat;

import com.obvilin.ObviLinMod;
import com.obvilin.config.ObviLinConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Optional fallback adapter for Iron's Spells global default spell balance.
 */
public final class IronSpellsBalanceCompat {
    /**
     * Volatile so the unsynchronised fast-path reads in resolve() and warnOnce() see values
     * published inside the lock.
     */
    private static volatile Handles handles;
    private static volatile boolean resolutionFailed;
    private static volatile boolean warned;

    private IronSpellsBalanceCompat() {
    }

    public static void applyDefaultBalance(Object event) {
        // The feature stays off both when the config flag is false and when the config has not
        // loaded yet.
        if (event == null || !enabled()) {
            return;
        }
        try {
            Handles api = resolve();
            if (api == null) {
                return;
            }
            Object spell = api.getSpell().invoke(event);
            // String.valueOf turns a null resource into "null", which matches no entry, so the
            // adjustment stays unchanged.
            String spellId = String.valueOf(api.getSpellResource().invoke(spell));
            IronSpellsCastingBalance.Adjustment adjustment =
                    IronSpellsCastingBalance.adjustment(spellId);
            Double adjustedCooldown = null;
            if (adjustment.changesMana()) {
                // For example, Eldritch Blast gets a mana multiplier of 1.5 while its cooldown is
                // left as authored.
                api.setDefaultValue().invoke(
                        event,
                        api.manaMultiplierParameter(),
                        adjustment.manaMultiplier());
            }
            if (adjustment.changesCooldown()) {
                Object defaultConfig = api.getDefaultConfig().invoke(spell);
                // The authored cooldown comes from the spell's DefaultConfig. For example, a
                // Firebolt cooldown of 2.0 seconds becomes 2.0 × 1.5 = 3.0.
                double authoredSeconds =
                        ((Number) api.cooldownSeconds().get(defaultConfig)).doubleValue();
                adjustedCooldown = IronSpellsCastingBalance.adjustedCooldownSeconds(
                        spellId,
                        authoredSeconds);
                api.setDefaultValue().invoke(
                        event,
                        api.cooldownParameter(),
                        adjustedCooldown);
            }
            // A debug line is logged only when at least one value was written.
            if (adjustment.changesMana() || adjustedCooldown != null) {
                ObviLinMod.LOGGER.debug(
                        "Applied Iron's Spells fallback balance: spell={}, manaMultiplier={}, cooldownSeconds={}",
                        spellId,
                        adjustment.manaMultiplier(),
                        adjustedCooldown == null ? "authored" : adjustedCooldown);
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
            warnOnce(exception);
        }
    }

    private static boolean enabled() {
        try {
            return ObviLinConfig.ENABLE_IRONS_SPELLBOOKS_CASTING_BALANCE.get();
        } catch (IllegalStateException configNotLoadedYet) {
            return false;
        }
    }

    /**
     * Returns the cached handles, or null once resolution has failed. Only the failing call
     * rethrows, so the caller's warnOnce runs for it.
     */
    private static Handles resolve() throws ReflectiveOperationException {
        Handles cached = handles;
        if (cached != null || resolutionFailed) {
            return cached;
        }
        synchronized (IronSpellsBalanceCompat.class) {
            // Checked again inside the lock because another thread may have resolved or failed
            // while this one waited.
            if (handles != null || resolutionFailed) {
                return handles;
            }
            try {
                ClassLoader loader = IronSpellsBalanceCompat.class.getClassLoader();
                Class<?> eventClass = Class.forName(
                        "io.redspace.ironsspellbooks.api.config.ModifyDefaultConfigValuesEvent",
                        false,
                        loader);
                Class<?> spellClass = Class.forName(
                        "io.redspace.ironsspellbooks.api.spells.AbstractSpell",
                        false,
                        loader);
                Class<?> parameterClass = Class.forName(
                        "io.redspace.ironsspellbooks.api.config.SpellConfigParameter",
                        false,
                        loader);
                Class<?> defaultConfigClass = Class.forName(
                        "io.redspace.ironsspellbooks.api.config.DefaultConfig",
                        false,
                        loader);
                // The two parameter constants are static fields, so get(null) reads them.
                Field mana = parameterClass.getField("MANA_MULTIPLIER");
                Field cooldown = parameterClass.getField("COOLDOWN_IN_SECONDS");
                Field authoredCooldown = defaultConfigClass.getField("cooldownInSeconds");
                handles = new Handles(
                        eventClass.getMethod("getSpell"),
                        eventClass.getMethod(
                                "setDefaultValue",
                                parameterClass,
                                Object.class),
                        spellClass.getMethod("getSpellResource"),
                        spellClass.getMethod("getDefaultConfig"),
                        mana.get(null),
                        cooldown.get(null),
                        authoredCooldown);
                return handles;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException exception) {
                // The failure is recorded before rethrowing so that later calls return null at
                // once instead of retrying the lookup.
                resolutionFailed = true;
                throw exception;
            }
        }
    }

    /**
     * Logs only the first failure, using the same double-checked pattern as resolve(). Later
     * failures are silently dropped.
     */
    private static void warnOnce(Throwable exception) {
        if (warned) {
            return;
        }
        synchronized (IronSpellsBalanceCompat.class) {
            if (warned) {
                return;
            }
            warned = true;
            ObviLinMod.LOGGER.warn(
                    "Iron's Spells casting-cost compatibility is unavailable; its original defaults will be preserved.",
                    exception);
        }
    }

    /**
     * The resolved reflective entry points, the two parameter constants, and the field that holds
     * the authored cooldown.
     */
    private record Handles(
            Method getSpell,
            Method setDefaultValue,
            Method getSpellResource,
            Method getDefaultConfig,
            Object manaMultiplierParameter,
            Object cooldownParameter,
            Field cooldownSeconds) {
    }
}
