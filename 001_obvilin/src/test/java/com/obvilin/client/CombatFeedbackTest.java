package com.obvilin.client;

import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.obvilin.TestHost;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class CombatFeedbackTest {

    // J33: the player's sword hit sends CombatFeedbackPacket; the next frames' camera angles shake.
    @Test
    void swordHitShakesTheCameraAngles() throws InterruptedException {
        StandInHost host = TestHost.world();
        host.joinClient();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        Entity zombie = host.spawn(new ResourceLocation("minecraft", "zombie"), 1.5, 64, 0.5);

        player.attack(zombie);
        Thread.sleep(30);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.standInRenderFrame(0.0F);

        Camera camera = minecraft.f_91063_.m_109153_();
        assertNotEquals(minecraft.player.getXRot(), camera.standInPitch());
    }
}
