/*
 * Washes blood off items each tick by ArmorBloodWashingPolicy.PERCENT_PER_TICK for an entity that
 * passes the level and entity checks. Worn armor is washed when the config allows; for players,
 * armor in the main inventory list and the offhand is washed too; held items carrying weapon blood
 * are washed in both hands. Each wash runs on a copy, and the copy is written back only when
 * ArmorBloodStainData.wash reports a change.
 */
package com.obvilin.fleshbone.visual;

import com.obvilin.config.ObviLinConfig;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;

public final class ArmorBloodWashing {
    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
    };

    private ArmorBloodWashing() {
    }

    public static void tick(LivingEntity entity) {
        // Null entities are skipped, and so is any entity failing either the level flag check or
        // the entity check.
        if (entity == null || entity.m_9236_().f_46443_ || !entity.m_20072_()) {
            return;
        }

        boolean removalRequired = ObviLinConfig.REQUIRE_ARMOR_REMOVAL_TO_CLEAN.get();
        // The call passes worn=true, so worn armor is washed only when the config does not require
        // removing it.
        if (ArmorBloodWashingPolicy.canWashArmor(removalRequired, true)) {
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                ItemStack equipped = entity.m_6844_(slot);
                // Only armor whose declared slot equals the slot it is worn in is washed.
                if (equipped.m_41720_() instanceof ArmorItem armor
                        && armor.m_40402_() == slot) {
                    ItemStack washed = equipped.m_41777_();
                    if (ArmorBloodStainData.wash(washed,
                            ArmorBloodWashingPolicy.PERCENT_PER_TICK)) {
                        entity.m_8061_(slot, washed);
                    }
                }
            }
        }

        // Carried armor is washed regardless of the removal setting, since it is not worn.
        if (entity instanceof Player player) {
            washUnequippedArmor(player);
        }
        washHeldWeapon(entity, EquipmentSlot.MAINHAND);
        washHeldWeapon(entity, EquipmentSlot.OFFHAND);
    }

    private static void washUnequippedArmor(Player player) {
        Inventory inventory = player.m_150109_();
        boolean changed = false;
        // Indexes are used so each washed copy can be written back to the same position.
        for (int index = 0; index < inventory.f_35974_.size(); index++) {
            ItemStack carried = inventory.f_35974_.get(index);
            if (!(carried.m_41720_() instanceof ArmorItem)) {
                continue;
            }
            ItemStack washed = carried.m_41777_();
            if (ArmorBloodStainData.wash(washed,
                    ArmorBloodWashingPolicy.PERCENT_PER_TICK)) {
                inventory.m_6836_(index, washed);
                changed = true;
            }
        }
        // Offhand armor is treated as carried. The inventory-wide update call runs once, after all
        // slots are processed.
        changed |= washCarriedArmor(player, EquipmentSlot.OFFHAND);
        if (changed) {
            inventory.m_6596_();
        }
    }

    private static boolean washCarriedArmor(LivingEntity entity, EquipmentSlot slot) {
        ItemStack carried = entity.m_6844_(slot);
        if (!(carried.m_41720_() instanceof ArmorItem)) {
            return false;
        }
        ItemStack washed = carried.m_41777_();
        if (!ArmorBloodStainData.wash(washed,
                ArmorBloodWashingPolicy.PERCENT_PER_TICK)) {
            return false;
        }
        entity.m_8061_(slot, washed);
        return true;
    }

    private static void washHeldWeapon(LivingEntity entity, EquipmentSlot slot) {
        ItemStack equipped = entity.m_6844_(slot);
        // Items without weapon blood are skipped. The wash still reduces every entry on the item,
        // body parts included.
        if (ArmorBloodStainData.weaponExposurePercent(equipped) <= 0.0) {
            return;
        }
        ItemStack washed = equipped.m_41777_();
        if (ArmorBloodStainData.wash(washed, ArmorBloodWashingPolicy.PERCENT_PER_TICK)) {
            entity.m_8061_(slot, washed);
        }
    }
}
