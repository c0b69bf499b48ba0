/*
 * Forces getSwimAmount to 1.0F for any living entity that ClientDownedStates marks as downed, in
 * step with the swimming pose forced on entities.
 */
package com.obvilin.fleshbone.mixin.client;

import com.obvilin.fleshbone.client.ClientDownedStates;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityDownedSwimAmountMixin {
    @Inject(method = "getSwimAmount", at = @At("HEAD"), cancellable = true)
    private void fleshBone$forceDownedSwimAmount(float partialTicks, CallbackInfoReturnable<Float> callback) {
        LivingEntity self = (LivingEntity)(Object)this;
        // The value ignores partialTicks, so nothing is interpolated while the entity is downed.
        if (ClientDownedStates.isDowned(self)) callback.setReturnValue(1.0F);
    }
}
