/*
 * Read-only accessor for RenderType's sortOnUpload field, usable on any RenderType cast to this
 * interface.
 */
package com.obvilin.mixin.client;

import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.class)
public interface WeaponBloodSortingAccess {
    @Accessor("sortOnUpload")
    boolean obvilin$sortOnUpload();
}
