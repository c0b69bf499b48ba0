package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.visual.WeaponBloodStainPolicy;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

/**
 * Captures the quads of one item model draw so they can be submitted again with stained weapon
 * materials. Item models arrive as whole quads through Forge's putBulkData. A model that writes
 * loose vertices cannot be re-textured, so render then submits nothing and the caller draws the
 * model as usual.
 */
public final class WeaponBloodVertexConsumer implements VertexConsumer {
    private final List<CapturedQuad> quads = new ArrayList<>();
    private boolean looseVertices;

    /**
     * With drawModel, the first pass draws the model itself: each quad whose stained texture
     * WeaponBloodTextures has already built uses it, and the others keep their original material
     * until it is ready. A stain heavy enough for a second pass adds the overlay layer on top.
     * Returns whether anything was submitted.
     */
    public boolean render(
            MultiBufferSource buffers,
            RenderType type,
            double stain,
            boolean foil,
            boolean direct,
            boolean drawModel
    ) {
        int passes = WeaponBloodStainPolicy.renderPasses(stain);
        if (quads.isEmpty() || looseVertices || passes <= 0) {
            return false;
        }
        boolean submitted = false;
        if (drawModel) {
            for (CapturedQuad quad : quads) {
                TextureAtlasSprite sprite = quad.quad().m_173410_();
                RenderType stained = bloodType(type, sprite, stain, false);
                RenderType material = stained == null ? type : stained;
                // The same lookup the item renderer makes, so the glint follows the item. The
                // caller marks its context as submitting, so these lookups are not wrapped again.
                VertexConsumer buffer = direct
                        ? ItemRenderer.m_115222_(buffers, material, true, foil)
                        : ItemRenderer.m_115211_(buffers, material, true, foil);
                quad.submit(stained == null ? buffer : new WeaponBloodMaterialConsumer(buffer, sprite));
            }
            submitted = true;
        }
        if (passes > 1) {
            for (CapturedQuad quad : quads) {
                TextureAtlasSprite sprite = quad.quad().m_173410_();
                RenderType overlay = bloodType(type, sprite, stain, true);
                // Quads whose overlay is not built yet, or whose material cannot be copied, are
                // skipped.
                if (overlay != null) {
                    quad.submit(new WeaponBloodMaterialConsumer(buffers.m_6299_(overlay), sprite));
                    submitted = true;
                }
            }
        }
        return submitted;
    }

    /**
     * Null until the stained texture is built, and for render types WeaponBloodRenderTypes
     * cannot rebuild.
     */
    @Nullable
    private static RenderType bloodType(RenderType original, @Nullable TextureAtlasSprite sprite, double stain,
                                        boolean extra) {
        if (sprite == null) {
            return null;
        }
        ResourceLocation texture = WeaponBloodTextures.texture(sprite, stain, extra);
        return texture == null ? null : WeaponBloodRenderTypes.blood(original, texture, extra);
    }

    /**
     * The pose is kept by reference: render replays the quads within the same item draw, before
     * the pose stack changes.
     */
    @Override
    public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                            int packedLight, int packedOverlay, boolean readExistingColor) {
        quads.add(new CapturedQuad(pose, quad, red, green, blue, alpha, packedLight, packedOverlay,
                readExistingColor));
    }

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        looseVertices = true;
        return this;
    }

    @Override
    public VertexConsumer m_85950_(float red, float green, float blue, float alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        return this;
    }

    @Override
    public VertexConsumer m_85969_(int packedLight) {
        return this;
    }

    @Override
    public void m_5752_() {
    }

    @Override
    public VertexConsumer m_6122_(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public VertexConsumer m_7122_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        return this;
    }

    @Override
    public void m_7404_(int red, int green, int blue, int alpha) {
    }

    @Override
    public void m_141991_() {
    }

    private record CapturedQuad(
            PoseStack.Pose pose,
            BakedQuad quad,
            float red,
            float green,
            float blue,
            float alpha,
            int packedLight,
            int packedOverlay,
            boolean readExistingColor
    ) {
        private void submit(VertexConsumer target) {
            target.putBulkData(pose, quad, red, green, blue, alpha, packedLight, packedOverlay, readExistingColor);
        }
    }
}
