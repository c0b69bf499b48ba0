/*
 * Runs caller-supplied cleanup actions for two connection events. A clone runs only the transient
 * reset, while a logout runs that reset and then clears the armor, weapon and toxin snapshots in
 * that order.
 */
package com.obvilin.client;

import java.util.Objects;

public final class ClientConnectionSnapshotLifecycle {
    private ClientConnectionSnapshotLifecycle() {
    }

    public static void onPlayerClone(Runnable resetTransientState) {
        Objects.requireNonNull(resetTransientState, "resetTransientState").run();
    }

    /**
     * Each action is checked with Objects.requireNonNull just before it runs. A null later
     * argument throws a NullPointerException naming that parameter, after the earlier actions have
     * already run.
     */
    public static void onPlayerLogout(
        Runnable resetTransientState,
        Runnable clearArmorSnapshot,
        Runnable clearWeaponSnapshot,
        Runnable clearToxinSnapshot
    ) {
        onPlayerClone(resetTransientState);
        Objects.requireNonNull(clearArmorSnapshot, "clearArmorSnapshot").run();
        Objects.requireNonNull(clearWeaponSnapshot, "clearWeaponSnapshot").run();
        Objects.requireNonNull(clearToxinSnapshot, "clearToxinSnapshot").run();
    }
}
