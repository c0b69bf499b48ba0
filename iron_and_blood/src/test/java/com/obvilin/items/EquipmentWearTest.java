package com.obvilin.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.combat.DurabilityUtil;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Wear by contact, anvil repair and grindstone maintenance. */
class EquipmentWearTest {
    /**
     * Placed at y 64, the height every zombie in these tests is spawned at.
     */
    private static final BlockPos GRINDSTONE = new BlockPos(2, 64, 0);

    @Test
    void swordLosesConditionPerHitAndHitsLessWhenWorn() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        ItemStack sword = new ItemStack(Items.f_42383_);
        float fresh = hit(host, player, sword);
        // A bloodstain replaces the held stack with a stained copy, so the hand is read back.
        sword = player.m_21205_();
        double afterOne = DurabilityUtil.condition(sword);
        hit(host, player, sword);
        sword = player.m_21205_();
        // Condition must fall strictly after each of the two hits, which shows the wear is applied
        // per hit and not once.
        assertTrue(afterOne < 1.0D && DurabilityUtil.condition(sword) < afterOne, "each hit wears the sword");
        assertTrue(sword.m_41783_().m_128469_("ObviLin").m_128459_("Wear") > 0.0D);

        ItemStack worn = new ItemStack(Items.f_42383_);
        worn.m_41721_(200); // 80 % of the bar used
        assertTrue(hit(host, player, worn) < fresh, "a worn sword hits for less");

        ItemStack failing = new ItemStack(Items.f_42383_);
        CompoundTag wear = failing.m_41698_("ObviLin");
        // Schema 2 is written together with a Wear just 0.01 under the synthetic maximum, so the
        // wear of a single hit reaches that maximum.
        wear.m_128405_("DurabilitySchema", 2);
        wear.m_128347_("Wear", DurabilityUtil.syntheticMaxDurability(failing) - 0.01D);
        hit(host, player, failing);
        // The hand is read again because the sword object passed in is no longer what the hand
        // holds once it breaks.
        assertTrue(player.m_21205_().m_41619_(), "the sword breaks at its synthetic maximum");
    }

    @Test
    void anvilRepairs35PercentWithItsMaterial() {
        StandInHost host = TestHost.world();
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41721_(200);
        ItemStack ingots = new ItemStack(Items.f_42416_, 3);

        ItemStack out = host.anvil(host.player(), sword, ingots);

        // Starting from condition 0.2 (200 damage of the iron sword's 250), a 35 % repair gives
        // 0.2 + 0.35 = 0.55, and one of the three ingots is used.
        assertEquals(0.55D, DurabilityUtil.condition(out), 1.0E-6D);
        assertEquals(2, ingots.m_41613_());
    }

    @Test
    void sneakRightClickOnGrindstoneRestoresBlade() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        host.level.m_7731_(GRINDSTONE, Blocks.f_50623_.m_49966_(), 3);
        ItemStack sword = new ItemStack(Items.f_42383_);
        // 50 of 250 damage leaves condition 0.8, above the 60 % floor checked in
        // refusedWearRepairAndMaintenance, so the grindstone accepts the sword.
        sword.m_41721_(50);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        player.setShiftKeyDown(true);

        // The same sword object is checked afterwards, so the grindstone must change the held
        // stack in place and clear all of its damage.
        assertEquals(InteractionResult.SUCCESS, host.useOnBlock(player, GRINDSTONE));
        assertEquals(1.0D, DurabilityUtil.condition(sword));
        assertEquals(0, sword.m_41773_());
    }

    @Test
    void refusedWearRepairAndMaintenance() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // A creative owner's sword is not worn.
        player.standInSetGameMode("creative");
        ItemStack creative = new ItemStack(Items.f_42383_);
        hit(host, player, creative);
        assertEquals(1.0D, DurabilityUtil.condition(creative));
        player.standInSetGameMode("survival");

        // A bow released at once (no charge) costs nothing.
        player.m_150109_().m_6836_(5, new ItemStack(Items.f_42412_, 8));
        ItemStack bow = new ItemStack(Items.f_42411_);
        player.m_8061_(EquipmentSlot.MAINHAND, bow);
        // Use and release run with no tick between them, so the bow is let go with no charge at
        // all.
        host.use(player, null);
        host.release(player);
        assertEquals(1.0D, DurabilityUtil.condition(bow));

        // A wrong material gives no anvil output and takes nothing.
        ItemStack sword = new ItemStack(Items.f_42383_);
        sword.m_41721_(200);
        ItemStack gold = new ItemStack(Items.f_42417_, 3);
        assertTrue(host.anvil(player, sword, gold).m_41619_());
        assertEquals(3, gold.m_41613_());

        // Below 60 % condition the grindstone refuses.
        host.level.m_7731_(GRINDSTONE, Blocks.f_50623_.m_49966_(), 3);
        player.m_8061_(EquipmentSlot.MAINHAND, sword);
        player.setShiftKeyDown(true);
        // The sword still has 200 damage here (condition 0.2), well under the 60 % floor, so the
        // use returns PASS and condition stays the same.
        double before = DurabilityUtil.condition(sword);
        assertEquals(InteractionResult.PASS, host.useOnBlock(player, GRINDSTONE));
        assertEquals(before, DurabilityUtil.condition(sword));
    }

    // The player hits a fresh zombie with the stack in the main hand; returns the health it lost.
    private static float hit(StandInHost host, ServerPlayer player, ItemStack weapon) {
        // Each call equips the weapon and spawns a new zombie at full health, so the returned loss
        // compares weapons against the same target.
        player.m_8061_(EquipmentSlot.MAINHAND, weapon);
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 1.5, 64, 0.5);
        host.tick(30);
        float before = zombie.m_21223_();
        player.attack(zombie);
        float lost = before - zombie.m_21223_();
        // Removed after the hit, so zombies from earlier calls never pile up in the world the test
        // keeps using.
        zombie.discard();
        return lost;
    }
}
