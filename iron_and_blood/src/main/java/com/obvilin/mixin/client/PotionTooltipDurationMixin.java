/*
 * Intercepts PotionUtils.addPotionTooltip so each effect passes through
 * ClientToxinTooltipStandards.standardize before it is shown. The stack's effect list is rebuilt
 * entry by entry. If any entry comes back as a different object, the tooltip is written from the
 * adjusted list through m_257410_ and the original method is cancelled; otherwise the original
 * runs untouched.
 */
package com.obvilin.mixin.client;

import com.obvilin.client.ClientToxinTooltipStandards;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionUtils;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(PotionUtils.class)
public abstract class PotionTooltipDurationMixin {
    @Inject(method = "addPotionTooltip(Lnet/minecraft/world/item/ItemStack;Ljava/util/List;F)V",
            at = @At("HEAD"), cancellable = true)
    private static void obviLin$standardizePoisonPreview(
            ItemStack stack,
            List<Component> tooltip,
            float durationFactor,
            CallbackInfo callback
    ) {
        List<MobEffectInstance> original = PotionUtils.m_43547_(stack);
        List<MobEffectInstance> adjusted = new ArrayList<>(original.size());
        // Tracks whether any effect was replaced; stays false for an empty effect list, so vanilla
        // handles that case.
        boolean changed = false;

        for (MobEffectInstance instance : original) {
            MobEffectInstance standardized =
                    ClientToxinTooltipStandards.standardize(instance, durationFactor);
            adjusted.add(standardized);
            // A change is detected by identity, not equals: standardize returning the same
            // instance it received means no change.
            changed |= standardized != instance;
        }

        if (!changed) {
            return;
        }

        PotionUtils.m_257410_(adjusted, tooltip, durationFactor);
        // The cancel comes only after the adjusted lines are written; without it, vanilla would
        // append its own lines as well.
        callback.cancel();
    }
}
