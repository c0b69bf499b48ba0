package com.obvilin.fleshbone.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class HumanoidBloodStatesTest {

    // The hit player's body visual sync reaches its own client, whose pruning keeps it.
    @Test
    void localPlayerKeepsItsInjuriesOnTheClient() {
        StandInHost host = TestHost.world();
        LocalPlayer local = host.joinClient();
        ServerPlayer player = host.player();
        try {
            player.m_6469_(player.m_269291_().fall(), 6.0F);
            host.tick(70);
            ClientHumanoidBloodStates.State state = ClientHumanoidBloodStates.get(local).orElseThrow();
            assertTrue(state.injury(BodyPart.LEFT_LEG) + state.injury(BodyPart.RIGHT_LEG) > 0.0D);
        } finally {
            // This is in finally so the client is cleared even when the lookup or the assertion
            // fails.
            Minecraft.standInReset();
        }
    }
}
