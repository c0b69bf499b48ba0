/*
 * Decides whether two pool surface heights are close enough to count as one continuous surface.
 */
package com.obvilin.blood;

public final class BloodPoolSurfaceProjectionPolicy {
    public static final double MAX_CONTIGUOUS_STEP = 0.0625D;
    private static final double EPSILON = 0.0001D;

    private BloodPoolSurfaceProjectionPolicy() {}

    /**
     * Heights up to 0.0625 plus 0.0001 apart connect, so 0.5 and 0.5625 connect but 0.5 and 0.6 do
     * not. A NaN or infinite height never connects.
     */
    public static boolean connects(double firstHeight, double secondHeight) {
        return Double.isFinite(firstHeight) && Double.isFinite(secondHeight) &&
                Math.abs(firstHeight - secondHeight) <= MAX_CONTIGUOUS_STEP + EPSILON;
    }
}
