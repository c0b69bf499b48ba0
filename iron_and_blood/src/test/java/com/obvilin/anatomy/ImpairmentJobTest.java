/*
 * Drives leg and horse injuries through real attacks in a test world, then reads the results from
 * the body data, the target's active effects, its motion vector and its attribute modifiers. Each
 * test builds its own world, so no state carries from one to the other. The horse test reads its
 * two penalties through the penalty helper, which finds each modifier by a fixed UUID.
 */
package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** An injured leg slows its owner and takes the lift out of a jump; an injured horse slows and throws its rider. */
class ImpairmentJobTest {

    @Test
    void aLegHitSlowsAndBlocksJumping() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        player.setXRot(45.0F);
        // The zombie stands ahead of the player along +z, and the test relies on the downward
        // pitch set above to land the swings on a leg.
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("zombie"), 0.5, 64, 2.0);
        host.tick(20);

        // Two swings 20 ticks apart. Either leg may take the hits, so the check below takes the
        // worse of the two and requires at least 80 percent injury.
        player.attack(zombie);
        host.tick(20);
        player.attack(zombie);
        host.tick(1);

        assertTrue(Math.max(Anatomy.body(zombie).part(BodyPart.LEFT_LEG).injuryPercent(),
                Anatomy.body(zombie).part(BodyPart.RIGHT_LEG).injuryPercent()) >= 80.0);
        assertTrue(zombie.m_21023_(MobEffects.f_19597_));
        // The vertical motion after the jump must be exactly zero: the injured leg removes all of
        // the lift, not just some of it.
        zombie.standInJump();
        assertEquals(0.0, zombie.m_20184_().f_82480_, 1.0e-9);
    }

    @Test
    void aHeavyLimbHitOnAHorseThrowsItsRiderAndSlowsIt() {
        StandInHost host = TestHost.world();
        ServerPlayer rider = host.player();
        AbstractHorse horse = (AbstractHorse) host.spawn(new ResourceLocation("horse"), 0.5, 64, 0.5);
        assertTrue(rider.startRiding(horse));
        ServerPlayer attacker = host.login("Attacker");
        // The attacker stands 2 blocks behind the horse along z (0.5 against -1.5) and looks down
        // at it.
        attacker.setPos(0.5, 64, -1.5);
        attacker.setXRot(45.0F);
        attacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        host.tick(20);
        horse.m_6858_(true);

        // One hit must unseat the rider before any tick has run and leave the rider with an upward
        // motion of exactly 0.18.
        attacker.attack(horse);
        assertTrue(horse.m_20197_().isEmpty());
        assertEquals(0.18, rider.m_20184_().f_82480_, 1.0e-9);
        host.tick(1);

        // Both attribute penalties are expected only after the tick that follows the hit, and both
        // must be negative.
        assertFalse(horse.m_20142_());
        assertTrue(penalty(horse, Attributes.f_22279_, "c5568581-2277-4f40-8810-55f81d4cbd35") < 0.0);
        assertTrue(penalty(horse, Attributes.f_22288_, "c55dcf79-bdda-4d22-80f8-2a5c20949918") < 0.0);
    }

    /**
     * Fails the test unless the modifier stored under the given UUID is a MULTIPLY_TOTAL one.
     * Returns its amount, which the callers require to be below zero.
     */
    private static double penalty(LivingEntity entity, Attribute attribute, String id) {
        AttributeModifier modifier = entity.m_21051_(attribute).m_22111_(UUID.fromString(id));
        assertEquals(AttributeModifier.Operation.MULTIPLY_TOTAL, modifier.m_22217_());
        return modifier.m_22218_();
    }
}
