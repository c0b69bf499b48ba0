/*
 * Checks texture source dimensions and picks an integer stamp scale relative to the 64×32 fallback
 * size.
 */
package com.obvilin.fleshbone.visual;

public final class ArmorBloodTexturePolicy {
    public static final int FALLBACK_WIDTH = 64;
    public static final int FALLBACK_HEIGHT = 32;

    private static final int MAXIMUM_DIMENSION = 2048;
    private static final long MAXIMUM_PIXELS = 4_194_304L;

    private ArmorBloodTexturePolicy() {
    }

    public static boolean validSourceSize(int width, int height) {
        // The product is computed as a long, so large dimensions cannot overflow int.
        return width > 0 && height > 0
                && width <= MAXIMUM_DIMENSION
                && height <= MAXIMUM_DIMENSION
                && (long) width * height <= MAXIMUM_PIXELS;
    }

    /**
     * The scale is min(width/64, height/32) in integer division, floored at 1. For 256×64 that is
     * min(4, 2) = 2; invalid sizes give 1.
     */
    public static int stampPixelScale(int width, int height) {
        if (!validSourceSize(width, height)) {
            return 1;
        }
        return Math.max(1, Math.min(Math.max(1, width / FALLBACK_WIDTH),
                Math.max(1, height / FALLBACK_HEIGHT)));
    }
}
