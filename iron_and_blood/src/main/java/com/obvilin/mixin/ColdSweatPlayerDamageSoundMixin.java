/*
 * Cancels the PlayerDamageSound class's onPlayerHurt handler whenever PeriodicDamageSoundPolicy
 * says the damage source should play no hurt sound.
 */
package com.obvilin.mixin;

import com.obvilin.status.PeriodicDamageSoundPolicy;

import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Pseudo lets the mixin load even when the target class is absent, and require = 0 keeps a failed
 * match from stopping the load.
 */
@Pseudo
@Mixin(targets = "com.momosoftworks.coldsweat.common.event.PlayerDamageSound", remap = false)
public abstract class ColdSweatPlayerDamageSoundMixin {
    @Inject(
            method = "onPlayerHurt",
            at = @At("HEAD"),
            cancellable = true,
            require = 0,
            remap = false
    )
    private static void obviLin$suppressColdDamageHurtSound(
            LivingHurtEvent event, CallbackInfo callback) {
        // Cancelling at HEAD skips the whole handler, so the policy that silences other hurt
        // sounds also silences this one.
        if (PeriodicDamageSoundPolicy.suppressesHurtSound(event.getSource())) {
            callback.cancel();
        }
    }
}
