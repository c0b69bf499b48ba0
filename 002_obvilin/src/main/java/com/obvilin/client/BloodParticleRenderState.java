/*
 * Builds named particle render types that draw over the block atlas with blending, depth testing
 * and a caller-chosen depth-write flag. Each type wraps ParticleRenderType.f_107431_: it applies
 * its own state after the delegate's begin step and again before the delegate's end step, then
 * resets the depth mask and shader color.
 */
package com.obvilin.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureManager;

final class BloodParticleRenderState {
    private BloodParticleRenderState() {}

    static ParticleRenderType translucent(String name, boolean writeDepth) {
        return new ParticleRenderType() {
            private ShaderInstance batchShader;

            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textures) {
                // Remember the shader active when the batch begins so it can be restored.
                batchShader = RenderSystem.getShader();
                // prepare runs after the delegate so that its texture, shader and blend settings
                // replace the ones the delegate set.
                ParticleRenderType.f_107431_.m_6505_(builder, textures);
                prepare(batchShader);
                RenderSystem.depthMask(writeDepth);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                try {
                    prepare(batchShader);
                    RenderSystem.depthMask(writeDepth);
                    ParticleRenderType.f_107431_.m_6294_(tesselator);
                } finally {
                    RenderSystem.depthMask(true);
                    RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
                    batchShader = null;
                }
            }

            @Override
            public String toString() { return name; }
        };
    }

    private static void prepare(ShaderInstance shader) {
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
        // GameRenderer::m_172829_ is the fallback when no shader was captured.
        RenderSystem.setShader(shader != null ? () -> shader : GameRenderer::m_172829_);
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }
}
