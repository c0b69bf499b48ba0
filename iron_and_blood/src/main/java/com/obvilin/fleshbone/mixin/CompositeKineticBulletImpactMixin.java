/*
 * Hooks the entity-hit handler of an optional third-party bullet class and records the impact
 * point through ExactHitLocation, passing along whether the hit data itself reports a headshot.
 * @Pseudo and require = 0 let the mixin apply when that class and method exist and quietly skip
 * them when they do not.
 */
package com.obvilin.fleshbone.mixin;

import com.obvilin.fleshbone.damage.ExactHitLocation;

import java.lang.reflect.InvocationTargetException;

import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Pseudo
@Mixin(targets = "com.tacz.guns.entity.EntityKineticBullet", remap = false)
public abstract class CompositeKineticBulletImpactMixin {

    @Inject(
            method = "onHitEntity(Lcom/tacz/guns/util/TacHitResult;Lnet/minecraft/world/phys/Vec3;Lnet/minecraft/world/phys/Vec3;)V",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void fleshBone$captureCompositeImpact(
            @Coerce Object hitData,
            Vec3 startVec,
            Vec3 endVec,
            CallbackInfo ci
    ) {
        Projectile bullet = (Projectile)(Object)this;
        if (bullet.m_9236_().f_46443_) return;
        // Only hit data that is an EntityHitResult is recorded; any other hit returns without
        // effect.
        if (!(hitData instanceof EntityHitResult entityHit)) return;
        ExactHitLocation.recordCompositeProjectileImpact(
                bullet,
                entityHit.m_82443_(),
                entityHit.m_82450_(),
                isConfirmedHeadShot(hitData),
                2
        );
    }

    /**
     * Calls isHeadshot by reflection. A missing or failing method, or a result that is not a
     * Boolean, counts as no headshot.
     */
    private static boolean isConfirmedHeadShot(Object hitData) {
        try {
            Object value = hitData.getClass().getMethod("isHeadshot").invoke(hitData);
            return value instanceof Boolean headShot && headShot;
        } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException ignored) {
            return false;
        }
    }
}
