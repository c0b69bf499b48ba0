package com.obvilin.anatomy;

import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import standin.StandInHost;

/** What the anatomy tests share: the body capability of an entity, a second player with a sword, and its cuts. */
final class Anatomy {
    private Anatomy() {
    }

    static IBodyData body(LivingEntity entity) {
        return BodyCapabilities.get(entity).orElseThrow(IllegalStateException::new);
    }

    /** A second player 1.5 blocks behind the first (facing it), holding an iron sword, looking down by pitch degrees. */
    static ServerPlayer swordsman(StandInHost host, String name, float pitch) {
        ServerPlayer victim = host.player();
        ServerPlayer attacker = host.login(name);
        attacker.setPos(victim.m_20185_(), victim.m_20186_(), victim.m_20189_() - 1.5);
        attacker.setXRot(pitch);
        attacker.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        return attacker;
    }

    /** The attacker cuts the victim, a swing a second, until its bleeding reaches level 2 (at most 8 swings). */
    static void cutToBleedingLevel2(StandInHost host, ServerPlayer attacker, ServerPlayer victim) {
        host.tick(20);
        for (int i = 0; i < 8 && ObviLinStatusManager.bleedingLevel(victim) < 2; i++) {
            attacker.attack(victim);
            host.tick(20);
        }
    }
}
