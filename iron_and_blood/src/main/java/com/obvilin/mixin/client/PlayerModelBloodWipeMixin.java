/*
 * After PlayerModel.setupAnim has posed the model, passes the model, the entity and a partial tick
 * to ClientBloodWipeAnimation.applyThirdPersonPose, so the wipe pose is layered on top of the
 * normal animation.
 */
package com.obvilin.mixin.client;

import com.obvilin.client.ClientBloodWipeAnimation;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PlayerModel.class)
public abstract class PlayerModelBloodWipeMixin {
    /**
     * Injecting at TAIL keeps setupAnim's own posing from overwriting these changes, and require =
     * 0 lets loading continue if the signature is not found. Example for the clamp below:
     * ageInTicks 120.4 with tick count 120 gives 0.4, and a result below 0 or above 1 is pinned to
     * that bound.
     */
    @Inject(method = "setupAnim(Lnet/minecraft/world/entity/LivingEntity;FFFFF)V",
            at = @At("TAIL"), require = 0)
    private void obviLin$applyBloodWipePose(
            LivingEntity livingEntity,
            float limbSwing,
            float limbSwingAmount,
            float ageInTicks,
            float netHeadYaw,
            float headPitch,
            CallbackInfo callback
    ) {
        // ageInTicks is the tick count plus the partial tick; subtracting the
        // tick count recovers the partial tick for the third-person swipe.
        float partialTick = Mth.m_14036_(ageInTicks - livingEntity.f_19797_, 0.0F, 1.0F);
        // The cast through Object is needed because the compiler does not see the mixin class as a
        // PlayerModel; at runtime this is the model instance.
        ClientBloodWipeAnimation.applyThirdPersonPose((PlayerModel<?>) (Object) this, livingEntity, partialTick);
    }
}
