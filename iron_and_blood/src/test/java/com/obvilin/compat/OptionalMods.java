package com.obvilin.compat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.api.OptionalFoesBridge;
import com.obvilin.api.OptionalParryBridge;
import com.obvilin.endurance.api.EnduranceApi;
import com.obvilin.fleshbone.recovery.RecoveryFoodBridge;
import com.obvilin.foesfortune.api.FoesFortuneApi;
import com.obvilin.parry.api.ParryApi;

import dev.ragdollcorpses.server.ServerCorpseManager;

/** The mod list is fixed when the game starts; the bridges look their mod up once. After a test
 *  installs or uninstalls a stand-in, their lookups start over as at a new start. */
final class OptionalMods {
    private OptionalMods() {
    }

    static void uninstallAll() {
        EnduranceApi.uninstall();
        FoesFortuneApi.uninstall();
        ParryApi.uninstall();
        ServerCorpseManager.uninstall();
        restart();
    }

    /** Forgets every bridge's lookup, then runs the start-time bootstrap again. */
    static void restart() {
        for (Class<?> bridge : new Class<?>[] {OptionalEnduranceBridge.class, OptionalFoesBridge.class, OptionalParryBridge.class,
                OptionalRagdollCorpseBridge.class, RecoveryFoodBridge.class}) {
            for (Field field : bridge.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                try {
                    field.setAccessible(true);
                    if (field.getType() == Method.class) field.set(null, null);
                    if (field.getType() == boolean.class) field.setBoolean(null, false);
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        RecoveryFoodBridge.bootstrap();
    }
}
