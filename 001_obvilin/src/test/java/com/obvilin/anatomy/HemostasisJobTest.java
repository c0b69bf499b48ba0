package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.network.HemostasisPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.status.ManualHemostasis;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** J23: holding pressure (HemostasisPacket from the client) lowers bleeding step by step; a hit stops it. */
class HemostasisJobTest {

    @Test
    void pressureLowersBleedingAndAHitStopsIt() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        Anatomy.cutToBleedingLevel2(host, attacker, victim);
        int level = ObviLinStatusManager.bleedingLevel(victim);
        assertTrue(level >= 2);

        SimpleChannel.setClientPlayer(() -> victim);
        try {
            victim.setDeltaMovement(Vec3.f_82478_);
            victim.setShiftKeyDown(true);
            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            assertTrue(ManualHemostasis.active(victim));
            // The client repeats the packet every 6 ticks while the keys are held.
            for (int i = 1; i < 1200 && ObviLinStatusManager.bleedingLevel(victim) >= level; i++) {
                host.tick(1);
                if (i % 6 == 0) ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            }
            assertTrue(ObviLinStatusManager.bleedingLevel(victim) < level);

            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            assertTrue(ManualHemostasis.active(victim));
            attacker.attack(victim);
            assertFalse(ManualHemostasis.active(victim));
        } finally {
            SimpleChannel.setClientPlayer(null);
            victim.setShiftKeyDown(false);
        }
    }
}
