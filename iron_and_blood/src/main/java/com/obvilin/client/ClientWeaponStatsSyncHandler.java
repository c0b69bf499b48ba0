/*
 * Installs the entries from a weapon stats sync packet as the override loader's server snapshot.
 */
package com.obvilin.client;

import com.obvilin.data.WeaponStatOverrideLoader;
import com.obvilin.network.WeaponStatsSyncPacket;

public final class ClientWeaponStatsSyncHandler {
    private ClientWeaponStatsSyncHandler() {
    }

    public static void handle(WeaponStatsSyncPacket packet) {
        WeaponStatOverrideLoader.installServerSnapshot(packet.entries());
    }
}
