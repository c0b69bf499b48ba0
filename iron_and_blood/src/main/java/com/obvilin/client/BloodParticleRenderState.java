/*
 * Builds named translucent particle render types that wrap the base render type `f_107431_` and
 * force a fixed texture, shader, colour, blend and depth setup around it. `m_6505_` captures the
 * shader current at that moment, runs the base `m_6505_`, applies `prepare` and then sets the
 * depth mask. `m_6294_` applies `prepare` again with the same captured shader before the base
 * `m_6294_`, and in a finally block restores depth writes and a white shader colour.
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

    static ParticleRenderType translucent(String name, boolean writesDepth) {
        return new ParticleRenderType() {
            // `batchShader` is held per render type object and shared by its two methods;
            // `m_6294_` clears it, so each `m_6505_` must come before its `m_6294_`.
            private ShaderInstance batchShader;

            @Override
            public void m_6505_(BufferBuilder builder, TextureManager textures) {
                batchShader = RenderSystem.getShader();
                ParticleRenderType.f_107431_.m_6505_(builder, textures);
                prepare(batchShader);
                // This comes after the base `m_6505_` and `prepare`, so the `writesDepth` choice
                // wins over whatever they set.
                RenderSystem.depthMask(writesDepth);
            }

            @Override
            public void m_6294_(Tesselator tesselator) {
                try {
                    // The state is set again here because other code may have changed it since
                    // `m_6505_` ran.
                    prepare(batchShader);
                    ParticleRenderType.f_107431_.m_6294_(tesselator);
                } finally {
                    RenderSystem.depthMask(true);
                    RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
                    batchShader = null;
                }
            }

            @Override
            public String toString() {
                return name;
            }
        };
    }

    private static void prepare(ShaderInstance shader) {
        Minecraft.m_91087_().f_91063_.m_109154_().m_109896_();
        RenderSystem.setShaderTexture(0, TextureAtlas.f_118260_);
        // When no shader was captured, `GameRenderer::m_172829_` is used instead.
        RenderSystem.setShader(shader != null ? () -> shader : GameRenderer::m_172829_);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.enableDepthTest();
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
    }
}
