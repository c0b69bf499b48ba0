/*
 * Computes one weapon-texture pixel carrying a procedural blood stain, either blended into the
 * source colour or as a separate overlay pixel. pixel quantizes the stain through
 * WeaponBloodStainPolicy and skips pixels that BloodMaterialMaskPolicy rejects. It then asks
 * pattern for splatter coverage between 0 and 1 at a seed-shifted position and tints toward dark
 * red, scaled by the source luminance. pattern builds that coverage from hashed 8-pixel cells, so
 * the same inputs always give the same pixel.
 */
package com.obvilin.fleshbone.visual;

/**
 * Procedural per-pixel blood stain sampling for weapon textures.
 */
public final class WeaponBloodTexturePolicy {
    private WeaponBloodTexturePolicy() {
    }

    /**
     * Blends the stain into a source pixel, or with {@code extra} returns a
     * separate overlay pixel that is fully transparent wherever the source
     * takes no blood.
     */
    public static int pixel(int source, int x, int y, int seed, double stainPercent, boolean extra) {
        double amount = WeaponBloodStainPolicy.visualPercent(stainPercent) / 100.0;
        if (amount <= 0.0) {
            return extra ? 0 : source;
        }

        int sourceAlpha = source >>> 24;
        if (!BloodMaterialMaskPolicy.receivesBlood(source)) {
            return extra ? 0 : source;
        }

        // The low byte of seed shifts x and the next byte shifts y, each by 0–255. The overlay
        // adds a further 23 and 41 so its splatter does not line up with the blended one.
        double px = x + 0.5 + (seed & 255) + (extra ? 23.0 : 0.0);
        double py = y + 0.5 + ((seed >>> 8) & 255) + (extra ? 41.0 : 0.0);
        double field = pattern(px, py, amount);
        // At full stain, opacity reaches 0.86 times coverage. At a 10 percent stain it is 0.518
        // times coverage.
        double opacity = field * (0.48 + amount * 0.38);

        // Red is read from the low byte and blue from bits 16–23, and rgba packs the channels back
        // in that same order.
        double sourceRed = (source & 0xFF) / 255.0;
        double sourceGreen = ((source >>> 8) & 0xFF) / 255.0;
        double sourceBlue = ((source >>> 16) & 0xFF) / 255.0;
        // Luminance is floored at 0.18 so very dark pixels still take a visible tint.
        double luminance = Math.max(0.18, Math.min(1.0, sourceRed * 0.30
            + sourceGreen * 0.59 + sourceBlue * 0.11));
        double red = (0.22 + amount * 0.36) * luminance;
        double green = (0.003 + amount * 0.009) * luminance;
        double blue = (0.001 + amount * 0.004) * luminance;

        if (extra) {
            // The source alpha caps the overlay alpha, so no blood appears where the source is
            // fully transparent.
            long alpha = Math.round(sourceAlpha * opacity);
            return rgba(red, green, blue, (int)alpha);
        }
        return rgba(
            mix(sourceRed, red, opacity),
            mix(sourceGreen, green, opacity),
            mix(sourceBlue, blue, opacity),
            sourceAlpha
        );
    }

    private static int rgba(double red, double green, double blue, int alpha) {
        return (alpha << 24)
            | ((int)Math.round(blue * 255.0) << 16)
            | ((int)Math.round(green * 255.0) << 8)
            | (int)Math.round(red * 255.0);
    }

    private static double pattern(double x, double y, double amount) {
        // Each pixel checks its own 8x8 cell and the eight around it, because a neighbouring blot
        // can reach across the border. best keeps the strongest shape found.
        int cellX = (int)Math.floor(x / 8.0);
        int cellY = (int)Math.floor(y / 8.0);
        double best = 0.0;
        for (int dy = -1; dy <= 1; dy++) {
            for (int dx = -1; dx <= 1; dx++) {
                int ix = cellX + dx;
                int iy = cellY + dy;
                double include = hash(ix + 19.3, iy + 7.1);
                // Each cell centre lies between 0.2 and 0.8 of the cell on each axis. Different
                // hash offsets keep the position, rotation and size values unrelated.
                double centerX = (ix + 0.2 + 0.6 * hash(ix + 3.7, iy + 3.7)) * 8.0;
                double centerY = (iy + 0.2 + 0.6 * hash(ix + 17.2, iy + 17.2)) * 8.0;
                double angle = hash(ix + 31.8, iy + 31.8) * Math.PI * 2.0;
                double lx = x - centerX;
                double ly = y - centerY;
                double rotatedX = Math.cos(angle) * lx + Math.sin(angle) * ly;
                double rotatedY = -Math.sin(angle) * lx + Math.cos(angle) * ly;
                double wide = 1.0 + hash(ix + 6.1, iy + 6.1) * 1.8;
                double tall = 0.8 + hash(ix + 12.7, iy + 12.7) * 1.1;

                double core = 1.0 - smooth(0.6, 1.15, Math.hypot(rotatedX / wide, rotatedY / tall));
                double satellite = 1.0 - smooth(0.45, 1.1,
                    Math.hypot((rotatedX - wide * 0.65) / (wide * 0.65), (rotatedY - 0.45) / (tall * 0.65)));
                // fiber is a thin slanted streak along the rotated x axis that fades out by |x| =
                // 4.2 and is capped at 0.65. droplet is a small dot offset from the centre, capped
                // at 0.72.
                double fiber = 1.0 - smooth(0.2, 0.8, Math.abs(rotatedY + rotatedX * 0.13));
                fiber *= 1.0 - smooth(0.4, 4.2, Math.abs(rotatedX));
                fiber *= 0.65;
                double droplet = (1.0 - smooth(0.25, 0.75, Math.hypot(rotatedX - 2.9, rotatedY + 1.8))) * 0.72;
                // A cell turns on when 0.12 + amount × 0.76 passes its include value. At full
                // stain that threshold is 0.88, so cells with include up to 0.78 are fully on. At
                // 10 percent it is 0.196, so only cells below about 0.096 are fully on.
                double activation = smooth(include - 0.10, include + 0.10, 0.12 + amount * 0.76);
                best = Math.max(best, Math.max(Math.max(core, satellite), Math.max(fiber, droplet)) * activation);
            }
        }
        return best;
    }

    private static double hash(double x, double y) {
        // Returns the fractional part of a scaled sine, a value in [0, 1).
        double value = Math.sin(x * 127.1 + y * 311.7) * 43758.5453;
        return value - Math.floor(value);
    }

    private static double smooth(double low, double high, double value) {
        // Hermite smoothstep: 0 at or below low, 1 at or above high, and a smooth curve between
        // them.
        double t = Math.max(0.0, Math.min(1.0, (value - low) / (high - low)));
        return t * t * (3.0 - 2.0 * t);
    }

    private static double mix(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
