/*
 * Cancels MultiPlayerGameMode's release-using-item call while
 * ClientMedicalTreatmentLock.shouldSuppressRelease returns true for the player, so the item stays
 * in use.
 */
package com.obvilin.mixin.client;

import com.obvilin.client.ClientMedicalTreatmentLock;

import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(MultiPlayerGameMode.class)
public abstract class MultiPlayerGameModeMedicalTreatmentMixin {
    /**
     * Both the readable name and m_105277_ are listed with remap off, so the hook matches
     * whichever of the two the loaded class has. Cancelling at HEAD skips the whole release.
     */
    @Inject(method = {"releaseUsingItem", "m_105277_"}, at = @At("HEAD"), cancellable = true, remap = false)
    private void obviLin$keepConfirmedTreatmentActive(Player player, CallbackInfo callback) {
        if (ClientMedicalTreatmentLock.shouldSuppressRelease(player)) {
            callback.cancel();
        }
    }
}
