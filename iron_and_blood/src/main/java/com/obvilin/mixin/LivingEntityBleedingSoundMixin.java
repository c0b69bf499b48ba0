package com.obvilin.mixin;

import com.obvilin.status.ObviLinBleedingDamage;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the hurt <i>sound</i> on damage from ObviLin's own bleeding
 * damage source ({@link ObviLinBleedingDamage}).
 *
 * <p>Cancelling {@code playHurtSound} at HEAD for this specific damage source
 * silences only the bleed damage, leaving all other damage audible.
 */
@Mixin(LivingEntity.class)
public abstract class LivingEntityBleedingSoundMixin {

    /**
     * Injecting at HEAD lets the cancel run before the vanilla body picks or plays any sound, so
     * nothing partial is emitted.
     */
    @Inject(method = "playHurtSound", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressBleedingHurtSound(DamageSource source, CallbackInfo ci) {
        // Any other source falls through and plays its normal hurt sound.
        if (ObviLinBleedingDamage.is(source)) {
            ci.cancel();
        }
    }
}
