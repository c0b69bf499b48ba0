package com.obvilin.client;

import java.lang.reflect.Field;

import net.minecraftforge.common.ForgeConfigSpec;

/** Optional client compatibility for Stealth and Detection's selectable decal height. */
public final class StealthFootprintDepthCompat {
    private static Field surfaceOffset;
    private static boolean resolved;

    private StealthFootprintDepthCompat() {}

    /**
     * Looks up Stealth and Detection's configured surface offset once by reflection and maps the
     * footprint height through {@link SurfaceDecalDepthPolicy}; falls back to the original height.
     */
    public static float footprintY(float originalY) {
        try {
            if (!resolved) {
                // Set before the lookup, so a missing class is looked up only once. surfaceOffset
                // then stays null and every later call returns originalY.
                resolved = true;
                surfaceOffset = Class
                        .forName("com.yourname.stealthanddetection.config.FootprintConfig")
                        .getField("SURFACE_OFFSET");
            }
            // Anything other than a DoubleValue in the field leaves the height unchanged.
            if (surfaceOffset == null
                    || !(surfaceOffset.get(null) instanceof ForgeConfigSpec.DoubleValue offset)) {
                return originalY;
            }
            return SurfaceDecalDepthPolicy.footprintY(originalY, offset.get());
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            // The optional mod may be absent or renamed; the unchanged height is the fallback.
            return originalY;
        }
    }
}
