/*
 * Sets the joined player's health value to 4, a fifth of 20, runs a single tick and checks that
 * the client's record of played sounds holds the iron_and_blood heartbeat.
 */
package com.obvilin.fleshbone.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class LowHealthEffectsTest {

    // At a fifth of its health the client tick starts the heartbeat.
    @Test
    void lowHealthStartsTheHeartbeat() {
        StandInHost host = TestHost.world();
        host.joinClient();
        host.player().m_21153_(4.0F);

        // One tick is enough here, so the heartbeat has to start on the first client tick at that
        // health.
        host.tick(1);

        ResourceLocation heartbeat = new ResourceLocation("iron_and_blood", "heartbeat");
        assertTrue(Minecraft.getInstance().m_91106_().standInPlayed().stream()
                .anyMatch(sound -> heartbeat.equals(sound.getLocation())));
    }
}
