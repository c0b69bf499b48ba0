package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.IBodyData;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** A sword hit on a zombie's head is split onto its body parts; a destroyed head kills. */
class BodyDamageJobTest {

    @Test
    void aSwordHitOnAZombieHeadDestroysTheHeadAndKills() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("zombie"), 0.5, 64, 2.0);
        host.tick(20);

        player.attack(zombie);

        IBodyData body = Anatomy.body(zombie);
        assertTrue(body.part(BodyPart.HEAD).destroyed());
        // The head's overflow went on to the torso, and the destroyed head killed the zombie.
        assertTrue(body.part(BodyPart.TORSO).damage() > 0.0);
        assertFalse(zombie.m_6084_());
    }

    static double totalDamage(IBodyData body) {
        return body.parts().values().stream().mapToDouble(state -> state.damage()).sum();
    }
}
