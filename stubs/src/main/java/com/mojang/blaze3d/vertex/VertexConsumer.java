// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix4f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer m_5483_(double x, double y, double z);

    VertexConsumer m_85950_(float r, float g, float b, float a);

    /** color(int r, g, b, a). */
    VertexConsumer m_6122_(int r, int g, int b, int a);

    VertexConsumer m_7421_(float u, float v);

    /** overlayCoords(u, v). */
    VertexConsumer m_7122_(int u, int v);

    /** uv2(u, v). */
    VertexConsumer m_7120_(int u, int v);

    VertexConsumer m_85969_(int packedLight);

    /** normal(x, y, z). */
    VertexConsumer m_5601_(float x, float y, float z);

    void m_5752_();

    /** defaultColor(r, g, b, a). */
    void m_7404_(int r, int g, int b, int a);

    /** unsetDefaultColor(). */
    void m_141991_();

    /** Forge's putBulkData: writes the quad's four vertices (position through the pose, UV, tint, light). */
    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float red, float green, float blue, float alpha,
                             int packedLight, int packedOverlay, boolean readExistingColor) {
        int[] data = quad.m_111303_();
        Matrix4f matrix = pose.m_252922_();
        for (int i = 0; i < 4; i++) {
            int base = i * 8;
            Vector4f position = data.length >= base + 6
                    ? new Vector4f(Float.intBitsToFloat(data[base]), Float.intBitsToFloat(data[base + 1]), Float.intBitsToFloat(data[base + 2]), 1.0F)
                    : new Vector4f(0.0F, 0.0F, 0.0F, 1.0F);
            matrix.transform(position);
            float u = data.length >= base + 6 ? Float.intBitsToFloat(data[base + 4]) : 0.0F;
            float v = data.length >= base + 6 ? Float.intBitsToFloat(data[base + 5]) : 0.0F;
            m_5483_(position.x(), position.y(), position.z()).m_85950_(red, green, blue, alpha).m_7421_(u, v)
                    .m_7122_(packedOverlay & 0xFFFF, packedOverlay >> 16 & 0xFFFF).m_85969_(packedLight);
            m_5752_();
        }
    }
}
