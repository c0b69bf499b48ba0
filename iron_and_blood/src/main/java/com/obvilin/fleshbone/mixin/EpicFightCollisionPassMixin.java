/*
 * Brackets each getCollidingEntities call on the attack phase.
 * EpicFightColliderHitCompat.beginCollisionPass runs with the entity patch at HEAD, and
 * endCollisionPass runs at RETURN, so the compat code can tell which work happens inside a
 * collider pass. Both injections use require = 0 and @Coerce, so they do nothing when the target
 * is absent.
 */
package com.obvilin.fleshbone.mixin;

import com.obvilin.fleshbone.integration.epicfight.EpicFightColliderHitCompat;

import java.util.List;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "yesman.epicfight.api.animation.types.AttackAnimation$Phase", remap = false)
public abstract class EpicFightCollisionPassMixin {

    /**
     * The parameters must mirror the target method's signature for the injection to match, even
     * though only entityPatch is used.
     */
    @Inject(
            method = "getCollidingEntities",
            at = @At("HEAD"),
            remap = false,
            require = 0
    )
    private void fleshBone$beginColliderPass(
            @Coerce Object entityPatch,
            @Coerce Object attackAnimation,
            float previousElapsedTime,
            float elapsedTime,
            float attackSpeed,
            CallbackInfoReturnable<List<Entity>> callback
    ) {
        EpicFightColliderHitCompat.beginCollisionPass(entityPatch);
    }

    /**
     * Runs at every return point of the target and closes the pass that HEAD opened.
     */
    @Inject(
            method = "getCollidingEntities",
            at = @At("RETURN"),
            remap = false,
            require = 0
    )
    private void fleshBone$endColliderPass(
            @Coerce Object entityPatch,
            @Coerce Object attackAnimation,
            float previousElapsedTime,
            float elapsedTime,
            float attackSpeed,
            CallbackInfoReturnable<List<Entity>> callback
    ) {
        EpicFightColliderHitCompat.endCollisionPass();
    }
}
