/*
 * Passes the fifth float argument of another mod's FootprintParticle.buildCorners through
 * StealthFootprintDepthCompat.footprintY before the method body runs, so that helper decides the
 * value the particle builds its corners from.
 */
package com.obvilin.mixin.client;

import com.obvilin.client.StealthFootprintDepthCompat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Pseudo @Mixin(targets = "com.yourname.stealthanddetection.client.particle.FootprintParticle", remap = false)
public abstract class BloodFootprintDepthMixin {
    @ModifyVariable(method = "buildCorners(FFFFFF)[Lorg/joml/Vector3f;", at = @At("HEAD"), argsOnly = true,
            ordinal = 4, remap = false, require = 0)
    private static float obviLin$footprintsBelowBlood(float y) {
        return StealthFootprintDepthCompat.footprintY(y);
    }
}
