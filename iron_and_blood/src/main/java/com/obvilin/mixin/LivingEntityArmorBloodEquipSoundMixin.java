/*
 * Cancels LivingEntity.onEquipItem when ArmorBloodStainData finds that the previous and new stacks
 * differ only in bloodstain data. Adding or changing stains on equipped armour therefore skips the
 * equip handling, including its sound.
 */
package com.obvilin.mixin;

import com.obvilin.fleshbone.visual.ArmorBloodStainData;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityArmorBloodEquipSoundMixin {
    /** Skips the equip handling when the two stacks differ only in their bloodstains. */
    @Inject(method = "onEquipItem", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressBloodstainOnlyEquipSound(
            EquipmentSlot slot, ItemStack previous, ItemStack current, CallbackInfo callback) {
        // When this check is false, for example for a truly different item, the vanilla method
        // runs unchanged.
        if (ArmorBloodStainData.isOnlyBloodstainDifference(previous, current)) {
            callback.cancel();
        }
    }
}
