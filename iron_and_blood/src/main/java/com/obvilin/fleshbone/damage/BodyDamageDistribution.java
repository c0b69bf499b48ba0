/*
 * Splits a damage amount across a target's body parts in tenths of HP, writing every piece into
 * IBodyData as it goes. When Epic Fight contact data names more than one part, the damage is
 * shared by contact count and anatomy. Otherwise a tier chosen from the damage source sets the
 * primary part's share, and random weighted tenths spread the rest. Damage that a part cannot
 * absorb spills to a neighbouring part and, after a bounded number of hops, into systemic blood
 * loss. A MutableAllocation records each piece and is frozen into an Allocation at the end.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;

import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.function.ToDoubleFunction;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

/** Splits incoming damage between the hit body part, nearby parts and systemic blood loss. */
public final class BodyDamageDistribution {
    /**
     * One tenth of an HP, the smallest amount that is applied; overflows below it are dropped.
     */
    private static final double UNIT = 0.1D;

    private BodyDamageDistribution() {
    }

    /**
     * Allocates damage without a vulnerability floor or per-part full damage values.
     *
     * @param requestedHp damage to distribute, in HP.
     */
    public static Allocation allocate(
            LivingEntity target,
            IBodyData data,
            BodyPart primary,
            double requestedHp,
            DamageSource source) {
        // NaN full damage values become zero in finitePositive, so a multi-contact split falls
        // back to plain weight shares, and a zero floor never lifts the primary share.
        return allocate(target, data, primary, requestedHp, source, 0.0D, part -> Double.NaN);
    }

    /** Allocates damage, keeping at least the vulnerability floor on the primary part. */
    public static Allocation allocate(
            LivingEntity target,
            IBodyData data,
            BodyPart primary,
            double requestedHp,
            DamageSource source,
            double vulnerabilityFloorHp,
            ToDoubleFunction<BodyPart> localizedFullDamage) {
        // Allocation.none accepts a null primary; the record then reports TORSO.
        if (target == null || data == null || primary == null) {
            return Allocation.none(primary);
        }

        // Rounds to tenths before anything is split, so 0.25 becomes 0.3.
        double requested = quantize(requestedHp);
        LivingEntity attacker = source != null && source.m_7639_() instanceof LivingEntity living ? living : null;
        Entity direct = source == null ? null : source.m_7640_();
        // Epic Fight contact is looked up only when there is a living attacker and the direct
        // entity is absent or is the attacker itself, which excludes thrown or shot damage.
        ExactHitLocation.EpicFightContact epicContact = attacker != null
                && (direct == null || direct == attacker)
                ? ExactHitLocation.epicFightContact(attacker, target).orElse(null)
                : null;

        // This runs before the zero check; with a zero request every contact share rounds to zero
        // units, so an empty allocation is still returned.
        if (epicContact != null && epicContact.contactCounts().size() > 1) {
            return allocateEpicFightContacts(target, data, primary, requested, vulnerabilityFloorHp,
                    epicContact.contactCounts(), localizedFullDamage);
        }

        if (requested <= 0.0D) {
            return Allocation.none(primary);
        }

        int tier = distributionTier(attacker, direct, epicContact != null);
        double primaryRatio = switch (tier) {
            case 0 -> 1.0D;
            case 1 -> 0.85D;
            case 2 -> 0.70D;
            case 3 -> 0.60D;
            default -> 0.50D;
        };
        // The floor cannot exceed the request. Example: requested 10 at tier 2 gives 7.0 to the
        // primary; a floor of 8 lifts it to 8.0, leaving a remainder of 2.0 for the weighted
        // spread.
        double floor = Math.min(requested, quantize(vulnerabilityFloorHp));
        double primaryRequested = Math.min(requested,
                Math.max(quantize(requested * primaryRatio), floor));
        MutableAllocation allocation = new MutableAllocation(primary);
        // The primary hit starts at stage 0 with a fresh visited set, and 30% of its overflow is
        // offered onward.
        applyLocalized(target, data, primary, primaryRequested, 0.30D, 0,
                EnumSet.noneOf(BodyPart.class), allocation);

        double remainder = quantize(requested - primaryRequested);
        if (remainder > 0.0D) {
            // Snapshots the body total so applyWeighted can measure only what the weighted pass
            // lands.
            allocation.beginWeightedSection();
            applyWeighted(target, data, remainder, secondaryImpactWeights(primary), allocation);
        }

        return allocation.freeze();
    }

    private static Allocation allocateEpicFightContacts(
            LivingEntity target,
            IBodyData data,
            BodyPart primary,
            double requested,
            double vulnerabilityFloorHp,
            Map<BodyPart, Integer> contactCounts,
            ToDoubleFunction<BodyPart> localizedFullDamage) {
        EnumMap<BodyPart, Double> weights = new EnumMap<>(BodyPart.class);
        double totalWeight = 0.0D;
        for (BodyPart part : BodyPart.values()) {
            int contacts = Math.max(0, contactCounts.getOrDefault(part, 0));
            if (contacts == 0) {
                continue;
            }

            // Example: two head contacts and one torso contact give weights 2.5 and 1.15, with a
            // total of 3.65.
            double anatomical = part == BodyPart.HEAD ? 1.25D
                    : part == BodyPart.TORSO ? 1.15D : 1.0D;
            double weight = contacts * anatomical;
            weights.put(part, weight);
            totalWeight += weight;
        }

        if (totalWeight <= 1.0E-9D) {
            // With no positive contact counts, the plain path runs with a null source, which skips
            // the contact lookup, uses tier 4 (half to the primary) and drops the floor.
            return allocate(target, data, primary, requested, null);
        }

        EnumMap<BodyPart, Double> exact = new EnumMap<>(BodyPart.class);
        double primaryFull = finitePositive(localizedFullDamage.applyAsDouble(primary));
        // Scale maps each part's localized full damage onto the request relative to the primary.
        // With a primary full of 10 and a request of 5, scale is 0.5, so a part with full 8 and
        // half the weight gets 8 × 0.5 × 0.5 = 2.
        double scale = requested > 0.0D && primaryFull > 1.0E-9D
                ? requested / primaryFull
                : 0.0D;
        double exactTotal = 0.0D;
        for (BodyPart part : BodyPart.values()) {
            double weight = weights.getOrDefault(part, 0.0D);
            if (weight <= 0.0D) {
                continue;
            }

            double localFull = finitePositive(localizedFullDamage.applyAsDouble(part));
            // Without a positive localized value for both parts, the part gets its plain weight
            // share of the request; exactTotal can therefore differ from the request when
            // localized values differ.
            double partRequested = localFull > 0.0D && primaryFull > 1.0E-9D
                    ? localFull * weight / totalWeight * scale
                    : requested * weight / totalWeight;
            exact.put(part, partRequested);
            exactTotal += partRequested;
        }

        double floor = Math.min(requested, quantize(vulnerabilityFloorHp));
        double primaryExact = exact.getOrDefault(primary, 0.0D);
        // The primary is raised to the floor by shrinking the other parts proportionally. Example:
        // primary 1, others 3, floor 2 gives shifted 1 and retained 2/3, so the others scale to 2
        // and the total is 4.
        if (floor > primaryExact + 1.0E-9D) {
            double secondary = Math.max(0.0D, exactTotal - primaryExact);
            double shifted = Math.min(floor - primaryExact, secondary);
            if (shifted > 0.0D && secondary > 1.0E-9D) {
                double retained = (secondary - shifted) / secondary;
                for (BodyPart part : BodyPart.values()) {
                    if (part != primary) {
                        exact.computeIfPresent(part, (ignored, value) -> value * retained);
                    }
                }
            }
            exact.put(primary, floor);
            exactTotal = floor + Math.max(0.0D, secondary - shifted);
        }

        // Largest-remainder rounding: each part takes the floor of its tenths, then the spare
        // units go one at a time to the largest fractions. Ties go to the earliest part in enum
        // order because the comparison is strict.
        int totalUnits = hpUnits(exactTotal);
        EnumMap<BodyPart, Integer> units = new EnumMap<>(BodyPart.class);
        EnumMap<BodyPart, Double> remainders = new EnumMap<>(BodyPart.class);
        int assigned = 0;
        for (BodyPart part : BodyPart.values()) {
            double exactUnits = exact.getOrDefault(part, 0.0D) * 10.0D;
            int floorUnits = (int) Math.floor(exactUnits);
            units.put(part, floorUnits);
            remainders.put(part, exactUnits - floorUnits);
            assigned += floorUnits;
        }

        while (assigned < totalUnits) {
            // If every candidate's fraction has already been spent (set to -1), no part beats best
            // and the unit goes to the primary.
            BodyPart next = primary;
            double best = -1.0D;
            for (BodyPart part : BodyPart.values()) {
                double remainder = remainders.getOrDefault(part, -1.0D);
                if (exact.getOrDefault(part, 0.0D) > 0.0D && remainder > best) {
                    best = remainder;
                    next = part;
                }
            }
            units.merge(next, 1, Integer::sum);
            remainders.put(next, -1.0D);
            assigned++;
        }

        MutableAllocation allocation = new MutableAllocation(primary);
        for (BodyPart part : BodyPart.values()) {
            int requestedUnits = units.getOrDefault(part, 0);
            if (requestedUnits > 0) {
                // Each part's share is applied as its own localized hit, so overflow can still
                // spread from it.
                applyLocalized(target, data, part, requestedUnits / 10.0D, 0.30D, 0,
                        EnumSet.noneOf(BodyPart.class), allocation);
            }
        }
        return allocation.freeze();
    }

    /**
     * Tier order: a projectile that is not the attacker gives 0 (everything on the primary); an
     * Epic Fight contact gives 1; a player attacker gives 2; an attacker whose
     * m_21205_().m_41619_() is false gives 3; anything else gives 4.
     */
    private static int distributionTier(LivingEntity attacker, Entity direct, boolean epicFightContact) {
        if (direct instanceof Projectile && direct != attacker) {
            return 0;
        }
        if (epicFightContact) {
            return 1;
        }
        if (attacker instanceof Player) {
            return 2;
        }
        if (attacker != null && !attacker.m_21205_().m_41619_()) {
            return 3;
        }
        return 4;
    }

    private static void applyLocalized(
            LivingEntity target,
            IBodyData data,
            BodyPart part,
            double requested,
            double overflowTransferRatio,
            int completedStages,
            EnumSet<BodyPart> visited,
            MutableAllocation allocation) {
        if (requested <= 0.0D || part == null) {
            return;
        }

        // injure returns the amount the part actually took; the shortfall becomes overflow.
        double applied = data.injure(part, requested, 0.0D);
        allocation.add(part, applied);
        double overflow = quantize(requested - applied);
        // The head never passes overflow on.
        if (overflow < UNIT - 1.0E-6D || part == BodyPart.HEAD) {
            return;
        }

        // The part receives its overflow scaled by the clamped ratio (2.0 at 0.30 offers 0.6);
        // only what consumeSystemicOverflow returns travels onward.
        double transmitted = data.part(part).consumeSystemicOverflow(
                overflow * clamp(overflowTransferRatio, 0.0D, 1.0D));
        if (transmitted < UNIT - 1.0E-6D) {
            return;
        }

        // Marking the part visited keeps selectOverflowTarget from sending damage back to it.
        visited.add(part);
        BodyPart next = selectOverflowTarget(target, part, visited);
        if (next == null) {
            // With no reachable neighbour, the transmitted amount goes to systemic blood loss, and
            // the body's summed remaining part health is passed along with it.
            allocation.addSystemic(data.addSystemicBloodLossHp(transmitted, structuralRemaining(data)));
            return;
        }

        double nextApplied = data.injure(next, transmitted, 0.0D);
        allocation.add(next, nextApplied);
        double remaining = quantize(transmitted - nextApplied);
        if (remaining < UNIT - 1.0E-6D) {
            return;
        }
        // From stage 0 the leftover re-enters applyLocalized on the neighbour at stage 1; from
        // stage 1 it goes straight to systemic blood loss, which bounds the recursion.
        if (completedStages + 1 >= 2) {
            allocation.addSystemic(data.addSystemicBloodLossHp(remaining, structuralRemaining(data)));
        } else {
            applyLocalized(target, data, next, remaining, overflowTransferRatio,
                    completedStages + 1, visited, allocation);
        }
    }

    private static void applyWeighted(
            LivingEntity target,
            IBodyData data,
            double requested,
            EnumMap<BodyPart, Double> weights,
            MutableAllocation allocation) {
        // The budget in tenths is capped by the remaining health of the weighted parts, so the
        // loop cannot ask for more than they hold.
        int remainingUnits = hpUnits(Math.min(requested, weightedAvailable(data, weights)));
        while (remainingUnits > 0) {
            double totalWeight = 0.0D;
            for (BodyPart part : BodyPart.values()) {
                if (data.part(part).remainingHealth() > 1.0E-6D) {
                    totalWeight += Math.max(0.0D, weights.getOrDefault(part, 0.0D));
                }
            }
            if (totalWeight <= 1.0E-9D) {
                break;
            }

            // Roulette selection: the roll, scaled by the total live weight, is reduced by each
            // live part's weight, and the part that brings it to zero or below is chosen. Example:
            // torso 6 and three others at 0.75 (total 8.25) with a roll of 6.5 gives torso 0.5,
            // then the next part reaches -0.25 and is picked.
            double roll = target.m_217043_().m_188500_() * totalWeight;
            BodyPart selected = null;
            for (BodyPart part : BodyPart.values()) {
                if (data.part(part).remainingHealth() <= 1.0E-6D) {
                    continue;
                }
                roll -= Math.max(0.0D, weights.getOrDefault(part, 0.0D));
                if (roll <= 0.0D) {
                    selected = part;
                    break;
                }
            }
            if (selected == null) {
                break;
            }

            double changed = data.injure(selected, UNIT, 0.0D);
            if (changed <= 0.0D) {
                // A part that takes nothing gets zero weight, so the total weight eventually
                // reaches zero and the loop breaks.
                weights.put(selected, 0.0D);
                continue;
            }
            allocation.add(selected, changed);
            // Counting at least one unit per successful hit guarantees progress even for sub-tenth
            // changes.
            remainingUnits -= Math.max(1, hpUnits(changed));
        }

        // Whatever the weighted pass did not land is overflow; the snapshot is reset so later
        // reads start from the new total.
        double overflow = quantize(requested - allocation.addedSinceWeightedStart());
        allocation.finishWeightedSection();
        if (overflow < UNIT - 1.0E-6D) {
            return;
        }

        // The leftover goes to a destroyed part picked by weight, then through applyLocalized, so
        // it can spread to neighbours or into systemic loss. If no weighted part is destroyed, the
        // leftover is not applied.
        BodyPart source = selectWeightedOverflowSource(target, data, weights);
        if (source != null) {
            applyLocalized(target, data, source, overflow, 0.30D, 0,
                    EnumSet.noneOf(BodyPart.class), allocation);
        }
    }

    /**
     * Sums remaining health only over parts with positive weight; this is the capacity used to cap
     * the weighted budget.
     */
    private static double weightedAvailable(IBodyData data, Map<BodyPart, Double> weights) {
        double available = 0.0D;
        for (BodyPart part : BodyPart.values()) {
            if (weights.getOrDefault(part, 0.0D) > 0.0D) {
                available += data.part(part).remainingHealth();
            }
        }
        return available;
    }

    private static BodyPart selectWeightedOverflowSource(
            LivingEntity target, IBodyData data, Map<BodyPart, Double> weights) {
        double total = 0.0D;
        for (BodyPart part : BodyPart.values()) {
            if (data.part(part).destroyed()) {
                total += Math.max(0.0D, weights.getOrDefault(part, 0.0D));
            }
        }
        if (total <= 1.0E-9D) {
            return null;
        }
        double roll = target.m_217043_().m_188500_() * total;
        for (BodyPart part : BodyPart.values()) {
            if (!data.part(part).destroyed()) {
                continue;
            }
            roll -= Math.max(0.0D, weights.getOrDefault(part, 0.0D));
            if (roll <= 0.0D) {
                return part;
            }
        }
        return null;
    }

    private static BodyPart selectOverflowTarget(
            LivingEntity target, BodyPart source, EnumSet<BodyPart> visited) {
        // Neighbour weights per source part, in the order head, torso, left arm, right arm, left
        // leg, right leg. The head has none, so it yields null.
        EnumMap<BodyPart, Double> weights = switch (source) {
            case TORSO -> weights(1.0D, 0.0D, 2.0D, 2.0D, 3.0D, 3.0D);
            case LEFT_ARM -> weights(0.0D, 6.0D, 0.0D, 3.0D, 1.0D, 1.0D);
            case RIGHT_ARM -> weights(0.0D, 6.0D, 3.0D, 0.0D, 1.0D, 1.0D);
            case LEFT_LEG -> weights(0.0D, 5.0D, 1.0D, 1.0D, 0.0D, 3.0D);
            case RIGHT_LEG -> weights(0.0D, 5.0D, 1.0D, 1.0D, 3.0D, 0.0D);
            case HEAD -> weights(0.0D, 0.0D, 0.0D, 0.0D, 0.0D, 0.0D);
        };

        double total = 0.0D;
        for (BodyPart part : BodyPart.values()) {
            if (!visited.contains(part)) {
                total += weights.getOrDefault(part, 0.0D);
            }
        }
        // When every unvisited neighbour has zero weight, null is returned and the caller moves
        // the damage to systemic blood loss.
        if (total <= 1.0E-9D) {
            return null;
        }

        double roll = target.m_217043_().m_188500_() * total;
        for (BodyPart part : BodyPart.values()) {
            if (visited.contains(part)) {
                continue;
            }
            roll -= weights.getOrDefault(part, 0.0D);
            if (roll <= 0.0D) {
                return part;
            }
        }
        return null;
    }

    /**
     * The primary's own weight is always zero, so the remainder lands on other parts; the torso
     * absorbs most of it for limb and head hits.
     */
    private static EnumMap<BodyPart, Double> secondaryImpactWeights(BodyPart primary) {
        return switch (primary) {
            case HEAD -> weights(0.0D, 7.0D, 1.0D, 1.0D, 0.5D, 0.5D);
            case TORSO -> weights(0.25D, 0.0D, 2.0D, 2.0D, 1.0D, 1.0D);
            case LEFT_ARM -> weights(0.0D, 6.0D, 0.0D, 0.75D, 0.75D, 0.75D);
            case RIGHT_ARM -> weights(0.0D, 6.0D, 0.75D, 0.0D, 0.75D, 0.75D);
            case LEFT_LEG -> weights(0.0D, 5.0D, 0.75D, 0.75D, 0.0D, 1.25D);
            case RIGHT_LEG -> weights(0.0D, 5.0D, 0.75D, 0.75D, 1.25D, 0.0D);
        };
    }

    private static EnumMap<BodyPart, Double> weights(
            double head, double torso, double leftArm, double rightArm,
            double leftLeg, double rightLeg) {
        EnumMap<BodyPart, Double> weights = new EnumMap<>(BodyPart.class);
        weights.put(BodyPart.HEAD, head);
        weights.put(BodyPart.TORSO, torso);
        weights.put(BodyPart.LEFT_ARM, leftArm);
        weights.put(BodyPart.RIGHT_ARM, rightArm);
        weights.put(BodyPart.LEFT_LEG, leftLeg);
        weights.put(BodyPart.RIGHT_LEG, rightLeg);
        return weights;
    }

    /**
     * The total is clamped at zero in case any part reports negative health.
     */
    private static double structuralRemaining(IBodyData data) {
        double remaining = 0.0D;
        for (BodyPartState state : data.parts().values()) {
            remaining += state.remainingHealth();
        }
        return Math.max(0.0D, remaining);
    }

    public static double quantize(double amount) {
        return hpUnits(amount) / 10.0D;
    }

    /** Converts HP to whole tenths, rounding half up; non-finite or non-positive amounts give zero. */
    private static int hpUnits(double amount) {
        if (!Double.isFinite(amount) || amount <= 0.0D) {
            return 0;
        }
        // The extra millionth past a half pushes values that binary rounding leaves just under .5
        // upward; 0.25 HP becomes 3 units.
        return Math.max(0, (int) Math.floor(amount * 10.0D + 0.500001D));
    }

    private static double finitePositive(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, value) : 0.0D;
    }

    private static double clamp(double value, double minimum, double maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    /**
     * Final result of one distribution. The per-part amounts are unrounded, while the total is
     * rounded to tenths.
     */
    public record Allocation(
            BodyPart primary,
            EnumMap<BodyPart, Double> appliedByPart,
            double systemicAppliedHp,
            double totalAppliedHp) {
        /**
         * Copies the map and clamps negative totals to zero, so later changes to the builder's map
         * do not leak in.
         */
        public Allocation {
            primary = primary == null ? BodyPart.TORSO : primary;
            appliedByPart = appliedByPart == null ? new EnumMap<>(BodyPart.class) : new EnumMap<>(appliedByPart);
            systemicAppliedHp = Math.max(0.0D, systemicAppliedHp);
            totalAppliedHp = Math.max(0.0D, totalAppliedHp);
        }

        public static Allocation none(BodyPart primary) {
            return new Allocation(primary, new EnumMap<>(BodyPart.class), 0.0D, 0.0D);
        }

        /**
         * Returns a copy so callers cannot change the recorded amounts.
         */
        public EnumMap<BodyPart, Double> appliedByPart() {
            return new EnumMap<>(appliedByPart);
        }

        public double appliedHp(BodyPart part) {
            return appliedByPart.getOrDefault(part, 0.0D);
        }
    }

    /**
     * Accumulates amounts during one distribution; it is not shared across calls.
     */
    private static final class MutableAllocation {
        private final BodyPart primary;
        private final EnumMap<BodyPart, Double> applied = new EnumMap<>(BodyPart.class);
        private double systemic;
        private double weightedSectionStart;

        private MutableAllocation(BodyPart primary) {
            this.primary = primary;
        }

        private void add(BodyPart part, double amount) {
            // Null parts and non-positive amounts are ignored, so a part only appears once it has
            // taken damage.
            if (part != null && amount > 0.0D) {
                applied.merge(part, amount, Double::sum);
            }
        }

        private void addSystemic(double amount) {
            systemic += Math.max(0.0D, amount);
        }

        private double bodyTotal() {
            return applied.values().stream().mapToDouble(Double::doubleValue).sum();
        }

        private double addedSinceWeightedStart() {
            return Math.max(0.0D, bodyTotal() - weightedSectionStart);
        }

        private void beginWeightedSection() {
            weightedSectionStart = bodyTotal();
        }

        /**
         * Rebasing after the weighted pass keeps its overflow from being counted again.
         */
        private void finishWeightedSection() {
            weightedSectionStart = bodyTotal();
        }

        private Allocation freeze() {
            double total = bodyTotal() + systemic;
            // Systemic loss is included in the total but kept out of the per-part map.
            return new Allocation(primary, applied, systemic, quantize(total));
        }
    }
}
