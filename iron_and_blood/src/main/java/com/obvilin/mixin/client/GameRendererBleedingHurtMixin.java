/*
 * Cancels GameRenderer.bobHurt at its start whenever
 * ClientBleedingCameraTingle.shouldSuppressVanillaBleedingHurt reports true, and otherwise leaves
 * the vanilla method alone.
 */
package com.obvilin.mixin.client;

import com.obvilin.client.ClientBleedingCameraTingle;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.GameRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
public abstract class GameRendererBleedingHurtMixin {
    @Inject(method = "bobHurt", at = @At("HEAD"), cancellable = true)
    private void obviLin$suppressBleedingCameraTilt(PoseStack poseStack, float partialTick, CallbackInfo callback) {
        // The check runs on every call, so suppression follows the helper's current answer frame
        // by frame; a false result lets bobHurt apply its pose-stack changes normally.
        if (ClientBleedingCameraTingle.shouldSuppressVanillaBleedingHurt()) {
            callback.cancel();
        }
    }
}
