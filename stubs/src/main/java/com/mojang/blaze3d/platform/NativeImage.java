// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;

/** In-memory image: one int per pixel, packed ABGR as the game's getPixelRGBA returns it. */
public class NativeImage implements AutoCloseable {
    public enum Format { RGBA, RGB }

    private final int width;
    private final int height;
    private int[] pixels;

    /**
     * The format and useCalloc arguments are ignored in this stub, so every image stores one int
     * per pixel and pixel reads work on any format, whereas the game's NativeImage sizes native
     * memory by format and refuses getPixelRGBA on a non-RGBA image.
     */
    public NativeImage(Format format, int width, int height, boolean useCalloc) {
        if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture size: " + width + "x" + height);
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public NativeImage(int width, int height, boolean useCalloc) {
        this(Format.RGBA, width, height, useCalloc);
    }

    public static NativeImage m_85058_(InputStream stream) throws IOException {
        BufferedImage read = ImageIO.read(stream);
        if (read == null) throw new IOException("Could not decode image");
        NativeImage image = new NativeImage(read.getWidth(), read.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = read.getRGB(x, y);
                // ARGB -> ABGR: swap red and blue.
                image.pixels[y * image.width + x] = (argb & 0xFF00FF00) | ((argb >> 16) & 0xFF) | ((argb & 0xFF) << 16);
            }
        }
        return image;
    }

    public int m_84982_() {
        return width;
    }

    public int m_85084_() {
        return height;
    }

    public int m_84985_(int x, int y) {
        check(x, y);
        return pixels[y * width + x];
    }

    public void m_84988_(int x, int y, int abgr) {
        check(x, y);
        pixels[y * width + x] = abgr;
    }

    private void check(int x, int y) {
        if (pixels == null) throw new IllegalStateException("Image is not allocated.");
        if (x < 0 || y < 0 || x >= width || y >= height)
            throw new IllegalArgumentException("(" + x + ", " + y + ") outside of image bounds (" + width + ", " + height + ")");
    }

    @Override
    public void close() {
        pixels = null;
    }
}
