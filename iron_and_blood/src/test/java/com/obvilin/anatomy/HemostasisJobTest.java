package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.status.ManualHemostasis;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.client.Minecraft;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** Holding pressure (crouch, use key, crosshair on nothing) lowers bleeding step by step; a hit stops it. */
class HemostasisJobTest {

    @Test
    void pressureLowersBleedingAndAHitStopsIt() {
        StandInHost host = TestHost.world();
        ServerPlayer attacker = host.player();
        attacker.setXRot(30.0F);
        attacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        // The client plays the last player to log in: the victim, 1.5 blocks in front of the attacker.
        ServerPlayer victim = host.login("Victim");
        victim.setPos(0.5, 64, 2.0);
        Anatomy.cutToBleedingLevel2(host, attacker, victim);
        int level = ObviLinStatusManager.bleedingLevel(victim);
        assertTrue(level >= 2);

        host.joinClient();
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.hitResult = BlockHitResult.m_82426_(victim.m_20182_(), Direction.UP, victim.m_20183_());
        try {
            victim.setDeltaMovement(Vec3.f_82478_);
            victim.setShiftKeyDown(true);
            minecraft.options.keyUse.standInPress();
            host.tick(1);
            assertTrue(ManualHemostasis.active(victim));
            for (int i = 1; i < 1200 && ObviLinStatusManager.bleedingLevel(victim) >= level; i++) {
                host.tick(1);
            }
            assertTrue(ObviLinStatusManager.bleedingLevel(victim) < level);

            host.tick(6); // the client repeats the press every 6 ticks while the keys are held
            assertTrue(ManualHemostasis.active(victim));
            attacker.attack(victim);
            assertFalse(ManualHemostasis.active(victim));
        } finally {
            minecraft.options.keyUse.standInRelease();
            victim.setShiftKeyDown(false);
            Minecraft.standInReset();
        }
    }
}
