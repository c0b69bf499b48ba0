/*
 * Makes LivingEntity armour absorption return the incoming damage untouched for hits that
 * CommonForgeEvents treats as localized, so vanilla whole-suit armour takes nothing off those
 * hits.
 */
package com.obvilin.mixin;

import com.obvilin.event.CommonForgeEvents;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityLocalizedArmorMixin {
    /** Skips vanilla whole-suit armour reduction for hits that are handled as localized hits. */
    @Inject(
            method = {"getDamageAfterArmorAbsorb", "m_21161_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void obviLin$skipWholeSuitArmorForLocalizedHit(
            DamageSource source, float amount, CallbackInfoReturnable<Float> callback) {
        // The cast through Object is needed because the mixin class does not extend LivingEntity.
        LivingEntity target = (LivingEntity)(Object)this;
        if (CommonForgeEvents.bypassVanillaArmorForLocalizedHit(target, source)) {
            // Setting a return value cancels the method. For example, a localized 10-damage hit
            // comes back as 10, while other hits go on to normal armour reduction.
            callback.setReturnValue(amount);
        }
    }
}
