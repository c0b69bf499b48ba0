/*
 * Sends each ItemStack durability loss to DurabilityUtil first. When DurabilityUtil reports that
 * it handled the loss, the vanilla method is cancelled. Otherwise vanilla proceeds with the same
 * amount, owner and break callback.
 */
package com.obvilin.mixin;

import com.obvilin.combat.DurabilityUtil;

import java.util.function.Consumer;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ItemStack.class)
public abstract class ItemStackDurabilityMixin {
    /** Lets DurabilityUtil take over durability loss; vanilla handling is skipped when it does. */
    @Inject(
            method = {"hurtAndBreak", "m_41622_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void obviLin$handleSyntheticDurability(
            int amount, LivingEntity owner, Consumer<LivingEntity> onBroken,
            CallbackInfo callback) {
        // At runtime the mixin instance is the ItemStack, but the mixin class does not extend it,
        // so the cast goes through Object.
        ItemStack stack = (ItemStack)(Object)this;
        // A false result leaves hurtAndBreak to run exactly as vanilla would; only a true result
        // skips it.
        if (DurabilityUtil.handleNativeHurtAndBreak(stack, amount, owner, onBroken)) {
            callback.cancel();
        }
    }
}
