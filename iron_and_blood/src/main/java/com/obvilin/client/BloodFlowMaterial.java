/*
 * Finds, once per sprite, a fully opaque rectangle of its image and that rectangle's mean gray,
 * cached by SpriteContents in a WeakHashMap. findPatch builds summed-area tables in a single pass
 * over the texels. It then slides a window of up to 12 by 20 texels and keeps the opaque window
 * nearest the center. If no window is fully opaque, it falls back to a single texel.
 */
package com.obvilin.client;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;

final class BloodFlowMaterial {
    static final int WIDTH = 12;
    static final int HEIGHT = 20;

    record Patch(int x, int y, int width, int height, float meanGray) {}

    private static final Map<SpriteContents, Patch> PATCHES = new WeakHashMap<>();

    private BloodFlowMaterial() {}

    static Patch patch(TextureAtlasSprite sprite) {
        return PATCHES.computeIfAbsent(sprite.m_245424_(), BloodFlowMaterial::findPatch);
    }

    private static Patch findPatch(SpriteContents contents) {
        NativeImage image = contents.getOriginalImage();
        int sw = contents.m_246492_(), sh = contents.m_245330_();
        // The tables get an extra leading row and column of zeros, so index - 1 and index -
        // integralWidth stay in range for the first texel.
        int integralWidth = sw + 1;
        // Summed-area tables of fully opaque texels and of gray values.
        int[] opaque = new int[integralWidth * (sh + 1)];
        // Gray sums are longs because each texel adds up to 255.
        long[] graySums = new long[opaque.length];

        int fallbackX = sw / 2, fallbackY = sh / 2, fallbackAlpha = -1;
        double fallbackDistance = Double.MAX_VALUE;
        for (int y = 0; y < sh; y++) for (int x = 0; x < sw; x++) {
            int c = image.m_84985_(x, y);
            int alpha = c >>> 24;
            // Gray is the integer mean of the three low bytes, and alpha is the top byte.
            int gray = (((c) & 0xff) + ((c >>> 8) & 0xff) + ((c >>> 16) & 0xff)) / 3;
            int index = (y + 1) * integralWidth + x + 1;
            opaque[index] = (alpha == 255 ? 1 : 0) + opaque[index - 1]
                    + opaque[index - integralWidth] - opaque[index - integralWidth - 1];
            graySums[index] = gray + graySums[index - 1]
                    + graySums[index - integralWidth] - graySums[index - integralWidth - 1];
            double distance = Math.pow(x + .5 - sw * .5, 2) + Math.pow(y + .5 - sh * .5, 2);
            // The fallback texel is the one with the highest alpha, with ties going to the one
            // nearest the center.
            if (alpha > fallbackAlpha || alpha == fallbackAlpha && distance < fallbackDistance) {
                fallbackX = x; fallbackY = y; fallbackAlpha = alpha; fallbackDistance = distance;
            }
        }

        // Pick the fully opaque patch closest to the sprite center; otherwise fall back
        // to the most opaque texel nearest the center.
        int patchWidth = Math.min(WIDTH, sw), patchHeight = Math.min(HEIGHT, sh);
        int bestX = -1, bestY = -1;
        double bestDistance = Double.MAX_VALUE;
        // Positions are scanned row by row, and the strict less-than keeps the first of equally
        // near windows. A 16 by 32 sprite gets a 12 by 20 window, centered exactly at x = 2, y =
        // 6.
        for (int y = 0; y <= sh - patchHeight; y++) for (int x = 0; x <= sw - patchWidth; x++) {
            // Four table lookups count the opaque texels in the window in constant time.
            int area = opaque[(y + patchHeight) * integralWidth + x + patchWidth]
                    - opaque[y * integralWidth + x + patchWidth]
                    - opaque[(y + patchHeight) * integralWidth + x] + opaque[y * integralWidth + x];
            if (area != patchWidth * patchHeight) continue;
            double distance = Math.pow(x + patchWidth * .5 - sw * .5, 2)
                    + Math.pow(y + patchHeight * .5 - sh * .5, 2);
            if (distance < bestDistance) { bestX = x; bestY = y; bestDistance = distance; }
        }

        if (bestX < 0) {
            int c = image.m_84985_(fallbackX, fallbackY);
            float gray = (((c) & 0xff) + ((c >>> 8) & 0xff) + ((c >>> 16) & 0xff)) / 3f;
            // Mean gray is floored at 1, here and below, so it is never zero.
            return new Patch(fallbackX, fallbackY, 1, 1, Math.max(1f, gray));
        }
        long sum = graySums[(bestY + patchHeight) * integralWidth + bestX + patchWidth]
                - graySums[bestY * integralWidth + bestX + patchWidth]
                - graySums[(bestY + patchHeight) * integralWidth + bestX]
                + graySums[bestY * integralWidth + bestX];
        return new Patch(bestX, bestY, patchWidth, patchHeight,
                Math.max(1f, (float) sum / (patchWidth * patchHeight)));
    }
}
