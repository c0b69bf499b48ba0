/*
 * Stops ServerLevel from broadcasting the damage event for sources that PeriodicDamageSoundPolicy
 * silences. Clients then receive no hurt effect for that damage, matching the hurt-sound
 * suppression.
 */
package com.obvilin.mixin;

import com.obvilin.status.PeriodicDamageSoundPolicy;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ServerLevel.class)
public abstract class ServerLevelPeriodicDamageEffectMixin {
    @Inject(method = "broadcastDamageEvent", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressPeriodicDamageHurtEffect(
            Entity entity, DamageSource source, CallbackInfo callback) {
        // Uses the same suppressesHurtSound check as the hurt-sound mixins, so one policy decides
        // both the sound and this broadcast.
        if (PeriodicDamageSoundPolicy.suppressesHurtSound(source)) {
            callback.cancel();
        }
    }
}
