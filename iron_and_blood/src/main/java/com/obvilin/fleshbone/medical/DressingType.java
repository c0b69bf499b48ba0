/*
 * Defines dressing kinds, each with a duration in ticks, a suppression fraction and a saturation
 * rate per tick at maximum bleeding. NONE sets all three to zero.
 */
package com.obvilin.fleshbone.medical;

public enum DressingType {
    NONE(0, 0, 0),
    /**
     * 20 * 60 * 5 = 6000 ticks, which is five minutes at 20 ticks per second. TREATED's 20 * 60 *
     * 15 gives 18000 ticks.
     */
    LINEN_BANDAGE(20 * 60 * 5, 0.58, 0.06),
    TOURNIQUET(-1, 0.97, 0.001),
    TREATED(20 * 60 * 15, 0.72, 0.008);

    private final int durationTicks;
    private final double suppression;
    private final double saturationPerTickAtMaximumBleeding;

    DressingType(int durationTicks, double suppression, double saturationPerTickAtMaximumBleeding) {
        this.durationTicks = durationTicks;
        this.suppression = suppression;
        this.saturationPerTickAtMaximumBleeding = saturationPerTickAtMaximumBleeding;
    }

    public int durationTicks() { return durationTicks; }
    public double suppression() { return suppression; }
    public double saturationPerTickAtMaximumBleeding() { return saturationPerTickAtMaximumBleeding; }
}
