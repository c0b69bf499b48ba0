package com.obvilin.combat;

import java.util.List;
import java.util.TreeSet;

/**
 * Absorption, peak and metabolism of toxin dose packets. A packet is partly active as soon as it
 * is administered (the initial absorbed fraction), rises linearly to its full dose at its peak,
 * and is then metabolized linearly down to nothing at its expiry. The active dose is the sum over
 * all packets, so it is linear between any two packet times.
 */
public final class ToxinKineticsModel {
    private ToxinKineticsModel() {
    }

    /**
     * The share of a full potency dose delivered by an effect of this length. An effect lasting
     * the reference duration divided by its potency counts as one full dose. For example, with
     * the 45 s reference a Poison I of 45 s and a Poison II of 22.5 s both give 1.0, and a 7 s
     * Poison I gives 0.16, which the default minimum raises to 0.25. The result is clamped to
     * the two factor bounds.
     */
    public static double durationDoseFactor(int durationTicks, int potency, double referenceSeconds,
                                            double minFactor, double maxFactor) {
        double low = Math.min(minFactor, maxFactor);
        double high = Math.max(minFactor, maxFactor);
        if (durationTicks <= 0 || !Double.isFinite(referenceSeconds) || referenceSeconds <= 0.0D) {
            return low;
        }
        double referenceTicks = referenceSeconds * 20.0D / Math.max(1, Math.min(ToxinDoseModel.MAX_TIER, potency));
        return Math.max(low, Math.min(high, durationTicks / referenceTicks));
    }

    /**
     * The first game time at which the tier of the active dose is no longer {@code tier}: either
     * the dose falls below the tier's start or it reaches the next tier's start. Tier VI has no
     * upper bound. Once every packet has expired, the last expiry is returned.
     */
    public static long nextTierTransition(List<Packet> packets, int tier, long now, double initialAbsorbedFraction) {
        double lower = tier <= 0 ? Double.NEGATIVE_INFINITY : tier - ToxinDoseModel.TIER_EPSILON;
        double upper = tier >= ToxinDoseModel.MAX_TIER ? Double.POSITIVE_INFINITY : tier + 1 - ToxinDoseModel.TIER_EPSILON;
        long start = now;
        double startDose = totalEffectiveDose(packets, now, initialAbsorbedFraction);
        if (startDose < lower || startDose >= upper) {
            return now;
        }
        // Between consecutive packet times the dose is linear, so each segment can cross a bound
        // at most once.
        TreeSet<Long> times = new TreeSet<>();
        for (Packet packet : packets) {
            addIfLater(times, packet.administeredAt(), now);
            addIfLater(times, packet.peakAt(), now);
            addIfLater(times, packet.expiresAt(), now);
        }
        for (long end : times) {
            double endDose = totalEffectiveDose(packets, end, initialAbsorbedFraction);
            if (endDose < lower || endDose >= upper) {
                boolean falling = endDose < lower;
                double bound = falling ? lower : upper;
                double crossing = start + (startDose - bound) / (startDose - endDose) * (end - start);
                // A falling dose still holds the tier exactly at the bound, so it changes one tick
                // later; a rising dose changes on the first tick at or past the bound.
                long tick = falling ? (long) Math.floor(crossing) + 1L : (long) Math.ceil(crossing);
                return Math.max(start + 1L, Math.min(end, tick));
            }
            start = end;
            startDose = endDose;
        }
        return start;
    }

    /**
     * Interpolates between the configured rates of the current tier and the next one, so the
     * rate rises smoothly with the dose instead of jumping at each tier. Tier 0 deals nothing and
     * Tier VI holds its own rate at any load. For example, dose 2.5 with the default rates gives
     * 0.25 per second.
     */
    public static double damageRate(double effectiveDose, double[] perTierDamagePerSecond) {
        int tier = ToxinDoseModel.tierForDose(effectiveDose);
        if (tier <= 0 || perTierDamagePerSecond == null || perTierDamagePerSecond.length == 0) {
            return 0.0D;
        }
        double current = tierRate(perTierDamagePerSecond, tier);
        if (tier >= ToxinDoseModel.MAX_TIER) {
            return current;
        }
        double next = tierRate(perTierDamagePerSecond, tier + 1);
        double progress = Math.max(0.0D, Math.min(1.0D, effectiveDose - tier));
        return current + (next - current) * progress;
    }

    public static double totalEffectiveDose(List<Packet> packets, long now, double initialAbsorbedFraction) {
        double total = 0.0D;
        for (Packet packet : packets) {
            total += effectiveDose(packet, now, initialAbsorbedFraction);
        }
        return total;
    }

    /**
     * Each repeated contact with the same continuous source counts less, by the same square-root
     * rule as duration stacking: the first counts 1.0, the second 0.71, the tenth 0.32.
     */
    public static double repeatedExposureMultiplier(int previousExposures) {
        return 1.0D / Math.sqrt(1.0D + Math.max(0, previousExposures));
    }

    private static double effectiveDose(Packet packet, long now, double initialAbsorbedFraction) {
        if (!(packet.dose() > 0.0D) || now < packet.administeredAt() || now >= packet.expiresAt()) {
            return 0.0D;
        }
        if (now < packet.peakAt()) {
            double absorbed = Math.max(0.0D, Math.min(1.0D, initialAbsorbedFraction));
            double progress = (double) (now - packet.administeredAt()) / (packet.peakAt() - packet.administeredAt());
            return packet.dose() * (absorbed + (1.0D - absorbed) * progress);
        }
        // now lies in [peakAt, expiresAt), so the divisor is positive.
        return packet.dose() * (packet.expiresAt() - now) / (packet.expiresAt() - packet.peakAt());
    }

    /**
     * Tiers past the end of the array read its last entry. Negative or non-finite rates count as
     * zero.
     */
    private static double tierRate(double[] rates, int tier) {
        double rate = rates[Math.min(tier, rates.length) - 1];
        return Double.isFinite(rate) ? Math.max(0.0D, rate) : 0.0D;
    }

    private static void addIfLater(TreeSet<Long> times, long time, long now) {
        if (time > now) {
            times.add(time);
        }
    }

    /**
     * One administered dose with its absorption peak and expiry, all in game time.
     */
    public record Packet(double dose, long administeredAt, long peakAt, long expiresAt) {
    }
}
