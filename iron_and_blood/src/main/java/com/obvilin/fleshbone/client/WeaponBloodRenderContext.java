/*
 * Holds one weapon's blood rendering inputs, the stack, buffer source and stain amount, along with
 * route and submitting fields that callers set while rendering. MaterialRoute pairs a RenderType
 * with a direct flag.
 */
package com.obvilin.fleshbone.client;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemStack;

public final class WeaponBloodRenderContext
{
	public final ItemStack stack;
	public final MultiBufferSource buffers;
	public final double stain;
	public MaterialRoute route;
	public boolean submitting;

	public WeaponBloodRenderContext(ItemStack stack, MultiBufferSource buffers, double stain)
	{
		this.stack = stack;
		this.buffers = buffers;
		this.stain = stain;
	}

	public record MaterialRoute(RenderType type, boolean direct) {}
}
