/*
 * Tracks injury state for each body part of one entity, plus body-wide pools of blood-loss and
 * shock health, a downed latch and the last combat time. The constructor gives every BodyPart its
 * own BodyPartState, and most operations pick a target part, often the worst by some score, then
 * delegate to it. Usable health is the parts' remaining health minus both pools. copyFrom and the
 * NBT methods carry all of this state.
 */
package com.obvilin.fleshbone.data;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.medical.TreatmentType;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

public final class BodyData implements IBodyData {
    private final EnumMap<BodyPart, BodyPartState> parts = new EnumMap<>(BodyPart.class);
    private boolean legacyImportComplete;
    private double systemicBloodLossHp;
    private double systemicShockHp;
    private boolean bodyDownedLatched;
    private long lastCombatGameTime;

    public BodyData() {
        for (BodyPart part : BodyPart.values()) parts.put(part, new BodyPartState(part));
    }

    /**
     * A null part is treated as TORSO.
     */
    @Override public BodyPartState part(BodyPart part) { return parts.get(part == null ? BodyPart.TORSO : part); }
    /**
     * Read-only view backed by the live map, so later changes to parts show through it.
     */
    @Override public Map<BodyPart, BodyPartState> parts() { return Collections.unmodifiableMap(parts); }

    @Override
    public void refresh(double entityMaxHealth) {
        for (BodyPartState state : parts.values()) state.refreshMaxHealth(entityMaxHealth);
    }

    @Override
    public void reset(double entityMaxHealth) {
        for (BodyPartState state : parts.values()) state.reset(entityMaxHealth);
        // A reset body counts as imported, and both pools, the latch and the combat time return to
        // zero.
        legacyImportComplete = true;
        systemicBloodLossHp = 0D;
        systemicShockHp = 0D;
        bodyDownedLatched = false;
        lastCombatGameTime = 0L;
    }

    @Override public double injure(BodyPart part, double damage, double bleeding) {
        return part(part).injure(damage, bleeding);
    }

    @Override public double totalBleeding() {
        return parts.values().stream().mapToDouble(BodyPartState::effectiveBleeding).sum();
    }

    @Override public double totalRemainingHealth() {
        double structural = parts.values().stream().mapToDouble(BodyPartState::remainingHealth).sum();
        // Example: parts summing to 20 with blood loss 3 and shock 2 give 15; the result never
        // goes below 0.
        return Math.max(0D, structural - systemicBloodLossHp - systemicShockHp);
    }

    @Override public boolean vitalDestroyed() {
        return part(BodyPart.HEAD).destroyed();
    }

    @Override public double systemicBloodLossHp() { return Math.max(0D, systemicBloodLossHp); }

    @Override public double systemicShockHp() { return Math.max(0D, systemicShockHp); }

    /**
     * Returns the actual change after capping at maximum: 4 plus 3 with maximum 5 stores 5 and
     * returns 1. If the pool already exceeds the maximum, the return is negative.
     */
    @Override public double addSystemicBloodLossHp(double amount, double maximum) {
        double before = systemicBloodLossHp;
        systemicBloodLossHp = Math.min(Math.max(0D, maximum), before + finitePositive(amount));
        return systemicBloodLossHp - before;
    }

    @Override public double addSystemicShockHp(double amount, double maximum) {
        double before = systemicShockHp;
        systemicShockHp = Math.min(Math.max(0D, maximum), before + finitePositive(amount));
        return systemicShockHp - before;
    }

    @Override public double restoreSystemicBloodLossHp(double amount) {
        // Never restores more than is stored, so the pool cannot go below zero; NaN or negative
        // amounts restore nothing.
        double restored = Math.min(systemicBloodLossHp, finitePositive(amount));
        systemicBloodLossHp -= restored;
        return restored;
    }

    @Override public double restoreSystemicShockHp(double amount) {
        double restored = Math.min(systemicShockHp, finitePositive(amount));
        systemicShockHp -= restored;
        return restored;
    }

    @Override public boolean bodyDownedLatched() { return bodyDownedLatched; }

    @Override public void setBodyDownedLatched(boolean value) { bodyDownedLatched = value; }

    @Override public long lastCombatGameTime() { return lastCombatGameTime; }

    @Override public void markCombat(long gameTime) {
        // Takes the larger value, so an older time never moves the mark backwards.
        lastCombatGameTime = Math.max(lastCombatGameTime, gameTime);
    }

    @Override public void recover(double amount) {
        double remaining = Math.max(0D, amount);
        // Heals the part with the highest injuryPercent first and moves to the next when that part
        // is full; the loop stops once no part is damaged or a heal makes no progress.
        while (remaining > 0.000001D) {
            BodyPartState worst = parts.values().stream()
                    .filter(state -> state.damage() > 0D)
                    .max((left, right) -> Double.compare(left.injuryPercent(), right.injuryPercent()))
                    .orElse(null);
            if (worst == null) return;
            double healed = worst.heal(remaining);
            if (healed <= 0.000001D) return;
            remaining -= healed;
        }
    }

    /**
     * Healing goes to shock first, then blood loss, then the torso, then the worst parts. Example:
     * 10 with shock 3 and blood loss 2 restores 5 from the pools and offers 5 to the torso. The
     * return value is the total actually restored.
     */
    @Override public double applyEntityHealing(double amount) {
        double remaining = finitePositive(amount);
        double restored = restoreSystemicShockHp(remaining);
        remaining -= restored;
        double blood = restoreSystemicBloodLossHp(remaining);
        restored += blood;
        remaining -= blood;
        if (remaining <= 0.000001D) return restored;

        BodyPartState torso = part(BodyPart.TORSO);
        double torsoHealing = torso.heal(remaining);
        restored += torsoHealing;
        remaining -= torsoHealing;

        while (remaining > 0.000001D) {
            // injuryPercent times 1000 ranks the parts first, and raw damage mainly breaks
            // near-ties.
            BodyPartState worst = parts.values().stream()
                    .filter(state -> state.damage() > 0D)
                    .max((left, right) -> Double.compare(
                            left.injuryPercent() * 1000D + left.damage(),
                            right.injuryPercent() * 1000D + right.damage()))
                    .orElse(null);
            if (worst == null) break;
            double healed = worst.heal(remaining);
            if (healed <= 0.000001D) break;
            restored += healed;
            remaining -= healed;
        }
        return restored;
    }

    @Override public void decayBleeding(double amount) {
        // Non-positive amounts are ignored.
        if (amount <= 0D) return;
        for (BodyPartState state : parts.values()) state.reduceBleeding(amount);
    }

    @Override
    public boolean applyManualPressure(double amount) {
        double effectiveBefore = totalBleeding();
        int levelBefore = bleedingLevel(effectiveBefore);
        if (levelBefore <= 0) return false;
        // Each target sits just inside the next lower bleeding level: 70 maps to level 2, 20 to
        // level 1 and 3 to level 0. Pressure therefore aims to drop the level by one.
        double target = switch (levelBefore) {
            case 3 -> 70D;
            case 2 -> 20D;
            default -> 3D;
        };
        double remainingReduction = Math.max(0D, effectiveBefore - target);
        // Each pass takes the part with the most effective bleeding, and there are at most as many
        // passes as there are body parts.
        for (int pass = 0; pass < BodyPart.values().length && remainingReduction > 0.000001D; pass++) {
            BodyPartState worst = parts.values().stream()
                    .filter(state -> state.effectiveBleeding() > 0.000001D)
                    .max((left, right) -> Double.compare(left.effectiveBleeding(), right.effectiveBleeding()))
                    .orElse(null);
            if (worst == null) break;
            double before = worst.effectiveBleeding();
            // Effective bleeding is scaled down by the dressing, so convert the wanted
            // reduction back into raw bleeding.
            double suppressionFactor = Math.max(0.01D, 1D - worst.dressingEffectiveness());
            worst.reduceBleeding(Math.min(
                    worst.bleeding(), remainingReduction / suppressionFactor));
            double changed = Math.max(0D, before - worst.effectiveBleeding());
            // Stops when a pass changes nothing, so a part that cannot be reduced does not use up
            // the remaining passes.
            if (changed <= 0.000001D) break;
            remainingReduction -= changed;
        }
        // True only when the bleeding level actually fell, not merely when bleeding shrank.
        return bleedingLevel(totalBleeding()) < levelBefore;
    }

    /**
     * Levels: up to 3 is 0; otherwise ceil(effective/10) is capped at 10, where 10 gives 3, 5 to 9
     * give 2 and below 5 gives 1. Example: 45 rounds up to 5, giving level 2.
     */
    private static int bleedingLevel(double effective) {
        if (effective <= 3.000001D) return 0;
        int pressure = Math.max(0, Math.min(10, (int) Math.ceil(effective / 10D)));
        return pressure >= 10 ? 3 : pressure >= 5 ? 2 : 1;
    }

    @Override public boolean canTreat(BodyPart part, TreatmentType treatment) { return part(part).canTreat(treatment); }

    @Override
    public Optional<BodyPart> applyTreatment(BodyPart part, TreatmentType treatment) {
        BodyPartState state = part(part);
        // Both the eligibility check and the state change itself can reject the treatment, and
        // either leaves the result empty.
        if (!state.canTreat(treatment)) return Optional.empty();
        if (!state.applyTreatment(treatment)) return Optional.empty();
        // Healer kits also restore part of the limb's health.
        if (treatment == TreatmentType.HEALER_KIT) {
            // Example: a non-vital part with max health 10 heals 2; the 0.1 floor applies to very
            // small parts.
            double ratio = state.part().isVital() ? 0.30D : 0.20D;
            state.heal(Math.max(0.1D, state.maxHealth() * ratio));
        }
        return Optional.of(state.part());
    }

    @Override public Optional<BodyPart> removeWorstDressing() {
        // Removes the dressing from the dressed part with the most effective bleeding; empty when
        // no part has a dressing.
        return parts.values().stream()
                .filter(state -> state.dressing() != DressingType.NONE)
                .max((left, right) -> Double.compare(left.effectiveBleeding(), right.effectiveBleeding()))
                .map(state -> {
                    state.removeDressing();
                    return state.part();
                });
    }

    @Override public boolean stabilizeFormalTreatment(BodyPart part) {
        return part(part).stabilizeFormalTreatment();
    }

    @Override public Optional<BodyPart> applyFormalTreatmentPulse(BodyPart part, double healing) {
        BodyPartState state = part(part);
        // An undamaged requested part falls back to the damaged part ranked mostly by effective
        // bleeding, then injuryPercent, then damage; with no damaged part the pulse does nothing.
        if (state.damage() <= 0D) {
            state = parts.values().stream().filter(candidate -> candidate.damage() > 0D)
                    .max((left, right) -> Double.compare(
                            left.effectiveBleeding() * 10000D + left.injuryPercent() * 100D + left.damage(),
                            right.effectiveBleeding() * 10000D + right.injuryPercent() * 100D + right.damage()))
                    .orElse(null);
        }
        if (state == null) return Optional.empty();
        // Stabilizes first unless the part already carries a TREATED dressing with ticks
        // remaining.
        if (state.dressing() != DressingType.TREATED || state.dressingTicks() == 0) {
            state.stabilizeFormalTreatment();
        }
        // Empty when the heal restored nothing.
        return state.heal(healing) > 0D ? Optional.of(state.part()) : Optional.empty();
    }

    @Override public void tickDressings() {
        parts.values().forEach(BodyPartState::tickDressing);
    }

    @Override public boolean legacyImportComplete() { return legacyImportComplete; }

    @Override public void markLegacyImportComplete() { legacyImportComplete = true; }

    @Override public void copyFrom(IBodyData source) {
        // Every part is copied from the matching part of the source, and all body-wide fields are
        // copied too.
        for (BodyPart part : BodyPart.values()) part(part).copyFrom(source.part(part));
        legacyImportComplete = source.legacyImportComplete();
        systemicBloodLossHp = source.systemicBloodLossHp();
        systemicShockHp = source.systemicShockHp();
        bodyDownedLatched = source.bodyDownedLatched();
        lastCombatGameTime = source.lastCombatGameTime();
    }

    @Override public CompoundTag serializeNBT() {
        CompoundTag root = new CompoundTag();
        root.m_128405_("DataVersion", 2);
        root.m_128379_("LegacyImportComplete", legacyImportComplete);
        root.m_128347_("SystemicBloodLossHp", systemicBloodLossHp);
        root.m_128347_("SystemicShockHp", systemicShockHp);
        root.m_128379_("BodyDownedLatched", bodyDownedLatched);
        root.m_128356_("LastCombatGameTime", lastCombatGameTime);
        ListTag list = new ListTag();
        for (BodyPartState state : parts.values()) list.add(state.serializeNBT());
        root.m_128365_("Parts", list);
        return root;
    }

    @Override public void deserializeNBT(CompoundTag root) {
        legacyImportComplete = root.m_128471_("LegacyImportComplete");
        // Negative pool values and times read from the tag are clamped to zero.
        systemicBloodLossHp = Math.max(0D, root.m_128459_("SystemicBloodLossHp"));
        systemicShockHp = Math.max(0D, root.m_128459_("SystemicShockHp"));
        bodyDownedLatched = root.m_128471_("BodyDownedLatched");
        lastCombatGameTime = Math.max(0L, root.m_128454_("LastCombatGameTime"));
        // Requests only compound entries (type 10), which makes the cast below valid. Unknown part
        // names are skipped, and parts missing from the list keep their current state.
        ListTag list = root.m_128437_("Parts", 10);
        for (Tag entry : list) {
            CompoundTag tag = (CompoundTag) entry;
            BodyPart part = BodyPart.fromName(tag.m_128461_("Part"), null);
            if (part != null) part(part).deserializeNBT(tag);
        }
    }

    /**
     * NaN, infinities and negatives all become 0.
     */
    private static double finitePositive(double value) {
        return Double.isFinite(value) ? Math.max(0D, value) : 0D;
    }
}
