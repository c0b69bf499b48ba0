/*
 * Builds translucent quad render types for blood textures and keeps one per texture so repeated
 * frames reuse them. Extending RenderType lets the inherited state constants be named directly in
 * blood.
 */
package com.obvilin.fleshbone.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

public final class HumanoidBloodRenderTypes extends RenderType {
    private static final Map<ResourceLocation, RenderType> CACHE = new HashMap<>();

    private HumanoidBloodRenderTypes(
            String name,
            VertexFormat format,
            VertexFormat.Mode mode,
            int bufferSize,
            boolean affectsCrumbling,
            boolean sortOnUpload,
            Runnable setupState,
            Runnable clearState
    ) {
        super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setupState, clearState);
    }

    /**
     * computeIfAbsent builds the type on the first request for a texture and returns the cached
     * one after that. Every entry shares the same name and differs only in its texture state.
     */
    public static RenderType blood(ResourceLocation texture) {
        return CACHE.computeIfAbsent(texture, id -> RenderType.m_173215_(
                "iron_and_blood_humanoid_wound",
                DefaultVertexFormat.f_85812_,
                VertexFormat.Mode.QUADS,
                256,
                false,
                true,
                RenderType.CompositeState.m_110628_()
                        .m_173292_(f_173066_)
                        .m_173290_(new RenderStateShard.TextureStateShard(id, false, false))
                        .m_110685_(f_110139_)
                        .m_110661_(f_110110_)
                        .m_110671_(f_110152_)
                        .m_110677_(f_110154_)
                        .m_110669_(f_110119_)
                        .m_110687_(f_110115_)
                        .m_110691_(true)
        ));
    }

    /**
     * Emptying the cache makes the next blood call rebuild each render type on demand.
     */
    public static void clear() {
        CACHE.clear();
    }
}
