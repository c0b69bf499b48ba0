/*
 * Holds a client-side copy of the local player's anatomy state: per-part arrays indexed by
 * BodyPart ordinal, plus systemic blood loss, shock and downed status. update overwrites the state
 * from each sync packet, and the query methods compute totals, severity levels and movement
 * restrictions from whatever was last stored. reset returns everything to the unsynced state. All
 * fields are static and shared by every caller.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.network.BodyStateSyncPacket;

import java.util.Arrays;

public final class ClientBodyState {
    private static final double[] INJURIES = new double[BodyPart.values().length];
    private static final double[] BLEEDING = new double[BodyPart.values().length];
    private static final double[] MAX_HEALTH = new double[BodyPart.values().length];
    private static final double[] DAMAGE = new double[BodyPart.values().length];
    private static final boolean[] DISABLED = new boolean[BodyPart.values().length];
    /**
     * A per-part counter that is incremented whenever that part's injury or bleeding moves by more
     * than 0.0001 between syncs. Readers can compare counters to detect a change without keeping
     * the old values.
     */
    private static final int[] CHANGE_SEQUENCES = new int[BodyPart.values().length];

    /**
     * This stays false until the first packet arrives, and reset sets it back to false.
     */
    private static boolean hasSync;
    private static boolean anatomyEnabled;
    private static double systemicBloodLossHp;
    private static double systemicShockHp;
    private static boolean downed;

    private ClientBodyState() {
    }

    public static void update(BodyStateSyncPacket packet) {
        anatomyEnabled = packet.anatomyEnabled();
        // When anatomy is off, every value is zeroed but hasSync is still set. As a result
        // hasSync() reports true while anatomyEnabled() reports false.
        if (!anatomyEnabled) {
            clearValues();
            hasSync = true;
            return;
        }

        for (int index = 0; index < INJURIES.length; index++) {
            double oldInjury = INJURIES[index];
            double oldBleeding = BLEEDING[index];
            // Indexing assumes each packet array is at least as long as the BodyPart enum. Injury
            // and bleeding are clamped to the range 0 to 100.
            INJURIES[index] = clamp(packet.injuries()[index]);
            BLEEDING[index] = clamp(packet.bleeding()[index]);
            MAX_HEALTH[index] = Math.max(0.0, packet.maxHealth()[index]);
            DAMAGE[index] = Math.max(0.0, packet.damage()[index]);
            DISABLED[index] = packet.disabled()[index];
            // The hasSync check stops the first sync from counting as a change, because the
            // previous values are zeros left by a reset rather than real state.
            if (hasSync && (Math.abs(oldInjury - INJURIES[index]) > 0.0001
                    || Math.abs(oldBleeding - BLEEDING[index]) > 0.0001)) {
                CHANGE_SEQUENCES[index]++;
            }
        }
        systemicBloodLossHp = Math.max(0.0, packet.systemicBloodLossHp());
        systemicShockHp = Math.max(0.0, packet.systemicShockHp());
        downed = packet.downed();
        hasSync = true;
    }

    public static double injury(BodyPart part) {
        return INJURIES[part.ordinal()];
    }

    public static double bleeding(BodyPart part) {
        return BLEEDING[part.ordinal()];
    }

    public static int changeSequence(BodyPart part) {
        return CHANGE_SEQUENCES[part.ordinal()];
    }

    public static boolean hasSync() {
        return hasSync;
    }

    public static boolean anatomyEnabled() {
        return hasSync && anatomyEnabled;
    }

    public static double bodyMaxHealth() {
        return Arrays.stream(MAX_HEALTH).sum();
    }

    public static double bodyHealth() {
        // Health is the sum of part maximums minus part damage and the two systemic losses,
        // floored at 0. For example, 100 − 30 − 10 − 5 = 55.
        return Math.max(0.0, bodyMaxHealth() - Arrays.stream(DAMAGE).sum()
                - systemicBloodLossHp - systemicShockHp);
    }

    public static boolean pristine() {
        return Arrays.stream(INJURIES).allMatch(value -> value <= 0.01)
                && Arrays.stream(BLEEDING).allMatch(value -> value <= 0.01)
                && systemicBloodLossHp <= 0.01
                && systemicShockHp <= 0.01
                && !downed;
    }

    public static double totalBleeding() {
        return Arrays.stream(BLEEDING).sum();
    }

    public static double maximumInjury() {
        return Arrays.stream(INJURIES).max().orElse(0.0);
    }

    public static int bleedingLevel() {
        double effective = totalBleeding();
        // A total of about 3 or less counts as no bleeding; the tiny epsilon absorbs rounding.
        // Otherwise the total is bucketed by tens: 7 gives a pressure of 1 and level 1, 42 gives 5
        // and level 2, and 100 or more gives 10 and level 3.
        if (effective <= 3.000001) {
            return 0;
        }
        int pressure = Math.max(0, Math.min(10, (int) Math.ceil(effective / 10.0)));
        return pressure >= 10 ? 3 : pressure >= 5 ? 2 : 1;
    }

    public static int woundedLevel() {
        double head = injury(BodyPart.HEAD);
        double torso = injury(BodyPart.TORSO);
        double other = Arrays.stream(new BodyPart[]{
                BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG
        }).mapToDouble(ClientBodyState::injury).max().orElse(0.0);
        // totalLoad is the injury percentage averaged over parts, weighted by each part's maximum
        // health. When the total maximum is near zero, totalLoad stays 0, which avoids a division
        // by zero.
        double totalMaximum = bodyMaxHealth();
        double totalLoad = 0.0;
        if (totalMaximum > 1.0e-6) {
            for (BodyPart part : BodyPart.values()) {
                totalLoad += injury(part) * MAX_HEALTH[part.ordinal()] / totalMaximum;
            }
        }
        double vital = Math.max(head, torso);
        // Thresholds are checked from most to least severe. For example, a head injury of 60 with
        // everything else low fails the level-3 test and returns 2.
        if (vital >= 80.0 || totalLoad >= 85.0) {
            return 3;
        }
        if (vital >= 55.0 || other >= 80.0 || totalLoad >= 60.0) {
            return 2;
        }
        return vital >= 28.0 || other >= 55.0 || totalLoad >= 35.0 ? 1 : 0;
    }

    public static double systemicBloodLossHp() {
        return systemicBloodLossHp;
    }

    public static double systemicShockHp() {
        return systemicShockHp;
    }

    public static boolean downed() {
        return downed;
    }

    /**
     * Returns true only while anatomy is active and at least one leg is flagged as disabled.
     */
    public static boolean legDisabled() {
        return anatomyEnabled() && (DISABLED[BodyPart.LEFT_LEG.ordinal()]
                || DISABLED[BodyPart.RIGHT_LEG.ordinal()]);
    }

    /**
     * Uses the same leg-disabled condition as legDisabled; ClientMobilityEvents reads it to block
     * jump input.
     */
    public static boolean jumpDisabled() {
        return anatomyEnabled() && (
                DISABLED[BodyPart.LEFT_LEG.ordinal()] || DISABLED[BodyPart.RIGHT_LEG.ordinal()]);
    }

    /**
     * clearValues also zeroes the change counters, so counters start over after a reset.
     */
    public static void reset() {
        clearValues();
        hasSync = false;
        anatomyEnabled = false;
    }

    private static void clearValues() {
        Arrays.fill(INJURIES, 0.0);
        Arrays.fill(BLEEDING, 0.0);
        Arrays.fill(MAX_HEALTH, 0.0);
        Arrays.fill(DAMAGE, 0.0);
        Arrays.fill(DISABLED, false);
        Arrays.fill(CHANGE_SEQUENCES, 0);
        systemicBloodLossHp = 0.0;
        systemicShockHp = 0.0;
        downed = false;
    }

    private static double clamp(double value) {
        return Math.max(0.0, Math.min(100.0, value));
    }
}
