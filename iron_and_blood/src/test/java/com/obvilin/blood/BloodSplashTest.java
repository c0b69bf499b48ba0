/*
 * Runs a server host and a client in one JVM. Splash packets go from the server to the attacker's
 * client, where BloodSplashOverlay records them. Pressing WIPE_BLOOD makes the client send
 * StartBloodWipePacket, and the server answers each accepted wipe with a BloodWipeAnimationPacket
 * to the players tracking the wiper. joinClientAndWatcher sets up the client as the host's player
 * and adds a second player to receive those animations. The overlay, the wipe animation, key
 * presses and client state are static, so resetClient clears them after each test.
 */
package com.obvilin.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.obvilin.TestHost;
import com.obvilin.client.BloodSplashOverlay;
import com.obvilin.client.ClientBloodWipeAnimation;
import com.obvilin.client.ObviLinKeyMappings;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.network.BloodScreenSplashPacket;
import com.obvilin.network.BloodWipeAnimationPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.StartBloodWipePacket;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** A hit splashes the screen of the attacker facing it; key V wipes it and trackers see the wipe. */
class BloodSplashTest {

    @AfterEach
    void resetClient() {
        BloodSplashOverlay.clear();
        ClientBloodWipeAnimation.reset();
        // Loops until the call returns false, emptying the presses left unconsumed so that a press
        // from one test cannot fire in the next.
        while (ObviLinKeyMappings.WIPE_BLOOD.m_90859_()) {
            // drop unconsumed presses
        }
        SimpleChannel.setClientPlayer(null);
        Minecraft.standInReset();
    }

    @Test
    void attackerFacingTheHitGetsSplashedAndItsWipeIsShownToTrackers() {
        StandInHost host = TestHost.world();
        ServerPlayer attacker = host.player();
        ServerPlayer watcher = joinClientAndWatcher(host);
        attacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        attacker.m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));
        Entity zombie = host.spawn(new ResourceLocation("minecraft", "zombie"), 0.5, 64, 2.5);
        host.tick(20);
        // Cleared after the 20 setup ticks, so only deliveries caused by the hit and the wipe are
        // checked.
        ObviLinNetwork.CHANNEL.clearRecords();

        attacker.attack(zombie);

        // The splash packet goes to the attacker, and the overlay on the shared client must show
        // it straight away, without a tick. The hit also stains the attacker's chest armor.
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().stream()
                .anyMatch(d -> d.player() == attacker && d.message() instanceof BloodScreenSplashPacket));
        assertTrue(BloodSplashOverlay.hasSplashes());
        assertTrue(ArmorBloodStainData.exposurePercent(attacker.m_6844_(EquipmentSlot.CHEST)) > 0.0);

        // One tick lets the client handle the press. Exactly one wipe request must reach the
        // server, the watcher must be told with the attacker's entity id, and the local player
        // must show the wipe animation.
        ObviLinKeyMappings.WIPE_BLOOD.standInPress();
        host.tick(1);

        assertEquals(1, ObviLinNetwork.CHANNEL.sentToServer().stream()
                .filter(d -> d.player() == attacker && d.message() instanceof StartBloodWipePacket).count());
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().stream().anyMatch(d -> d.player() == watcher
                && d.message().equals(new BloodWipeAnimationPacket(attacker.m_19879_()))));
        assertTrue(ClientBloodWipeAnimation.isActive(Minecraft.m_91087_().f_91074_));
    }

    @Test
    void wipeIsRefusedWithoutSplashesAndTooSoonAfterTheLast() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        ServerPlayer watcher = joinClientAndWatcher(host);
        host.tick(1);
        ObviLinNetwork.CHANNEL.clearRecords();

        // With no splashes, the press sends nothing at all: the client refuses before the server
        // is asked.
        ObviLinKeyMappings.WIPE_BLOOD.standInPress();
        host.tick(1);
        assertTrue(ObviLinNetwork.CHANNEL.sentToServer().isEmpty());

        // Sent directly, which skips the client's splash check; the test expects the server to
        // accept this first wipe.
        ObviLinNetwork.CHANNEL.sendToServer(new StartBloodWipePacket());
        // A wipe is refused 83 ticks after the last accepted one and accepted 84 ticks after it,
        // so the watcher count goes from 1 to 2 only on the third request.
        host.tick(83);
        ObviLinNetwork.CHANNEL.sendToServer(new StartBloodWipePacket());
        assertEquals(1, wipesSeenBy(watcher, player));
        host.tick(1);
        ObviLinNetwork.CHANNEL.sendToServer(new StartBloodWipePacket());
        assertEquals(2, wipesSeenBy(watcher, player));
    }

    /** The client of this JVM plays the host's player; a second player stands next to it. */
    private static ServerPlayer joinClientAndWatcher(StandInHost host) {
        // The local player is built from the host player's profile, so the client and the server
        // refer to the same player. The watcher stands 3 blocks along x, close enough that the
        // tests expect it to receive the host player's wipe animations.
        ServerPlayer player = host.player();
        ClientLevel clientLevel = new ClientLevel();
        Minecraft.m_91087_().standInSetLevel(clientLevel);
        Minecraft.m_91087_().standInSetPlayer(new LocalPlayer(clientLevel, player.m_36316_()));
        SimpleChannel.setClientPlayer(() -> player);
        ServerPlayer watcher = new ServerPlayer(host.server, host.level,
                new GameProfile(UUID.nameUUIDFromBytes("Watcher".getBytes(StandardCharsets.UTF_8)), "Watcher"));
        watcher.setPos(3.5, 64, 0.5);
        host.level.m_7967_(watcher);
        return watcher;
    }

    /**
     * Counts packets sent to the watcher that are equal to a fresh animation packet for the
     * wiper's entity id.
     */
    private static long wipesSeenBy(ServerPlayer watcher, ServerPlayer wiper) {
        return ObviLinNetwork.CHANNEL.sentToClients().stream().filter(d -> d.player() == watcher
                && d.message().equals(new BloodWipeAnimationPacket(wiper.m_19879_()))).count();
    }
}
