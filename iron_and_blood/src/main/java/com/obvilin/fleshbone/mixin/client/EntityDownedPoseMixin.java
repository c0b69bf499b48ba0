/*
 * Makes any entity that ClientDownedStates marks as downed report Pose.SWIMMING and isSwimming
 * true, overriding the vanilla results at method entry.
 */
package com.obvilin.fleshbone.mixin.client;

import com.obvilin.fleshbone.client.ClientDownedStates;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Pose;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Entity.class)
public abstract class EntityDownedPoseMixin {
    @Inject(method = "getPose", at = @At("HEAD"), cancellable = true)
    private void fleshBone$forceDownedPose(CallbackInfoReturnable<Pose> callback) {
        // Setting a return value at HEAD skips the rest of getPose, so the entity's real pose is
        // ignored while it is downed.
        if (isDowned()) callback.setReturnValue(Pose.SWIMMING);
    }

    @Inject(method = "isSwimming", at = @At("HEAD"), cancellable = true)
    private void fleshBone$forceDownedSwimming(CallbackInfoReturnable<Boolean> callback) {
        if (isDowned()) callback.setReturnValue(true);
    }

    /**
     * Both injections share this check, so getPose and isSwimming always agree.
     */
    private boolean isDowned() {
        Entity self = (Entity)(Object)this;
        return ClientDownedStates.isDowned(self);
    }
}
