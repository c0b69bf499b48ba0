package com.obvilin.mixin;

import com.obvilin.status.ObviLinBleedingDamage;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the broadcast damage event for damage from ObviLin's own
 * bleeding damage source ({@link ObviLinBleedingDamage}).
 *
 * <p>Cancelling {@code ServerLevel.broadcastDamageEvent} at HEAD prevents the
 * damage event from ever being sent to clients for this damage source; all
 * other damage is broadcast as usual.
 */
@Mixin(ServerLevel.class)
public abstract class ServerLevelBleedingEffectMixin {

    /**
     * Runs at HEAD, so a cancel skips the whole method and nothing is sent to clients for this
     * source.
     */
    @Inject(method = "broadcastDamageEvent", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressBleedingHurtEffect(Entity entity, DamageSource damageSource, CallbackInfo ci) {
        if (ObviLinBleedingDamage.is(damageSource)) {
            // Only the broadcast is skipped. This hook does not cancel or change the damage
            // itself.
            ci.cancel();
        }
    }
}
