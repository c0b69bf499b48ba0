/*
 * Passes the entries of a received armor stats sync packet to ArmorStatOverrideLoader as its
 * server snapshot.
 */
package com.obvilin.client;

import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.network.ArmorStatsSyncPacket;

public final class ClientArmorStatsSyncHandler {

  private ClientArmorStatsSyncHandler() {
  }

  public static void handle(ArmorStatsSyncPacket packet) {
    ArmorStatOverrideLoader.installServerSnapshot(packet.entries());
  }
}
