/*
 * Wraps every FoodData.tick call between NaturalRegenerationContext.beginFoodTick and endFoodTick,
 * so the context is open only while the tick body runs.
 */
package com.obvilin.mixin;

import com.obvilin.status.NaturalRegenerationContext;

import net.minecraft.world.food.FoodData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FoodData.class)
public abstract class FoodDataNaturalRegenerationMixin {
    @Inject(method = "tick", at = @At("HEAD"))
    private void obviLin$beginNaturalRegeneration(CallbackInfo callback) {
        NaturalRegenerationContext.beginFoodTick();
    }

    /**
     * RETURN injects before each return instruction, so any normal exit closes the context; an
     * exception thrown inside tick does not reach this call.
     */
    @Inject(method = "tick", at = @At("RETURN"))
    private void obviLin$endNaturalRegeneration(CallbackInfo callback) {
        NaturalRegenerationContext.endFoodTick();
    }
}
