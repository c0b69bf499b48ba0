// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.VertexConsumer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/** Item drawing is inert; the foil lookups hand back the type's buffer (no glint layer). */
public class ItemRenderer {
    /** getFoilBuffer(buffers, type, isItem, foil). */
    public static VertexConsumer m_115211_(MultiBufferSource buffers, RenderType type, boolean isItem, boolean foil) {
        return buffers.m_6299_(type);
    }

    /** getFoilBufferDirect(buffers, type, noEntity, foil). */
    public static VertexConsumer m_115222_(MultiBufferSource buffers, RenderType type, boolean noEntity, boolean foil) {
        return buffers.m_6299_(type);
    }
}
