/*
 * Runs after every Level.setBlock and tells the blood system that the block at that position
 * changed. When the level's f_46443_ flag is set, BloodSurfaceUpdates.changed is called. On a
 * ServerLevel, the position is instead queued for a support check in that level's
 * ServerBloodPoolData.
 */
package com.obvilin.mixin;

import com.obvilin.blood.BloodSurfaceUpdates;
import com.obvilin.blood.ServerBloodPoolData;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Level.class)
public abstract class LevelBloodSurfaceMixin {
    @Inject(
            method = "setBlock(Lnet/minecraft/core/BlockPos;Lnet/minecraft/world/level/block/state/BlockState;II)Z",
            at = @At("RETURN")
    )
    private void obviLin$surfaceChanged(
            BlockPos pos, BlockState state, int flags, int recursion,
            CallbackInfoReturnable<Boolean> callback) {
        // A false result means setBlock changed nothing, so no blood update is sent.
        if (!callback.getReturnValueZ()) {
            return;
        }
        Level level = (Level)(Object)this;
        // The flagged branch is checked first, so a level with f_46443_ set never reaches the
        // server queue.
        if (level.f_46443_) {
            BloodSurfaceUpdates.changed(level, pos);
        } else if (level instanceof ServerLevel server) {
            ServerBloodPoolData.get(server).queueSupportCheck(pos);
        }
    }
}
