/*
 * Gives read access to each render state shard field of RenderType.CompositeState, plus its
 * combined states list. WeaponBloodCompositeAccess returns the CompositeState of a composite
 * RenderType. Together the two let code walk from that render type down to its texture, shader,
 * transparency, depth, cull, lightmap, overlay, layering, output, texturing and write-mask shards.
 */
package com.obvilin.mixin.client;

import com.google.common.collect.ImmutableList;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface WeaponBloodStateAccess {
    /**
     * The field's declared type is the EmptyTextureStateShard base, so callers receive that type
     * and must check for any concrete subtype themselves.
     */
    @Accessor("textureState")
    RenderStateShard.EmptyTextureStateShard obvilin$texture();

    @Accessor("shaderState")
    RenderStateShard.ShaderStateShard obvilin$shader();

    @Accessor("transparencyState")
    RenderStateShard.TransparencyStateShard obvilin$transparency();

    @Accessor("depthTestState")
    RenderStateShard.DepthTestStateShard obvilin$depth();

    @Accessor("cullState")
    RenderStateShard.CullStateShard obvilin$cull();

    @Accessor("lightmapState")
    RenderStateShard.LightmapStateShard obvilin$lightmap();

    @Accessor("overlayState")
    RenderStateShard.OverlayStateShard obvilin$overlay();

    @Accessor("layeringState")
    RenderStateShard.LayeringStateShard obvilin$layering();

    @Accessor("outputState")
    RenderStateShard.OutputStateShard obvilin$output();

    @Accessor("texturingState")
    RenderStateShard.TexturingStateShard obvilin$texturing();

    @Accessor("writeMaskState")
    RenderStateShard.WriteMaskStateShard obvilin$writeMask();

    /**
     * Holds the same shards as one ordered list, next to the individually named fields.
     */
    @Accessor("states")
    ImmutableList<RenderStateShard> obvilin$states();
}
