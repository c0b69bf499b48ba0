/*
 * Loads the data_jobs test datapack into a fresh world and checks that the weapon, armor, entity,
 * status and toxin APIs answer with that pack's values. A zombie and a pig are spawned. The pig's
 * stats rule out bleeding, so it is also the case where a toxin dose cannot be taken up.
 */
package com.obvilin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.obvilin.TestHost;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class StandardsApiTest {

    @Test
    void apisAnswerFromTheLoadedData() throws Exception {
        // The pack path is resolved from the test classpath, so every expected number below comes
        // from the pack's files.
        StandInHost host = TestHost.world(List.of(Path.of(getClass().getResource("/datapacks/data_jobs").toURI())));
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 3, 64, 0);
        LivingEntity pig = (LivingEntity) host.spawn(new ResourceLocation("minecraft:pig"), -3, 64, 0);

        ObviLinStandards.WeaponStandard sword = ObviLinStandards.weapon(new ItemStack(Items.f_42383_), 1.0F);
        assertEquals(7.0, sword.bodyDamage());
        assertEquals("sword", sword.category());
        assertEquals(new ObviLinStandards.ArmorStandard(9.0, "mail", 1.0), ObviLinStandards.armor(new ItemStack(Items.f_42469_), EquipmentSlot.CHEST));
        assertEquals(3.0, ObviLinStandards.entity(zombie).naturalDefense());

        // The pig's entity_stats file says it cannot bleed.
        ObviLinStatusApi.refreshAnatomyConditions(pig, 2, 2);
        // Both levels were requested as 2: the wounded level keeps 2, while the bleeding level
        // stays at 0 for the bloodless pig.
        assertEquals(2, ObviLinStatusApi.woundedLevel(pig));
        assertEquals(0, ObviLinStatusApi.bleedingLevel(pig));

        // A toxin dose needs a bloodstream: the player takes it, the bloodless pig does not.
        ObviLinToxinApi.expose(host.player(), 3);
        ObviLinToxinApi.expose(pig, 3);
        // 200 ticks let the exposure build into a dose above zero and a tier above zero for the
        // player.
        host.tick(200);
        assertTrue(ObviLinToxinApi.dose(host.player()) > 0.0);
        assertTrue(ObviLinToxinApi.tier(host.player()) > 0);
        assertEquals(0.0, ObviLinToxinApi.dose(pig));

        assertTrue(LegacyObviLinDataApi.snapshot(zombie).m_128456_());
    }
}
