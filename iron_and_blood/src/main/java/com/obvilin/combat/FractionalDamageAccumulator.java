/*
 * Splits carried-over damage plus new damage into whole batches and a leftover. Example: remainder
 * 0.3, incoming 1.9 and batch 0.5 give a total of 2.2, which is four batches: 2.0 emitted and 0.2
 * carried.
 */
package com.obvilin.combat;

/** Accumulates damage and emits it in whole multiples of the batch size, carrying the remainder. */
public final class FractionalDamageAccumulator {
    private FractionalDamageAccumulator() {
    }

    public static DamageBatch add(double remainder, double incoming, double batchSize) {
        double safeRemainder = finitePositive(remainder);
        double safeIncoming = finitePositive(incoming);
        double unit = Math.max(1.0E-6D, finitePositive(batchSize));
        double total = safeRemainder + safeIncoming;
        // The 1.0E-9 nudge lets a total that falls a rounding error below a multiple still count
        // as a full batch.
        double batches = Math.floor((total + 1.0E-9D) / unit);
        double emitted = batches * unit;
        return new DamageBatch(emitted, Math.max(0.0D, total - emitted));
    }

    private static double finitePositive(double value) {
        return Double.isFinite(value) && value > 0.0D ? value : 0.0D;
    }

    public record DamageBatch(double emitted, double remainder) {
    }
}
