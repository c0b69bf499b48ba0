/*
 * Pure functions turning elapsed ticks, speed, deposit count and a seed into visual parameters for
 * moving and wall-running blood. `Admission` is a per-tick counter that limits how many effects
 * are allowed in one tick.
 */
package com.obvilin.blood;

public final class DynamicBloodPolicy {
    public static final int WATER_DISSOLVE_TICKS = 16;
    public static final int CLIENT_FLIGHT_TICKS = 120;
    public static final int TRAIL_POINTS = 6;
    public static final int WALL_FLOW_TICKS = 100;
    public static final int WALL_SEGMENTS = 20;
    public static final int TRAIL_CELLS = 12;
    public static final double MAX_WALL_LENGTH = 1.20;
    public static final double DETAIL_DISTANCE_SQUARED = 32 * 32;

    private DynamicBloodPolicy() {
    }

    /**
     * Negative or non-finite speed gives 1.0. A speed of 0.4 gives 2.2, and from 0.6 upward the
     * result stays at 2.8.
     */
    public static float stretch(double visibleSpeed) {
        double safe = Double.isFinite(visibleSpeed) ? Math.max(0.0, visibleSpeed) : 0.0;
        return (float) (1.0 + Math.min(1.80, safe * 3.0));
    }

    /**
     * Quadratic fade over 16 ticks; at 8 ticks the opacity is 0.25.
     */
    public static float waterOpacity(float ticks) {
        float t = Math.max(0.0f, Math.min(1.0f, ticks / WATER_DISSOLVE_TICKS));
        return (1.0f - t) * (1.0f - t);
    }

    /**
     * Ease-out over 100 ticks; 50 ticks gives 0.75, and non-finite input gives 0.
     */
    public static float flowProgress(float ticks) {
        float t = Float.isFinite(ticks) ? Math.max(0.0f, Math.min(1.0f, ticks / WALL_FLOW_TICKS)) : 0.0f;
        return 1.0f - (1.0f - t) * (1.0f - t);
    }

    public static int wallStreams(int deposits) {
        return deposits >= 6 ? 3 : deposits >= 2 ? 2 : 1;
    }

    public static double wallLength(int seed, int deposits, int stream) {
        // The variation ranges from 0.75 to 1.0. With 4 deposits and a variation of 1.0, the
        // length is 0.38 + 2 × 0.16 = 0.70.
        double variation = 0.75 + (Math.floorMod(seed * 31 + stream * 131, 101) / 400.0);
        return Math.min(MAX_WALL_LENGTH,
                (0.38 + Math.sqrt(Math.max(1, Math.min(41, deposits))) * 0.16) * variation);
    }

    public static double wallWidth(int seed, int stream, double fraction) {
        double base = 0.022 + Math.floorMod(seed + stream * 53, 17) * 0.001;
        double t = Math.max(0.0, Math.min(1.0, fraction));
        return base * (1.0 - 0.55 * t);
    }

    public static int wallCellOffset(int seed, int stream, int row) {
        // The bend starts at row 4 to 8, and the six rows from there shift one cell left or right.
        int bend = 4 + Math.floorMod(seed + stream * 71, 5);
        if (row >= bend && row < bend + 6) {
            return Math.floorMod(seed + stream * 31, 2) == 0 ? -1 : 1;
        }
        return 0;
    }

    public static float trailOpacity(int segment) {
        // Fades linearly from 0.62 and reaches 0 at segment 6; later segments clamp to 0.
        return Math.max(0.0f, 0.62f * (1.0f - segment / (float) TRAIL_POINTS));
    }

    public static final class Admission {
        private long tick = Long.MIN_VALUE;
        private int used;

        public boolean allow(long now, int limit) {
            // The count resets whenever the tick changes, and a negative limit admits nothing.
            if (tick != now) {
                tick = now;
                used = 0;
            }
            if (used >= Math.max(0, limit)) {
                return false;
            }
            used++;
            return true;
        }
    }
}
