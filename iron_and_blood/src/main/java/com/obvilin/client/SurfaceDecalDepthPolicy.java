package com.obvilin.client;

/** Height offsets for surface decals. */
public final class SurfaceDecalDepthPolicy {
    /** Height offset for Blood surface decals. */
    public static final double BLOOD_OFFSET = 0.0015D;

    private static final double FOOTPRINT_OFFSET = 0.0005D;

    private SurfaceDecalDepthPolicy() {}

    /**
     * Replaces the selected surface offset contained in {@code originalY} with that offset capped at
     * {@code FOOTPRINT_OFFSET}, keeping footprints beneath Blood's decals. Non-finite or negative
     * offsets leave the height unchanged.
     */
    public static float footprintY(float originalY, double selectedOffset) {
        if (!Double.isFinite(selectedOffset) || selectedOffset < 0.0D) return originalY;
        // Example: originalY 64.002 with offset 0.002 gives 64.0005. Offsets below 0.0005 are kept
        // as they are, so footprints stay under BLOOD_OFFSET.
        return (float) (originalY - selectedOffset + Math.min(selectedOffset, FOOTPRINT_OFFSET));
    }
}
