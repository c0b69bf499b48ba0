/*
 * Converts a horizontal travel vector into a yaw angle snapped to quarter turns, or NaN when there
 * is no usable direction.
 */
package com.obvilin.blood;

public final class BloodPoolOrientationPolicy {
    private static final float QUARTER_TURN = (float) (Math.PI * 0.5);

    private BloodPoolOrientationPolicy() {}

    /** Snaps the planar travel direction to the nearest of four 90-degree directions. */
    public static float toward(double planarX, double planarZ) {
        if (!Double.isFinite(planarX) || !Double.isFinite(planarZ) ||
                planarX * planarX + planarZ * planarZ <= 1.0E-10) {
            return Float.NaN;
        }
        // With atan2(x, -z), travel toward negative Z reads as 0 and travel toward positive X as
        // pi/2. A continuous angle of 0.8 radians rounds to pi/2.
        float continuous = (float) Math.atan2(planarX, -planarZ);
        return Math.round(continuous / QUARTER_TURN) * QUARTER_TURN;
    }
}
