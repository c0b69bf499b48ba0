/*
 * Collects decal vertices as packed floats and replays them into a VertexConsumer, offset by a
 * given position.
 */
package com.obvilin.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

final class BloodDecalMesh {
    /**
     * Each vertex takes six floats (x, y, z, u, v, alpha), so a quad of four vertices takes 24.
     */
    private static final int STRIDE = 6;
    private float[] vertices = new float[16 * STRIDE];
    private int size;

    void add(double x, double y, double z, float u, float vCoord, float alpha) {
        // Capacity starts at 16 vertices and doubles whenever the next vertex would not fit.
        if (size + STRIDE > vertices.length) vertices = Arrays.copyOf(vertices, vertices.length * 2);
        vertices[size++] = (float) x; vertices[size++] = (float) y; vertices[size++] = (float) z;
        vertices[size++] = u; vertices[size++] = vCoord; vertices[size++] = alpha;
    }
    int quads() { return size / (STRIDE * 4); }
    void draw(VertexConsumer out, double x, double y, double z,
            float r, float g, float b, float brightness, int light, int quads) {
        // At most quads * 24 floats are drawn, capped at what is stored.
        int end = Math.min(size, quads * 24);
        for (int i = 0; i < end; i += STRIDE) {
            out.m_5483_(x + vertices[i], y + vertices[i + 1], z + vertices[i + 2]).m_7421_(vertices[i + 3], vertices[i + 4])
                    .m_85950_(r, g, b, brightness * vertices[i + 5]).m_85969_(light).m_5752_();
        }
    }
}
