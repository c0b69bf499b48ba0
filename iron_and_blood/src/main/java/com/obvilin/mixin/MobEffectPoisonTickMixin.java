/*
 * Cancels MobEffect's per-tick method at its head for one effect, when ToxinDoseManager reports
 * that the entity's managed dose takes the place of that effect's own damage.
 */
package com.obvilin.mixin;

import com.obvilin.combat.ToxinDoseManager;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MobEffect.class)
public abstract class MobEffectPoisonTickMixin {
    /** A managed toxin dose deals its own tier damage, so vanilla Poison's pulse is skipped. */
    @Inject(
            method = {"applyEffectTick", "m_6742_"},
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void obviLin$suppressManagedPoisonTick(
            LivingEntity entity, int amplifier, CallbackInfo callback) {
        // The identity check against MobEffects.f_19614_ leaves every other effect untouched, and
        // both conditions must hold, so an entity without a managed dose still gets the normal
        // tick.
        if ((Object)this == MobEffects.f_19614_
                && ToxinDoseManager.suppressesVanillaPoisonTick(entity)) {
            callback.cancel();
        }
    }
}
