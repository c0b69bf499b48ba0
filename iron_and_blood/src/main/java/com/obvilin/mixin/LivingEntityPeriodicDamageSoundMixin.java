package com.obvilin.mixin;

import com.obvilin.status.PeriodicDamageSoundPolicy;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(LivingEntity.class)
public abstract class LivingEntityPeriodicDamageSoundMixin {
    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressPeriodicDamageHurtSound(
            DamageSource source, CallbackInfo callback) {
        // This shares its policy with the ServerLevel damage-event hook, so a suppressed source is
        // silent both here and in the broadcast effect.
        if (PeriodicDamageSoundPolicy.suppressesHurtSound(source)) {
            callback.cancel();
        }
    }
}
