/*
 * A single direct hit stains the main-hand item. Water is then placed at the player's block, and
 * each tick washes 5 percentage points off the stain until none is left and the item counts as
 * washed clean.
 */
package com.obvilin.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** A direct hit bloodies the attacker's weapon; standing in water washes it off. */
class BloodStainTest {

    @Test
    void weaponStainedByAHitWashesOffInWater() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        Entity zombie = host.spawn(new ResourceLocation("minecraft", "zombie"), 0.5, 64, 2.5);
        host.tick(20);

        player.attack(zombie);
        // The stain must be above 5 percent, so that at least one wash step can be seen before it
        // reaches zero.
        double stained = ArmorBloodStainData.weaponExposurePercent(player.m_21205_());
        assertTrue(stained > 5.0);
        assertFalse(ArmorBloodStainData.washedClean(player.m_21205_()));

        // Water goes into block (0, 64, 0), where the test expects the player to stand.
        host.level.m_46597_(new BlockPos(0, 64, 0), Blocks.f_49990_.m_49966_());
        // The living tick runs before the entity notices the water, as in the game: one tick in, one wash.
        host.tick(2);
        assertEquals(stained - 5.0, ArmorBloodStainData.weaponExposurePercent(player.m_21205_()), 1.0E-9);
        // With a stain of 12, the first wash leaves 7, and ceil(12 / 5) = 3 more ticks would take
        // it 8 below zero. The test expects the stain to stop at exactly 0.0 and the item to be
        // marked washed clean.
        host.tick((int) Math.ceil(stained / 5.0));

        assertEquals(0.0, ArmorBloodStainData.weaponExposurePercent(player.m_21205_()));
        assertTrue(ArmorBloodStainData.washedClean(player.m_21205_()));
    }
}
