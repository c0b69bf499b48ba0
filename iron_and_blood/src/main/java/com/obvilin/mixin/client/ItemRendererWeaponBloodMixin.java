/*
 * Adds a blood stain pass to item rendering through a per-thread stack of WeaponBloodRenderContext
 * entries. The start of render pushes a context holding the stain level. The foil buffer lookups
 * record the item's render type and whether the direct path was used. The redirected model draw
 * then captures the geometry and submits it with the stain, or falls back to the plain draw. The
 * end of render pops the context.
 */
package com.obvilin.mixin.client;

import com.obvilin.fleshbone.client.WeaponBloodMaterialConsumer;
import com.obvilin.fleshbone.client.WeaponBloodRenderContext;
import com.obvilin.fleshbone.client.WeaponBloodVertexConsumer;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.fleshbone.visual.WeaponBloodStainPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.Deque;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Draws the weapon blood stain into the rendered item model geometry. */
@Mixin(ItemRenderer.class)
public abstract class ItemRendererWeaponBloodMixin {
	/**
	 * Bound to the ItemRenderer method of that name when the mixin is applied, so the body only
	 * runs if binding did not happen.
	 */
	@Shadow
	private void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack poses,
							  VertexConsumer buffer) {
		throw new AssertionError("Mixin shadow was not transformed");
	}

	/**
	 * One deque per thread. The top entry belongs to the innermost render call in progress, so
	 * nested item renders each see their own context.
	 */
	private static final ThreadLocal<Deque<WeaponBloodRenderContext>> OBVILIN$RENDER_CONTEXT
			= ThreadLocal.withInitial(ArrayDeque::new);

	@Inject(method = "render", at = @At("HEAD"))
	private void obvilin$beginWeaponBlood(
			ItemStack stack,
			ItemDisplayContext displayContext,
			boolean leftHand,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int packedLight,
			int packedOverlay,
			BakedModel model,
			CallbackInfo callback
	) {
		// The stack's exposure percent is mapped through WeaponBloodStainPolicy. A result of zero
		// or below turns off route recording and the stain draw for this context.
		double stain = WeaponBloodStainPolicy.visualPercent(ArmorBloodStainData.weaponExposurePercent(stack));
		OBVILIN$RENDER_CONTEXT.get().push(new WeaponBloodRenderContext(stack, buffers, stain));
	}

	/**
	 * Direct variant, recorded with direct set to true. Cancellable is required so that the
	 * returned consumer can be replaced.
	 */
	@Inject(method = "getFoilBufferDirect", at = @At("RETURN"), cancellable = true)
	private static void obvilin$rememberDirectMaterial(
			MultiBufferSource buffers,
			RenderType type,
			boolean item,
			boolean glint,
			CallbackInfoReturnable<VertexConsumer> callback
	) {
		obvilin$rememberMaterial(type, true, callback);
	}

	@Inject(method = "getFoilBuffer", at = @At("RETURN"), cancellable = true)
	private static void obvilin$rememberWorldMaterial(
			MultiBufferSource buffers,
			RenderType type,
			boolean item,
			boolean glint,
			CallbackInfoReturnable<VertexConsumer> callback
	) {
		obvilin$rememberMaterial(type, false, callback);
	}

	/**
	 * Records the render type of the stained item being drawn and wraps the
	 * returned consumer, unless the stain pass itself is submitting.
	 */
	private static void obvilin$rememberMaterial(
			RenderType type,
			boolean direct,
			CallbackInfoReturnable<VertexConsumer> callback
	) {
		WeaponBloodRenderContext context = OBVILIN$RENDER_CONTEXT.get().peek();
		// submitting is true while capture.render requests its own buffers, so those requests
		// neither overwrite the route nor get wrapped.
		if (context == null || context.submitting || context.stain <= 0.0) {
			return;
		}
		context.route = new WeaponBloodRenderContext.MaterialRoute(type, direct);
		// Leaves a consumer that is already a WeaponBloodMaterialConsumer as it is, so repeated
		// lookups do not stack wrappers.
		if (!(callback.getReturnValue() instanceof WeaponBloodMaterialConsumer)) {
			callback.setReturnValue(new WeaponBloodMaterialConsumer(callback.getReturnValue()));
		}
	}

	@Redirect(
			method = "render",
			at = @At(
					value = "INVOKE",
					target = "Lnet/minecraft/client/renderer/entity/ItemRenderer;renderModelLists(Lnet/minecraft/client/resources/model/BakedModel;Lnet/minecraft/world/item/ItemStack;IILcom/mojang/blaze3d/vertex/PoseStack;Lcom/mojang/blaze3d/vertex/VertexConsumer;)V"
			)
	)
	private void obvilin$renderWeaponBlood(
			ItemRenderer renderer,
			BakedModel model,
			ItemStack stack,
			int light,
			int overlay,
			PoseStack poses,
			VertexConsumer original
	) {
		Deque<WeaponBloodRenderContext> contexts = OBVILIN$RENDER_CONTEXT.get();
		WeaponBloodRenderContext context = contexts.peek();
		WeaponBloodRenderContext.MaterialRoute route = context == null ? null : context.route;
		if (context != null) {
			// The route is used up here, so a later model draw in the same render that had no new
			// buffer lookup draws plainly instead of reusing it.
			context.route = null;
		}
		if (context == null || context.stain <= 0.0 || route == null) {
			this.m_115189_(model, stack, light, overlay, poses, original);
			return;
		}

		WeaponBloodVertexConsumer capture = new WeaponBloodVertexConsumer();
		// The model's quads go into capture instead of the original consumer, so nothing reaches
		// the original consumer at this point.
		this.m_115189_(model, stack, light, overlay, poses, capture);
		context.submitting = true;
		boolean submitted;
		try {
			submitted = capture.render(
					context.buffers,
					route.type(),
					context.stain,
					context.stack.m_41790_(),
					route.direct(),
					true
			);
		} finally {
			// Reset in finally so that an exception from capture.render does not leave later
			// lookups on this thread skipped.
			context.submitting = false;
		}
		if (!submitted) {
			// When capture.render returns false, the model is drawn again into the original
			// consumer so the item still appears.
			this.m_115189_(model, stack, light, overlay, poses, original);
		}
	}

	@Inject(method = "render", at = @At("RETURN"))
	private void obvilin$endWeaponBlood(
			ItemStack stack,
			ItemDisplayContext displayContext,
			boolean leftHand,
			PoseStack poseStack,
			MultiBufferSource buffers,
			int packedLight,
			int packedOverlay,
			BakedModel model,
			CallbackInfo callback
	) {
		Deque<WeaponBloodRenderContext> contexts = OBVILIN$RENDER_CONTEXT.get();
		if (!contexts.isEmpty()) {
			contexts.pop();
		}
		// Once the outermost render has finished, the ThreadLocal entry is removed instead of
		// being kept as an empty deque.
		if (contexts.isEmpty()) {
			OBVILIN$RENDER_CONTEXT.remove();
		}
	}
}
