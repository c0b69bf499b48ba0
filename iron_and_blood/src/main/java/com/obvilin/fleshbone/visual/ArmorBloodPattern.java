/*
 * Generates a small random blood-splat opacity mask. It is built from a cluster of elliptical
 * lobes around a centre, a bending trail that tapers downward and ends in a drop, and a few
 * scattered droplets. Each pixel takes the maximum coverage of all shapes, scaled to 0–235. The
 * same Random sequence yields the same mask.
 */
package com.obvilin.fleshbone.visual;

import java.util.Random;

public final class ArmorBloodPattern {
    private ArmorBloodPattern() {
    }

    /**
     * Holds width*height bytes in row-major order at index y*width+x. Values up to 235 go through
     * a byte cast, so values above 127 read back negative unless masked with 0xFF.
     */
    public record Mask(int width, int height, byte[] opacity) {
    }

    public static Mask create(Random random) {
        // Width is 7–11 pixels and height 9–15; the centre sits 36–56% across and 27–39% down.
        int width = 7 + random.nextInt(5);
        int height = 9 + random.nextInt(7);
        double cx = width * (0.36 + random.nextDouble() * 0.20);
        double cy = height * (0.27 + random.nextDouble() * 0.12);
        double radiusX = 1.2 + random.nextDouble() * 1.25;
        double radiusY = 1.1 + random.nextDouble() * 1.35;

        // There are 4–6 lobes. The first is the main blot, and the rest are smaller ellipses
        // centred 0.75 of the main radii away in a random direction.
        double[][] lobes = new double[4 + random.nextInt(3)][4];
        lobes[0] = new double[]{cx, cy, radiusX, radiusY};
        for (int i = 1; i < lobes.length; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            lobes[i] = new double[]{
                    cx + Math.cos(angle) * radiusX * 0.75,
                    cy + Math.sin(angle) * radiusY * 0.75,
                    0.65 + random.nextDouble(),
                    0.65 + random.nextDouble()
            };
        }

        // Trail length runs from 2 up to 2 + 0.38·height, bend from -0.8 to 0.8, and width from
        // 0.48 to 0.93.
        double trailLength = 2.0 + random.nextDouble() * (height * 0.38);
        double bend = (random.nextDouble() - 0.5) * 1.6;
        double trailWidth = 0.48 + random.nextDouble() * 0.45;
        // Creates 2–5 droplets at 2.5–4.5 pixels from the centre, snapped to pixel centres with
        // floor + 0.5, each with radius 0.35–0.75. Droplets outside the mask add nothing.
        double[][] droplets = new double[2 + random.nextInt(4)][3];
        for (int i = 0; i < droplets.length; i++) {
            double angle = random.nextDouble() * Math.PI * 2;
            double distance = 2.5 + random.nextDouble() * 2.0;
            droplets[i] = new double[]{
                    Math.floor(cx + Math.cos(angle) * distance) + 0.5,
                    Math.floor(cy + Math.sin(angle) * distance) + 0.5,
                    0.35 + random.nextDouble() * 0.4
            };
        }

        byte[] opacity = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                double px = x + 0.5;
                double py = y + 0.5;
                double coverage = 0.0;
                for (double[] lobe : lobes) {
                    coverage = Math.max(coverage,
                            ellipse(px, py, lobe[0], lobe[1], lobe[2], lobe[3]));
                }
                // Progress is 0 on the centre row and 1 at the trail end, with no trail outside
                // that range. Width tapers to 45% at the end. With width 0.6 at progress 0, a
                // pixel 0.3 from the trail line gets (1-0.5)·0.85 = 0.425.
                double progress = (py - cy) / trailLength;
                if (progress >= 0.0 && progress <= 1.0) {
                    double trailX = cx + bend * progress * progress;
                    double taperedWidth = trailWidth * (1.0 - progress * 0.55);
                    coverage = Math.max(coverage, Math.max(0.0,
                            1.0 - Math.abs(px - trailX) / taperedWidth) * 0.85);
                }
                // Drop at the trail tip, offset sideways by the full bend.
                coverage = Math.max(coverage,
                        ellipse(px, py, cx + bend, cy + trailLength, 0.65, 0.8));
                for (double[] drop : droplets) {
                    coverage = Math.max(coverage,
                            ellipse(px, py, drop[0], drop[1], drop[2], drop[2]) * 0.75);
                }
                // Full coverage maps to 235, and coverage 0.5 maps to 117.5, which rounds to 118.
                opacity[y * width + x] = (byte) Math.round(
                        Math.min(1.0, coverage) * 235.0);
            }
        }
        return new Mask(width, height, opacity);
    }

    /**
     * Returns 1 out to a normalised distance of about 0.644 and fades linearly to 0 at 1.12. At
     * distance 0.9 it gives 0.22·2.1 = 0.462.
     */
    private static double ellipse(double x, double y, double cx, double cy,
                                  double rx, double ry) {
        double dx = (x - cx) / rx;
        double dy = (y - cy) / ry;
        return Math.max(0.0, Math.min(1.0,
                (1.12 - Math.sqrt(dx * dx + dy * dy)) * 2.1));
    }
}
