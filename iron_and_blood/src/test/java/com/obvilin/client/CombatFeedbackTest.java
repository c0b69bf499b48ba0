/*
 * Drives client-side combat feedback from end to end. A world is started and a client joined
 * through TestHost, and then the server side either acts or sends packets over
 * ObviLinNetwork.CHANNEL. The test then inspects the client's Minecraft instance. For camera
 * effects, it waits briefly in real time, draws one frame with standInRenderFrame, and compares
 * the camera pitch with the player's own pitch; any difference counts as shake. For sound, it
 * first plays an instance through the client's sound manager, so that a later stop can be
 * observed.
 */
package com.obvilin.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.network.BleedingCameraTinglePacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.StopAttackSoundPacket;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class CombatFeedbackTest {

    // The player's sword hit sends CombatFeedbackPacket; the next frames' camera angles shake.
    @Test
    void swordHitShakesTheCameraAngles() throws InterruptedException {
        StandInHost host = TestHost.world();
        host.joinClient();
        ServerPlayer player = host.player();
        // The main hand is given the sword item so that the hit below takes the sword path that
        // sends the feedback packet.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        Entity zombie = host.spawn(new ResourceLocation("minecraft", "zombie"), 1.5, 64, 0.5);

        player.attack(zombie);
        // The pause comes before drawing because the angles under test belong to the frames after
        // the packet, not to the frame of the hit.
        Thread.sleep(30);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.standInRenderFrame(0.0F);

        Camera camera = minecraft.f_91063_.m_109153_();
        // If the camera pitch equalled the player's own pitch, the camera would be showing no
        // shake.
        assertNotEquals(minecraft.player.getXRot(), camera.standInPitch());
    }

    // StopAttackSoundPacket stops the swing sound the client tracked for the swinging entity;
    // BleedingCameraTinglePacket clears the hurt tilt and jitters the next frame's camera.
    @Test
    void stopSoundAndBleedingTinglePacketsReachTheClient() throws InterruptedException {
        StandInHost host = TestHost.world();
        LocalPlayer local = host.joinClient();
        ServerPlayer player = host.player();
        Minecraft minecraft = Minecraft.getInstance();
        SimpleSoundInstance swing = new SimpleSoundInstance(
                SoundEvent.m_262824_(new ResourceLocation("epicfight", "entity.weapon.swing")),
                SoundSource.PLAYERS, 1.0F, 1.0F, false, local.m_20185_(), local.m_20186_(), local.m_20189_());
        // The sound is started and confirmed active first, so a false result at the next check can
        // only come from the packet.
        minecraft.m_91106_().m_120367_(swing);
        assertTrue(minecraft.m_91106_().m_120403_(swing));

        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player),
                new StopAttackSoundPacket(local.m_19879_(), minecraft.f_91073_.m_46467_()));
        assertFalse(minecraft.m_91106_().m_120403_(swing), "the swing sound stops at contact");

        // Ten is set first so that reading zero after the packet shows the tingle cleared the
        // value, rather than the value already being zero.
        local.f_20916_ = 10;
        ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BleedingCameraTinglePacket());
        assertEquals(0, local.f_20916_);
        Thread.sleep(30);
        minecraft.standInRenderFrame(0.0F);
        assertNotEquals(local.getXRot(), minecraft.f_91063_.m_109153_().standInPitch());
    }
}
