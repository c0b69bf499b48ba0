/*
 * Picks a hit region on an ordinary creature and returns a damage multiplier for it. resolve
 * builds six per-region weights, taken from the weapon category or, for natural mob attacks, from
 * the attacker's contact height on the target, and reshapes them by attack direction. It then
 * draws one region with a hash-based roll that repeats for identical inputs. The same weights are
 * summarized into critical, core, offensive and mobility shares that scale the multiplier.
 * Creatures that match the single-core tag or certain class names skip the regional mapping and
 * roll only between critical zone and core.
 */
package com.obvilin.combat;

import com.obvilin.api.DirectionType;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ObviLinTags;

import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

/** Resolves deterministic critical/core/appendage regions for ordinary non-boss creatures. */
public final class GenericWeakPointManager {
    /**
     * Single-core tuning: the critical chance is clamped to 0.20-0.35 before any falling bonus,
     * and the critical and core region multipliers are scaled by 2.50 and 0.90.
     */
    private static final double SINGLE_CORE_MIN_CRITICAL_CHANCE = 0.20D;
    private static final double SINGLE_CORE_MAX_CRITICAL_CHANCE = 0.35D;
    private static final double SINGLE_CORE_CRITICAL_MULTIPLIER = 2.50D;
    private static final double SINGLE_CORE_CORE_MULTIPLIER = 0.90D;

    private GenericWeakPointManager() {
    }

    /**
     * Excludes null targets, players and creatures with a boss profile, and the whole feature is
     * gated by the config switch. resolve does not repeat these checks.
     */
    public static boolean isEligible(LivingEntity target) {
        return target != null
                && ObviLinConfig.ENABLE_GENERIC_WEAK_POINTS.get()
                && !(target instanceof Player)
                && !BossProfileResolver.hasProfile(target);
    }

    /**
     * target must be non-null, because the rolls, the side test and the single-core check all read
     * from it. attacker and directEntity may be null and then add zero to the hash.
     */
    public static WeakPointHit resolve(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            boolean fallingAttack
    ) {
        // Null direction and category fall back to FRONT and FALLBACK, so the switches and
        // ordinal() calls below never see null.
        DirectionType safeDirection = direction == null ? DirectionType.FRONT : direction;
        WeaponCategory safeCategory = category == null ? WeaponCategory.FALLBACK : category;
        EnumMap<ArmorRegion, Double> weights = distributionWeights(target, attacker, directEntity, safeDirection, safeCategory);

        // The weighted proxy is drawn even for single-core creatures, because its isLeft() side is
        // still passed to armorProxy.
        ArmorRegion proxy = selectWeighted(target, attacker, directEntity, safeDirection, safeCategory, weights);
        HitDistribution distribution = summarize(weights);
        boolean singleCore = isSingleCoreCreature(target);
        double singleCoreCriticalChance = singleCore
                ? singleCoreCriticalChance(distribution, fallingAttack)
                : 0.0D;
        // The critical roll uses its own salt, so it differs from the region roll (salt 0) for the
        // same hit. Example: a sword hit from the front has a critical share of about 0.107, so
        // the chance is 0.20, and a roll of 0.15 lands on CRITICAL_ZONE.
        WeakPointRegion region = singleCore
                ? (unitRoll(
                        target, attacker, directEntity, safeDirection, safeCategory, 7146057691288625177L
                ) < singleCoreCriticalChance
                        ? WeakPointRegion.CRITICAL_ZONE
                        : WeakPointRegion.CORE)
                : WeakPointRegion.fromProxy(proxy);
        // Single-core creatures get a boosted critical multiplier and a reduced core multiplier.
        // Every other region keeps its WeakPointRegion value.
        double criticalMultiplier = WeakPointRegion.CRITICAL_ZONE.damageMultiplier();
        double coreMultiplier = WeakPointRegion.CORE.damageMultiplier();
        if (singleCore) {
            criticalMultiplier *= SINGLE_CORE_CRITICAL_MULTIPLIER;
            coreMultiplier *= SINGLE_CORE_CORE_MULTIPLIER;
        }

        // This is the average multiplier a random hit would get under the current distribution.
        // For single-core creatures it weighs the two possible regions by the critical chance
        // instead.
        double expectedBaseMultiplier = singleCore
                ? singleCoreCriticalChance * criticalMultiplier
                        + (1.0D - singleCoreCriticalChance) * coreMultiplier
                :
                distribution.critical() * criticalMultiplier
                + distribution.core() * coreMultiplier
                + distribution.offensive() * WeakPointRegion.OFFENSIVE_APPENDAGE.damageMultiplier()
                + distribution.mobility() * WeakPointRegion.MOBILITY_APPENDAGE.damageMultiplier();
        double resolvedRegionMultiplier = switch (region) {
            case CRITICAL_ZONE -> criticalMultiplier;
            case CORE -> coreMultiplier;
            default -> region.damageMultiplier();
        };
        // For regional creatures the rolled multiplier is divided by the expected multiplier.
        // Averaged over many hits, the factor then equals the fatality acceleration (1 to 4)
        // however the weapon shifts the distribution. The 0.01 floor avoids dividing by zero.
        // Single-core creatures use the raw region multiplier.
        double normalizedDamageMultiplier = singleCore
                ? resolvedRegionMultiplier
                : resolvedRegionMultiplier
                        * expectedHumanoidFatalityAcceleration(distribution)
                        / Math.max(0.01D, expectedBaseMultiplier);
        return new WeakPointHit(
                region,
                region.armorProxy(proxy != null && proxy.isLeft()),
                normalizedDamageMultiplier
        );
    }

    /**
     * Base weights come from either the natural-mob contact table or the weapon table, and every
     * case of both fills all six regions. The direction multipliers applied afterwards therefore
     * find their keys.
     */
    private static EnumMap<ArmorRegion, Double> distributionWeights(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category
    ) {
        EnumMap<ArmorRegion, Double> weights = new EnumMap<>(ArmorRegion.class);
        if (WeaponStatsResolver.isNaturalMobAttack(attacker, directEntity)) {
            applyNaturalMobContactWeights(weights, target, attacker);
        } else {
            applyWeaponWeights(weights, category);
        }
        applyDirectionWeights(weights, direction, resolveLeftSide(target, attacker));
        return weights;
    }

    /**
     * Roulette selection: the unit roll is scaled by the weight total, then weights are subtracted
     * in ArmorRegion declaration order until the roll reaches zero.
     */
    private static ArmorRegion selectWeighted(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            EnumMap<ArmorRegion, Double> weights
    ) {
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        // With an empty map the total and the roll are both 0, so the first region in enum order
        // is returned.
        double roll = unitRoll(target, attacker, directEntity, direction, category, 0L) * total;

        for (ArmorRegion part : ArmorRegion.values()) {
            roll -= weights.getOrDefault(part, 0.0D);
            if (roll <= 0.0D) {
                return part;
            }
        }
        // Reached when floating-point rounding leaves the roll just above zero after every weight
        // has been subtracted.
        return ArmorRegion.TORSO;
    }

    /**
     * Deterministic value in [0, 1). The same target, attacker, direct entity, category,
     * direction, salt and target.m_9236_().m_46467_() value always give the same roll.
     */
    private static double unitRoll(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            long salt
    ) {
        // Each input is multiplied by a different constant before the XOR, so each one moves
        // different bits of the seed.
        long hash = target.m_9236_().m_46467_() * -7046029254386353131L
                ^ target.m_19879_() * -4658895280553007687L
                ^ (attacker == null ? 0 : attacker.m_19879_()) * -7723592293110705685L
                ^ (directEntity == null ? 0 : directEntity.m_19879_()) * 31L
                ^ category.ordinal() * 17L
                ^ direction.ordinal()
                ^ salt;
        // Shift-XOR and multiply rounds spread every input bit across the whole word before the
        // top bits are taken.
        hash ^= hash >>> 30;
        hash *= -4658895280553007687L;
        hash ^= hash >>> 27;
        hash *= -7723592293110705685L;
        hash ^= hash >>> 31;
        // The top 53 bits are scaled by 2^-53, which gives an evenly spaced double that is at
        // least 0 and below 1.
        return (hash >>> 11) * (1.0D / (1L << 53));
    }

    /**
     * HEAD becomes critical, TORSO core, the two arms offensive and the two legs mobility. Each is
     * divided by the total, so the four shares sum to 1.
     */
    private static HitDistribution summarize(EnumMap<ArmorRegion, Double> weights) {
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        // An empty or all-zero map falls back to a fixed 10/40/10/40 split instead of dividing by
        // zero.
        if (total <= 1.0E-9D) {
            return new HitDistribution(0.10D, 0.40D, 0.10D, 0.40D);
        }
        return new HitDistribution(
                weights.getOrDefault(ArmorRegion.HEAD, 0.0D) / total,
                weights.getOrDefault(ArmorRegion.TORSO, 0.0D) / total,
                (weights.getOrDefault(ArmorRegion.LEFT_ARM, 0.0D)
                        + weights.getOrDefault(ArmorRegion.RIGHT_ARM, 0.0D)) / total,
                (weights.getOrDefault(ArmorRegion.LEFT_LEG, 0.0D)
                        + weights.getOrDefault(ArmorRegion.RIGHT_LEG, 0.0D)) / total
        );
    }

    /**
     * Takes the smaller of 1 and each configured health reference divided by its region share,
     * skipping zero shares, and returns the inverse clamped to 1..4. Example: a critical share of
     * 0.2 with a reference of 0.1 gives 0.5, so the factor is 2.
     */
    private static double expectedHumanoidFatalityAcceleration(HitDistribution distribution) {
        double relativeDamageToKill = 1.0D;
        if (distribution.critical() > 1.0E-9D) {
            relativeDamageToKill = Math.min(
                    relativeDamageToKill,
                    ObviLinConfig.WEAK_POINT_CRITICAL_HEALTH_REFERENCE.get() / distribution.critical()
            );
        }
        if (distribution.core() > 1.0E-9D) {
            relativeDamageToKill = Math.min(
                    relativeDamageToKill,
                    ObviLinConfig.WEAK_POINT_CORE_HEALTH_REFERENCE.get() / distribution.core()
            );
        }
        return Math.max(1.0D, Math.min(4.0D, 1.0D / Math.max(0.01D, relativeDamageToKill)));
    }

    /**
     * Returns whether the attacker counts as on the target's left; only SIDE hits use this. With
     * no attacker, or one at the same dx/dz spot, the answer comes from
     * target.m_217043_().m_188499_() instead.
     */
    private static boolean resolveLeftSide(LivingEntity target, LivingEntity attacker) {
        if (attacker == null) {
            return target.m_217043_().m_188499_();
        }
        double dx = attacker.m_20185_() - target.m_20185_();
        double dz = attacker.m_20189_() - target.m_20189_();
        if (dx * dx + dz * dz < 1.0E-6D) {
            return target.m_217043_().m_188499_();
        }
        double yaw = Math.toRadians(target.m_146908_());
        // The sign of (dx, dz) dotted with (-cos, -sin) of the target's m_146908_() angle in
        // radians decides the side, and a negative value counts as left.
        return dx * -Math.cos(yaw) + dz * -Math.sin(yaw) < 0.0D;
    }

    /**
     * Front hits favour head and torso, and back hits favour torso and legs over arms. Side hits
     * scale extremities on the chosen side by 1.75 and the other side by 0.55. Any other direction
     * leaves the weights unchanged.
     */
    private static void applyDirectionWeights(Map<ArmorRegion, Double> weights, DirectionType direction, boolean leftSide) {
        switch (direction) {
            // Example, SWORD from FRONT: the weights become 11 / 41.4 / 10 / 10 / 15.3 / 15.3, for
            // a total of 103.
            case FRONT -> {
                multiply(weights, ArmorRegion.HEAD, 1.10D);
                multiply(weights, ArmorRegion.TORSO, 1.15D);
                multiply(weights, ArmorRegion.LEFT_LEG, 0.90D);
                multiply(weights, ArmorRegion.RIGHT_LEG, 0.90D);
            }
            case BACK -> {
                multiply(weights, ArmorRegion.HEAD, 0.85D);
                multiply(weights, ArmorRegion.TORSO, 1.20D);
                multiply(weights, ArmorRegion.LEFT_ARM, 0.75D);
                multiply(weights, ArmorRegion.RIGHT_ARM, 0.75D);
                multiply(weights, ArmorRegion.LEFT_LEG, 1.15D);
                multiply(weights, ArmorRegion.RIGHT_LEG, 1.15D);
            }
            case SIDE -> {
                multiply(weights, ArmorRegion.HEAD, 0.90D);
                multiply(weights, ArmorRegion.TORSO, 0.95D);
                for (ArmorRegion part : ArmorRegion.values()) {
                    if (part.isExtremity()) {
                        multiply(weights, part, part.isLeft() == leftSide ? 1.75D : 0.55D);
                    }
                }
            }
            default -> {
            }
        }
    }

    /**
     * Weights are given in the order head, torso, left arm, right arm, left leg, right leg. Only
     * their relative sizes matter, because the total is divided out. A category with no case here
     * leaves the map empty.
     */
    private static void applyWeaponWeights(Map<ArmorRegion, Double> weights, WeaponCategory category) {
        switch (category) {
            case SWORD -> setWeights(weights, 10, 36, 10, 10, 17, 17);
            case HEAVY_SWORD -> setWeights(weights, 14, 38, 11, 11, 13, 13);
            case DAGGER -> setWeights(weights, 6, 48, 13, 13, 10, 10);
            case PIERCING_DAGGER -> setWeights(weights, 7, 52, 12, 12, 8.5D, 8.5D);
            case AXE -> setWeights(weights, 14, 34, 14, 14, 12, 12);
            case HEAVY_AXE -> setWeights(weights, 18, 36, 13, 13, 10, 10);
            case SPEAR -> setWeights(weights, 6, 54, 9, 9, 11, 11);
            case ARMOR_PIERCING_POLEARM -> setWeights(weights, 7, 54, 9, 9, 10.5D, 10.5D);
            case RAPIER -> setWeights(weights, 8, 58, 10, 10, 7, 7);
            case THRUSTING_SWORD -> setWeights(weights, 9, 55, 11, 11, 7, 7);
            case HAMMER -> setWeights(weights, 16, 42, 13, 13, 8, 8);
            case STAFF -> setWeights(weights, 12, 38, 14, 14, 11, 11);
            case SCYTHE -> setWeights(weights, 16, 32, 14, 14, 12, 12);
            case BOW -> setWeights(weights, 8, 56, 7, 7, 11, 11);
            case CROSSBOW -> setWeights(weights, 9, 58, 7, 7, 9.5D, 9.5D);
            case PISTOL -> setWeights(weights, 10, 58, 8, 8, 8, 8);
            case RIFLE -> setWeights(weights, 12, 60, 7, 7, 7, 7);
            case PICKAXE -> setWeights(weights, 20, 40, 12, 12, 8, 8);
            case TRIDENT -> setWeights(weights, 7, 52, 9, 9, 11.5D, 11.5D);
            case FALLBACK -> setWeights(weights, 8, 40, 10, 10, 16, 16);
        }
    }

    /**
     * Low contact weights the legs, middle contact the torso and arms, and high contact adds a
     * little head weight. A null attacker uses the same values as the FALLBACK weapon row.
     */
    private static void applyNaturalMobContactWeights(
            Map<ArmorRegion, Double> weights,
            LivingEntity target,
            LivingEntity attacker
    ) {
        if (attacker == null) {
            setWeights(weights, 8, 40, 10, 10, 16, 16);
            return;
        }

        AABB targetBox = target.m_20191_();
        AABB attackerBox = attacker.m_20191_();
        // Adds 48% of attackerBox.m_82376_() to attackerBox.f_82289_, subtracts
        // targetBox.f_82289_, divides by targetBox.m_82376_() (floored at 0.1) and clamps the
        // result to 0..1. Example: f_82289_ values of 0 with heights 1.0 and 2.0 give 0.24, a low
        // hit.
        double relativeHeight = Math.max(0.0D, Math.min(1.0D,
                (attackerBox.f_82289_ + attackerBox.m_82376_() * 0.48D - targetBox.f_82289_)
                        / Math.max(0.1D, targetBox.m_82376_())));

        if (attacker instanceof Slime) {
            // Slime contact never lands on the head or arms; only torso and legs are weighted by height.
            if (relativeHeight < 0.30D) {
                setWeights(weights, 0, 8, 0, 0, 46, 46);
            } else if (relativeHeight < 0.65D) {
                setWeights(weights, 0, 70, 0, 0, 15, 15);
            } else {
                setWeights(weights, 0, 80, 0, 0, 10, 10);
            }
            return;
        }

        if (relativeHeight < 0.33D) {
            setWeights(weights, 0, 12, 8, 8, 36, 36);
        } else if (relativeHeight < 0.72D) {
            setWeights(weights, 1, 55, 16, 16, 6, 6);
        } else {
            setWeights(weights, 6, 58, 14, 14, 4, 4);
        }
    }

    /**
     * Overwrites all six entries, so any earlier weights are replaced rather than combined.
     */
    private static void setWeights(
            Map<ArmorRegion, Double> weights,
            double head,
            double torso,
            double leftArm,
            double rightArm,
            double leftLeg,
            double rightLeg
    ) {
        weights.put(ArmorRegion.HEAD, head);
        weights.put(ArmorRegion.TORSO, torso);
        weights.put(ArmorRegion.LEFT_ARM, leftArm);
        weights.put(ArmorRegion.RIGHT_ARM, rightArm);
        weights.put(ArmorRegion.LEFT_LEG, leftLeg);
        weights.put(ArmorRegion.RIGHT_LEG, rightLeg);
    }

    /**
     * computeIfPresent leaves a missing region absent instead of inserting it.
     */
    private static void multiply(Map<ArmorRegion, Double> weights, ArmorRegion part, double multiplier) {
        weights.computeIfPresent(part, (ignored, value) -> value * multiplier);
    }

    /**
     * The tag check on target.m_6095_() wins. Otherwise the class simple name, lowercased with
     * Locale.ROOT, must contain one of the listed substrings.
     */
    private static boolean isSingleCoreCreature(LivingEntity target) {
        if (target.m_6095_().m_204039_(ObviLinTags.SINGLE_CORE_WEAK_POINT)) {
            return true;
        }
        String name = target.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        return name.contains("slime")
                || name.contains("magmacube")
                || name.contains("magma_cube")
                || name.contains("shulker");
    }


    /**
     * Example: a critical share of 0.107 times 1.5 gives 0.16, which is raised to 0.20, and a
     * falling attack makes it 0.40. Because the clamp tops out at 0.35, a falling attack reaches
     * at most 0.70.
     */
    private static double singleCoreCriticalChance(HitDistribution distribution, boolean fallingAttack) {
        // Ordinary critical chance is held within 20-35%; falling attacks double it, capped at 100%.
        double baseChance = Math.max(
                SINGLE_CORE_MIN_CRITICAL_CHANCE,
                Math.min(SINGLE_CORE_MAX_CRITICAL_CHANCE, distribution.critical() * 1.50D)
        );
        return fallingAttack
                ? Math.min(1.0D, baseChance * 2.00D)
                : baseChance;
    }

    /**
     * region is the rolled weak-point region, armorProxy is the ArmorRegion from region.armorProxy
     * using the proxy's side, and damageMultiplier is the normalized factor from resolve.
     */
    public record WeakPointHit(
            WeakPointRegion region,
            ArmorRegion armorProxy,
            double damageMultiplier
    ) {
    }

    /**
     * Holds the shares of hit weight for head (critical), torso (core), both arms (offensive) and
     * both legs (mobility). As built by summarize, they sum to 1.
     */
    public record HitDistribution(
            double critical,
            double core,
            double offensive,
            double mobility
    ) {
    }
}
