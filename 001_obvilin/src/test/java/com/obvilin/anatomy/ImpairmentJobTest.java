package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** J17: an injured leg slows its owner and takes the lift out of a jump. */
class ImpairmentJobTest {

    @Test
    void aLegHitSlowsAndBlocksJumping() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        player.setXRot(45.0F);
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("zombie"), 0.5, 64, 2.0);
        host.tick(20);

        player.attack(zombie);
        host.tick(20);
        player.attack(zombie);
        host.tick(1);

        assertTrue(Math.max(Anatomy.body(zombie).part(BodyPart.LEFT_LEG).injuryPercent(),
                Anatomy.body(zombie).part(BodyPart.RIGHT_LEG).injuryPercent()) >= 80.0);
        assertTrue(zombie.m_21023_(MobEffects.f_19597_));
        zombie.standInJump();
        assertEquals(0.0, zombie.m_20184_().f_82480_, 1.0e-9);
    }
}
