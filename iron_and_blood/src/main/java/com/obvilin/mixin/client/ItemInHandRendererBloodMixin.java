/*
 * Wraps the Forge re-equip decision inside ItemInHandRenderer.tick with two hooks that share a
 * remembered player and slot. At the end of each tick the RETURN injection stores the current
 * LocalPlayer and its f_35977_ value. During the next tick the redirect compares against those
 * stored values, so the comparison always looks back one tick, and it vetoes a re-equip that Forge
 * asked for only when bloodstain data is the sole difference.
 */
package com.obvilin.mixin.client;

import com.obvilin.fleshbone.visual.ArmorBloodStainData;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.ForgeHooksClient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keep the held item's blood overlay from being treated as a different item.
 * When the held slot is unchanged and the stacks differ only in bloodstain data,
 * the re-equip animation is skipped.
 */
@Mixin(ItemInHandRenderer.class)
public abstract class ItemInHandRendererBloodMixin {
    /**
     * Compared by reference, so any new LocalPlayer instance counts as a changed slot.
     */
    @Unique
    private LocalPlayer obvilin$lastPlayer;

    /**
     * Stays -1 until the first tick finishes, and returns to -1 whenever no player exists at tick
     * end.
     */
    @Unique
    private int obvilin$lastSlot = -1;

    @Redirect(method = "tick", require = 0, at = @At(
            value = "INVOKE",
            target = "Lnet/minecraftforge/client/ForgeHooksClient;shouldCauseReequipAnimation(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;I)Z",
            remap = false))
    private boolean obvilin$keepBloodOnlyUpdateInHand(ItemStack previous, ItemStack current, int currentSlot) {
        boolean vanillaRequestsReequip = ForgeHooksClient.shouldCauseReequipAnimation(previous, current, currentSlot);
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // A negative currentSlot counts as unchanged without consulting the stored state;
        // otherwise the player must be the same instance and the slot must match last tick's.
        // Example: slot 3 last tick, slot 3 now, and only bloodstain data differs gives false, so
        // there is no re-equip; moving from 3 to 4 keeps Forge's answer.
        boolean sameHeldSlot = currentSlot < 0 || player != null
                && player == obvilin$lastPlayer
                && currentSlot == obvilin$lastSlot;
        // This can only turn Forge's true into false, never its false into true.
        return vanillaRequestsReequip && !(sameHeldSlot && ArmorBloodStainData.isOnlyBloodstainDifference(previous, current));
    }

    @Inject(method = "tick", at = @At("RETURN"))
    private void obvilin$rememberHeldSlot(CallbackInfo callback) {
        obvilin$lastPlayer = Minecraft.m_91087_().f_91074_;
        obvilin$lastSlot = obvilin$lastPlayer == null
                ? -1
                : obvilin$lastPlayer.m_150109_().f_35977_;
    }
}
