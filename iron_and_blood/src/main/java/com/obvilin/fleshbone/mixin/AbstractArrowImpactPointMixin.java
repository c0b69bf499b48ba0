/*
 * Hooks the start of arrow entity hits and passes the arrow, the struck entity and the hit
 * position to ExactHitLocation.recordProjectileImpact.
 */
package com.obvilin.fleshbone.mixin;

import com.obvilin.fleshbone.damage.ExactHitLocation;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.phys.EntityHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(AbstractArrow.class)
public abstract class AbstractArrowImpactPointMixin {
    /**
     * Both method names are listed with remap off, so the injection matches whichever of the two
     * names the class actually has.
     */
    @Inject(method = {"onHitEntity", "m_5790_"}, at = @At("HEAD"), remap = false)
    private void fleshBone$captureArrowImpact(EntityHitResult result, CallbackInfo ci) {
        AbstractArrow self = (AbstractArrow)(Object)this;
        if (self.m_9236_().f_46443_) return;
        Entity target = result.m_82443_();
        ExactHitLocation.recordProjectileImpact(self, target, result.m_82450_());
    }
}
