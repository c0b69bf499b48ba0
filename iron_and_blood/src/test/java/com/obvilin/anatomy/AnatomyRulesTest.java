/*
 * Four scenarios on a fresh world check how hits reach the body capability: falls landing only on
 * the legs and a melee hit counted once, hits that leave parts untouched when the config flag is
 * off or the part name is unknown, which bleeding mode each entity type gets, and when a
 * hemostasis request is refused. Part damage totals come from BodyDamageJobTest.totalDamage and
 * are compared with 20.0 minus m_21223_ within 0.05.
 */
package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.network.HemostasisPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.combat.BleedingTargetPolicy;
import com.obvilin.status.ManualHemostasis;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** The rules that body damage, bleeding and hemostasis rest on. */
class AnatomyRulesTest {

    @Test
    void fallsLandOnTheLegsAndAHitIsAppliedOnce() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // A fall of 6.0 must land on both legs and on no head or arm, and the parts together must
        // hold what was lost from 20.0.
        player.m_6469_(player.m_269291_().fall(), 6.0F);
        IBodyData body = Anatomy.body(player);
        assertTrue(body.part(BodyPart.LEFT_LEG).damage() > 0.0 && body.part(BodyPart.RIGHT_LEG).damage() > 0.0);
        assertEquals(0.0, body.part(BodyPart.HEAD).damage());
        assertEquals(0.0, body.part(BodyPart.LEFT_ARM).damage() + body.part(BodyPart.RIGHT_ARM).damage());
        // Within 0.05 the parts hold exactly what the entity lost, so a split that double counts
        // or drops damage fails here.
        assertEquals(20.0 - player.m_21223_(), BodyDamageJobTest.totalDamage(body), 0.05);

        // A melee hit resolved by the bridge is not split a second time by the LivingDamageEvent path.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        player.setXRot(45.0F);
        // Spawned at (0.5, 64, 2.0), with 20 ticks before the swing.
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("zombie"), 0.5, 64, 2.0);
        host.tick(20);
        player.attack(zombie);
        // If the bridge and the LivingDamageEvent path both split this hit, part damage would come
        // to about twice what the zombie lost and this would fail.
        assertEquals(20.0 - zombie.m_21223_(), BodyDamageJobTest.totalDamage(Anatomy.body(zombie)), 0.05);
    }

    @Test
    void ineligibleTargetsAndUnknownPartsLeaveTheBodyAlone() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        player.setXRot(45.0F);
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("zombie"), 0.5, 64, 2.0);
        host.tick(20);

        // The flag is a shared config value, so finally restores it; left false, later tests in
        // the same JVM would see no body damage.
        FleshBoneServerConfig.HUMANOID_BODY_DAMAGE.set(false);
        try {
            player.attack(zombie);
        } finally {
            FleshBoneServerConfig.HUMANOID_BODY_DAMAGE.set(true);
        }
        // The hit still lowers m_21223_; only the split onto parts is skipped.
        assertTrue(zombie.m_21223_() < 20.0F);
        assertEquals(0.0, BodyDamageJobTest.totalDamage(Anatomy.body(zombie)));

        // A part name no body has: the hit keeps its damage, no part takes it.
        MinecraftForge.EVENT_BUS.addListener((ObviLinDamageEvent e) -> {
            // The listener only rewrites events aimed at this zombie, so hits on other entities
            // keep their own part.
            if (e.getTarget() == zombie) e.setHitBodyPart("TAIL");
        });
        float before = zombie.m_21223_();
        // 20 ticks again before the second swing, as before the first.
        host.tick(20);
        player.attack(zombie);
        assertTrue(zombie.m_21223_() < before);
        assertEquals(0.0, BodyDamageJobTest.totalDamage(Anatomy.body(zombie)));
    }

    @Test
    void bleedingModesByEntity() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // Players bleed SYSTEMIC, zombies SEEPING, and iron_golem, skeleton and slime get NONE;
        // the id is the assertion message, so a failure names the entity.
        assertEquals(BleedingTargetPolicy.Mode.SYSTEMIC, ObviLinStatusManager.bleedingMode(player));
        assertEquals(BleedingTargetPolicy.Mode.SEEPING, ObviLinStatusManager.bleedingMode(spawn(host, "zombie")));
        for (String id : new String[] {"iron_golem", "skeleton", "slime"}) {
            LivingEntity mob = spawn(host, id);
            assertEquals(BleedingTargetPolicy.Mode.NONE, ObviLinStatusManager.bleedingMode(mob), id);
        }

        // A sword cutting a golem leaves it without bleeding.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        LivingEntity golem = spawn(host, "iron_golem");
        host.tick(20);
        // Three swings 20 ticks apart: the golem must lose health, proving the hits landed, yet
        // stay at bleeding level 0.
        for (int i = 0; i < 3; i++) {
            player.attack(golem);
            host.tick(20);
        }
        assertTrue(golem.m_21223_() < golem.m_21233_());
        assertEquals(0, ObviLinStatusManager.bleedingLevel(golem));
    }

    @Test
    void hemostasisIsRefusedWhenNotSneakingWithBusyHandsOrNotBleeding() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        // setClientPlayer makes sendToServer arrive as if sent by victim; finally resets it and
        // the sneak flag so later tests do not send as this player.
        SimpleChannel.setClientPlayer(() -> victim);
        try {
            victim.setShiftKeyDown(true);
            // First refusal: sneaking with empty hands, but bleeding level 0.
            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            assertFalse(ManualHemostasis.active(victim), "not bleeding");

            Anatomy.cutToBleedingLevel2(host, attacker, victim);
            assertTrue(ObviLinStatusManager.bleedingLevel(victim) >= 2);
            victim.setDeltaMovement(Vec3.f_82478_);

            // Second refusal: bleeding at level 2 or more, but not sneaking.
            victim.setShiftKeyDown(false);
            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            assertFalse(ManualHemostasis.active(victim), "not sneaking");

            victim.setShiftKeyDown(true);
            // Third refusal: sneaking and bleeding, but with something in the main hand.
            victim.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
            ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
            assertFalse(ManualHemostasis.active(victim), "a hand is busy at level 2");
        } finally {
            SimpleChannel.setClientPlayer(null);
            victim.setShiftKeyDown(false);
        }
    }

    /**
     * Spawns by id at the same spot the other scenarios use and casts to LivingEntity, so an id
     * for a non-living entity throws ClassCastException.
     */
    private static LivingEntity spawn(StandInHost host, String id) {
        return (LivingEntity) host.spawn(new ResourceLocation(id), 0.5, 64, 2.0);
    }
}
