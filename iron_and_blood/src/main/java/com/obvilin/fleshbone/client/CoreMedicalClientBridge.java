/*
 * Forwards the start of a treatment to a treatment-lock class that is loaded by reflection only if
 * it is present. The first call to begin runs resolve, which looks the class up once and caches
 * its static begin(InteractionHand) method. If the class is absent, begin does nothing. If the
 * class exists but the method cannot be found, an exception is thrown. The cache fields are static
 * and have no synchronization.
 */
package com.obvilin.fleshbone.client;

import java.lang.reflect.Method;

import net.minecraft.world.InteractionHand;

public final class CoreMedicalClientBridge {
    private static boolean resolved;
    private static Method begin;

    private CoreMedicalClientBridge() {
    }

    public static void begin(InteractionHand hand) {
        resolve();
        if (begin == null) {
            return;
        }
        try {
            // The target is a static method, so the receiver is null. Any reflective failure
            // during the call, including an exception thrown by the target, is rethrown as
            // IllegalStateException.
            begin.invoke(null, hand);
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException("Iron and Blood medical client bridge failed", exception);
        }
    }

    private static void resolve() {
        if (resolved) {
            return;
        }
        // The resolved flag is set before the lookup, so the lookup never repeats. After an
        // incompatible lookup has thrown, later calls find the method still null and return
        // silently.
        resolved = true;
        try {
            // Passing false loads the class without running its static initializer during the
            // lookup.
            Class<?> lock = Class.forName(
                    "com.obvilin.client.ClientMedicalTreatmentLock",
                    false,
                    CoreMedicalClientBridge.class.getClassLoader()
            );
            begin = lock.getMethod("begin", InteractionHand.class);
        } catch (ClassNotFoundException ignored) {
            // The treatment lock is optional; without it begin does nothing.
        } catch (ReflectiveOperationException exception) {
            throw new IllegalStateException(
                    "Iron and Blood medical client bridge is incompatible",
                    exception
            );
        }
    }
}
