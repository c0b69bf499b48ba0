/*
 * Cancels the client's own player's jump when the synced ClientBodyState says jumping is disabled,
 * covering the flag case that the server-side mixin skips.
 */
package com.obvilin.fleshbone.mixin.client;

import com.obvilin.fleshbone.client.ClientBodyState;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class ClientPlayerLegJumpLockMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void obviLin$blockDisabledLegClientJump(CallbackInfo callback) {
        Player self = (Player)(Object)this;
        // All three conditions must hold, including identity with Minecraft.m_91087_().f_91074_,
        // so any other Player instance in the client world jumps normally.
        if (self.m_9236_().f_46443_
                && self == Minecraft.m_91087_().f_91074_
                && ClientBodyState.jumpDisabled()) {
            self.m_6858_(false);
            callback.cancel();
        }
    }
}
