/*
 * Cancels Player.jumpFromGround for players that BodyEligibility accepts and whose body capability
 * reports LegMobility.jumpForbidden.
 */
package com.obvilin.fleshbone.mixin;

import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.anatomy.LegMobility;
import com.obvilin.fleshbone.data.BodyCapabilities;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Player.class)
public abstract class PlayerLegJumpLockMixin {
    @Inject(method = "jumpFromGround", at = @At("HEAD"), cancellable = true)
    private void obviLin$blockDisabledLegJump(CallbackInfo callback) {
        Player self = (Player)(Object)this;
        // Skips when m_9236_().f_46443_ is set, the case the client-side jump mixin acts on, and
        // skips any player BodyEligibility rejects.
        if (self.m_9236_().f_46443_ || !BodyEligibility.eligible(self)) return;
        // A player without the capability counts as free to jump. When the jump is forbidden,
        // m_6858_(false) is called before the vanilla jump body is cancelled.
        if (BodyCapabilities.get(self).map(LegMobility::jumpForbidden).orElse(false)) {
            self.m_6858_(false);
            callback.cancel();
        }
    }
}
