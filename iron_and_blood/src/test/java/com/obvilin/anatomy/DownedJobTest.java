package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.api.FleshBoneApi;
import com.obvilin.fleshbone.network.DownedStateSyncPacket;
import com.obvilin.network.ObviLinNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** A destroyed torso downs a player: it crawls, trackers are told, and it cannot attack. */
class DownedJobTest {

    @Test
    void aDestroyedTorsoDownsThePlayerWhoThenCannotAttack() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 20.0F);
        host.tick(20);

        // Checked right after each swing: between swings the parts recover a little and a further swing may
        // land on the head.
        for (int i = 0; i < 20; i++) {
            attacker.attack(victim);
            if (Anatomy.body(victim).part(BodyPart.TORSO).destroyed()) {
                break;
            }
            host.tick(13);
        }
        assertTrue(Anatomy.body(victim).part(BodyPart.TORSO).destroyed());
        host.tick(1);

        assertTrue(victim.m_6084_());
        assertTrue(FleshBoneApi.isDowned(victim));
        assertEquals(Pose.SWIMMING, victim.m_20089_());
        // Trackers and the player itself are told.
        DownedStateSyncPacket downed = new DownedStateSyncPacket(victim.m_20148_(), true);
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().contains(new SimpleChannel.Delivery(victim, downed)));
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().contains(new SimpleChannel.Delivery(attacker, downed)));

        float before = attacker.m_21223_();
        victim.setYRot(180.0F);
        victim.attack(attacker);
        assertEquals(before, attacker.m_21223_());
    }
}
