/*
 * Hooks the start of every projectile hit and forwards entity hits, with the struck entity and the
 * hit position, to ExactHitLocation.recordProjectileImpact.
 */
package com.obvilin.fleshbone.mixin;

import com.obvilin.fleshbone.damage.ExactHitLocation;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Projectile.class)
public abstract class ProjectileImpactPointMixin {
    @Inject(method = {"onHit", "m_6532_"}, at = @At("HEAD"), remap = false)
    private void fleshBone$captureExactImpact(HitResult result, CallbackInfo ci) {
        Projectile self = (Projectile)(Object)this;
        // Ignores block and other non-entity hit results, and also returns early when
        // m_9236_().f_46443_ is set.
        if (self.m_9236_().f_46443_ || !(result instanceof EntityHitResult hit)) return;
        ExactHitLocation.recordProjectileImpact(self, hit.m_82443_(), hit.m_82450_());
    }
}
