/*
 * A material pixel receives blood only when the top 8 bits of the packed colour equal 0xFF; the
 * unsigned shift keeps this correct for negative ints.
 */
package com.obvilin.fleshbone.visual;

public final class BloodMaterialMaskPolicy {
    private BloodMaterialMaskPolicy() {
    }

    public static boolean receivesBlood(int materialRgba) {
        return materialRgba >>> 24 == 0xFF;
    }
}
