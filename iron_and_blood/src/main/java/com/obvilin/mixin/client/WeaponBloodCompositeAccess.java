/*
 * Accessor that reads the CompositeState stored in the state field of
 * RenderType$CompositeRenderType, a nested class that is targeted by its string name.
 */
package com.obvilin.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderType$CompositeRenderType")
public interface WeaponBloodCompositeAccess {
    @Accessor("state")
    RenderType.CompositeState obvilin$state();
}
