/*
 * Assigns a body region and a damage multiplier to a hit on a non-player, non-boss living target.
 * `resolve` builds per-region weights from either the weapon category or the height of a natural
 * mob's contact, then scales them by attack direction and side. A deterministic roll picks a
 * region from those weights. Single-core creatures instead roll only between critical zone and
 * core. Other targets have the region multiplier rescaled so its distribution-weighted average
 * equals a fatality acceleration built from config health references. `expectedDamageMultiplier`
 * returns that same average from weapon weights alone.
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

public final class GenericWeakPointManager {
    private GenericWeakPointManager() {
    }

    /**
     * A target qualifies only if it is non-null, the config switch is on, it is not a `Player` and
     * `BossProfileResolver` reports no profile for it.
     */
    public static boolean isEligible(LivingEntity target) {
        return target != null
                && ObviLinConfig.ENABLE_GENERIC_WEAK_POINTS.get()
                && !(target instanceof Player)
                && !BossProfileResolver.hasProfile(target);
    }

    /**
     * This method does not call `isEligible` itself, and `target` must be non-null because the
     * rolls and weights read from it. A null direction is treated as `FRONT` and a null category
     * as `FALLBACK`.
     */
    public static WeakPointHit resolve(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            boolean fallingAttack
    ) {
        DirectionType safeDirection = direction == null ? DirectionType.FRONT : direction;
        WeaponCategory safeCategory = category == null ? WeaponCategory.FALLBACK : category;
        EnumMap<ArmorRegion, Double> weights = distributionWeights(
                target,
                attacker,
                directEntity,
                safeDirection,
                safeCategory
        );
        // The region roll uses salt 0. The single-core roll below uses a different salt, so the
        // two draws for the same hit differ.
        ArmorRegion proxy = selectWeighted(
                target,
                attacker,
                directEntity,
                safeDirection,
                safeCategory,
                weights
        );
        HitDistribution distribution = summarize(weights);
        boolean singleCore = isSingleCoreCreature(target);
        // The chance is only computed for single-core creatures. For everything else it stays 0
        // and is never read.
        double singleCoreCriticalChance = singleCore ? singleCoreCriticalChance(distribution, fallingAttack) : 0.0D;
        // In the single-core case the weighted proxy still decides the armor side reported below,
        // even though the region comes from a separate roll.
        WeakPointRegion region = singleCore
                ? (unitRoll(
                target,
                attacker,
                directEntity,
                safeDirection,
                safeCategory,
                0x632BE59BD9B4E019L
        ) < singleCoreCriticalChance ? WeakPointRegion.CRITICAL_ZONE : WeakPointRegion.CORE)
                : WeakPointRegion.fromProxy(proxy);

        double criticalMultiplier = WeakPointRegion.CRITICAL_ZONE.damageMultiplier();
        double coreMultiplier = WeakPointRegion.CORE.damageMultiplier();
        // The boost of 2.5 to critical hits and 0.9 to core hits applies only to single-core
        // creatures, and it must happen before both the expectation and the region lookup so they
        // agree.
        if (singleCore) {
            criticalMultiplier *= SINGLE_CORE_CRITICAL_MULTIPLIER;
            coreMultiplier *= SINGLE_CORE_CORE_MULTIPLIER;
        }
        // This is the average multiplier this distribution would give before normalization.
        // Appendage regions use their plain multipliers because only critical and core are scaled
        // for single-core creatures.
        double expectedBaseMultiplier = singleCore
                ? singleCoreCriticalChance * criticalMultiplier
                + (1.0D - singleCoreCriticalChance) * coreMultiplier
                : distribution.critical() * criticalMultiplier
                + distribution.core() * coreMultiplier
                + distribution.offensive() * WeakPointRegion.OFFENSIVE_APPENDAGE.damageMultiplier()
                + distribution.mobility() * WeakPointRegion.MOBILITY_APPENDAGE.damageMultiplier();
        double regionMultiplier = switch (region) {
            case CRITICAL_ZONE -> criticalMultiplier;
            case CORE -> coreMultiplier;
            default -> region.damageMultiplier();
        };
        // Dividing by the expected base and multiplying by the acceleration means a region whose
        // multiplier equals the average yields exactly the acceleration. Higher or lower regions
        // scale proportionally around it. The 0.01 floor avoids dividing by zero.
        double normalizedDamageMultiplier = singleCore
                ? regionMultiplier
                : regionMultiplier
                * expectedHumanoidFatalityAcceleration(distribution)
                / Math.max(0.01D, expectedBaseMultiplier);
        // The left flag is false when no proxy was chosen.
        return new WeakPointHit(
                region,
                region.armorProxy(proxy != null && proxy.isLeft()),
                normalizedDamageMultiplier
        );
    }

    /**
     * Unlike `resolve`, this ignores direction, side and natural mob contact and uses only the
     * weapon table. Ineligible targets get a neutral 1.0.
     */
    public static double expectedDamageMultiplier(
            LivingEntity target,
            WeaponCategory category,
            boolean fallingAttack
    ) {
        if (!isEligible(target)) {
            return 1.0D;
        }
        EnumMap<ArmorRegion, Double> weights = new EnumMap<>(ArmorRegion.class);
        applyWeaponWeights(weights, category == null ? WeaponCategory.FALLBACK : category);
        HitDistribution distribution = summarize(weights);
        if (!isSingleCoreCreature(target)) {
            return expectedHumanoidFatalityAcceleration(distribution);
        }
        double critical = singleCoreCriticalChance(distribution, fallingAttack);
        return critical
                * WeakPointRegion.CRITICAL_ZONE.damageMultiplier()
                * SINGLE_CORE_CRITICAL_MULTIPLIER
                + (1.0D - critical)
                * WeakPointRegion.CORE.damageMultiplier()
                * SINGLE_CORE_CORE_MULTIPLIER;
    }

    /**
     * Natural mob attacks take their base weights from contact height, and all other attacks from
     * the weapon table. The direction and side adjustments are applied last in both cases.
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

    private static ArmorRegion selectWeighted(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            EnumMap<ArmorRegion, Double> weights
    ) {
        // The roll lands in [0, total). Subtracting weights in `ArmorRegion` declaration order
        // picks the region whose cumulative weight first reaches it. For example, if the first two
        // regions weigh 10 and 36 with a total of 100, a unit roll of 0.3 gives 30. That is 20
        // after the first region and -16 after the second, so the second is chosen.
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        double roll = unitRoll(
                target,
                attacker,
                directEntity,
                direction,
                category,
                0L
        ) * total;
        for (ArmorRegion part : ArmorRegion.values()) {
            roll -= weights.getOrDefault(part, 0.0D);
            if (roll <= 0.0D) {
                return part;
            }
        }
        // This is reached only if rounding leaves a positive remainder after every region. With a
        // zero total the roll is 0 and the first region in declaration order is returned instead.
        return ArmorRegion.TORSO;
    }

    // Deterministic value in [0, 1) derived from the game time, the entities involved and a salt.
    private static double unitRoll(
            LivingEntity target,
            LivingEntity attacker,
            Entity directEntity,
            DirectionType direction,
            WeaponCategory category,
            long salt
    ) {
        // A missing attacker or direct entity contributes 0, so results stay stable when either is
        // absent. The same inputs within one game time value always give the same roll.
        long hash = target.m_9236_().m_46467_() * 0x9E3779B97F4A7C15L
                ^ target.m_19879_() * 0xBF58476D1CE4E5B9L
                ^ (attacker == null ? 0 : attacker.m_19879_()) * 0x94D049BB133111EBL
                ^ (directEntity == null ? 0 : directEntity.m_19879_()) * 31L
                ^ category.ordinal() * 0x11L
                ^ direction.ordinal()
                ^ salt;
        // These xor-shift and multiply steps spread every input bit across the whole word before
        // it is truncated.
        hash ^= hash >>> 30;
        hash *= 0xBF58476D1CE4E5B9L;
        hash ^= hash >>> 27;
        hash *= 0x94D049BB133111EBL;
        hash ^= hash >>> 31;
        // Keeping the top 53 bits and scaling by 2^-53 gives a double that is at least 0 and
        // always below 1.
        return (hash >>> 11) * 0x1.0p-53D;
    }

    /**
     * Head maps to critical, torso to core, both arms to offensive and both legs to mobility, each
     * divided by the total so the four fractions sum to 1. An empty or all-zero map falls back to
     * fixed fractions.
     */
    private static HitDistribution summarize(EnumMap<ArmorRegion, Double> weights) {
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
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
     * Each reference divided by its hit fraction estimates how much damage, relative to normal,
     * kills through that region. The smaller estimate wins, and its reciprocal is clamped to [1,
     * 4]. For example, a critical reference of 0.05 with a critical fraction of 0.10 gives 0.5 and
     * an acceleration of 2.0. Any ratio at or below 0.25 hits the cap.
     */
    private static double expectedHumanoidFatalityAcceleration(HitDistribution distribution) {
        double relativeDamageToKill = 1.0D;
        if (distribution.critical() > 1.0E-9D) {
            relativeDamageToKill = Math.min(
                    relativeDamageToKill,
                    ObviLinConfig.WEAK_POINT_CRITICAL_HEALTH_REFERENCE.get()
                            / distribution.critical()
            );
        }
        if (distribution.core() > 1.0E-9D) {
            relativeDamageToKill = Math.min(
                    relativeDamageToKill,
                    ObviLinConfig.WEAK_POINT_CORE_HEALTH_REFERENCE.get()
                            / distribution.core()
            );
        }
        return Math.max(1.0D, Math.min(
                HUMANOID_MAX_FATALITY_ACCELERATION,
                1.0D / Math.max(0.01D, relativeDamageToKill)
        ));
    }

    /**
     * When there is no attacker, or the two share a horizontal position, the side comes from
     * `m_217043_().m_188499_()`. Otherwise the attacker's horizontal offset is projected onto an
     * axis derived from the target's yaw, and a negative projection counts as the left side.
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
        double localRight = dx * -Math.cos(yaw) + dz * -Math.sin(yaw);
        return localRight < 0.0D;
    }

    /**
     * Only regions already in the map are scaled. A direction outside these three cases leaves the
     * weights unchanged. For `SIDE`, extremities on the hit side rise by 1.75 and those on the far
     * side drop to 0.55.
     */
    private static void applyDirectionWeights(
            Map<ArmorRegion, Double> weights,
            DirectionType direction,
            boolean leftSide
    ) {
        switch (direction) {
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
        }
    }

    /**
     * The columns are head, torso, left arm, right arm, left leg and right leg. Totals need not be
     * 100 because `summarize` normalizes them. A category missing from this switch leaves the map
     * empty.
     */
    private static void applyWeaponWeights(Map<ArmorRegion, Double> weights, WeaponCategory category) {
        switch (category) {
            case SWORD -> setWeights(weights, 10.0D, 36.0D, 10.0D, 10.0D, 17.0D, 17.0D);
            case HEAVY_SWORD -> setWeights(weights, 14.0D, 38.0D, 11.0D, 11.0D, 13.0D, 13.0D);
            case DAGGER -> setWeights(weights, 6.0D, 48.0D, 13.0D, 13.0D, 10.0D, 10.0D);
            case PIERCING_DAGGER -> setWeights(weights, 7.0D, 52.0D, 12.0D, 12.0D, 8.5D, 8.5D);
            case AXE -> setWeights(weights, 14.0D, 34.0D, 14.0D, 14.0D, 12.0D, 12.0D);
            case HEAVY_AXE -> setWeights(weights, 18.0D, 36.0D, 13.0D, 13.0D, 10.0D, 10.0D);
            case SPEAR -> setWeights(weights, 6.0D, 54.0D, 9.0D, 9.0D, 11.0D, 11.0D);
            case ARMOR_PIERCING_POLEARM -> setWeights(weights, 7.0D, 54.0D, 9.0D, 9.0D, 10.5D, 10.5D);
            case RAPIER -> setWeights(weights, 8.0D, 58.0D, 10.0D, 10.0D, 7.0D, 7.0D);
            case THRUSTING_SWORD -> setWeights(weights, 9.0D, 55.0D, 11.0D, 11.0D, 7.0D, 7.0D);
            case HAMMER -> setWeights(weights, 16.0D, 42.0D, 13.0D, 13.0D, 8.0D, 8.0D);
            case STAFF -> setWeights(weights, 12.0D, 38.0D, 14.0D, 14.0D, 11.0D, 11.0D);
            case SCYTHE -> setWeights(weights, 16.0D, 32.0D, 14.0D, 14.0D, 12.0D, 12.0D);
            case BOW -> setWeights(weights, 8.0D, 56.0D, 7.0D, 7.0D, 11.0D, 11.0D);
            case CROSSBOW -> setWeights(weights, 9.0D, 58.0D, 7.0D, 7.0D, 9.5D, 9.5D);
            case PISTOL -> setWeights(weights, 10.0D, 58.0D, 8.0D, 8.0D, 8.0D, 8.0D);
            case RIFLE -> setWeights(weights, 12.0D, 60.0D, 7.0D, 7.0D, 7.0D, 7.0D);
            case PICKAXE -> setWeights(weights, 20.0D, 40.0D, 12.0D, 12.0D, 8.0D, 8.0D);
            case TRIDENT -> setWeights(weights, 7.0D, 52.0D, 9.0D, 9.0D, 11.5D, 11.5D);
            case FALLBACK -> setWeights(weights, 8.0D, 40.0D, 10.0D, 10.0D, 16.0D, 16.0D);
        }
    }

    /**
     * The contact height is the attacker box's `f_82289_` plus 0.48 of its `m_82376_()`, minus the
     * target box's `f_82289_`. That is divided by the target's `m_82376_()`, floored at 0.1, and
     * clamped to [0, 1]. For example, a value of 0.5 selects the middle band for non-slime
     * attackers. Slimes never reach the head or arms.
     */
    private static void applyNaturalMobContactWeights(
            Map<ArmorRegion, Double> weights,
            LivingEntity target,
            LivingEntity attacker
    ) {
        if (attacker == null) {
            setWeights(weights, 8.0D, 40.0D, 10.0D, 10.0D, 16.0D, 16.0D);
            return;
        }
        AABB targetBox = target.m_20191_();
        AABB attackerBox = attacker.m_20191_();
        double relativeHeight = Math.max(0.0D, Math.min(1.0D,
                (attackerBox.f_82289_ + attackerBox.m_82376_() * 0.48D - targetBox.f_82289_)
                        / Math.max(0.1D, targetBox.m_82376_())
        ));
        if (attacker instanceof Slime) {
            if (relativeHeight < 0.30D) {
                setWeights(weights, 0.0D, 8.0D, 0.0D, 0.0D, 46.0D, 46.0D);
            } else if (relativeHeight < 0.65D) {
                setWeights(weights, 0.0D, 70.0D, 0.0D, 0.0D, 15.0D, 15.0D);
            } else {
                setWeights(weights, 0.0D, 80.0D, 0.0D, 0.0D, 10.0D, 10.0D);
            }
            return;
        }
        if (relativeHeight < 0.33D) {
            setWeights(weights, 0.0D, 12.0D, 8.0D, 8.0D, 36.0D, 36.0D);
        } else if (relativeHeight < 0.72D) {
            setWeights(weights, 1.0D, 55.0D, 16.0D, 16.0D, 6.0D, 6.0D);
        } else {
            setWeights(weights, 6.0D, 58.0D, 14.0D, 14.0D, 4.0D, 4.0D);
        }
    }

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

    private static void multiply(Map<ArmorRegion, Double> weights, ArmorRegion part, double multiplier) {
        weights.computeIfPresent(part, (ignored, value) -> value * multiplier);
    }

    /**
     * The tag check runs first. Failing that, any class whose lowercase simple name contains one
     * of these substrings counts, including subclasses that share the name.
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
     * Triple-weighting is avoided here: the critical fraction is scaled by 1.5 and clamped to
     * [0.20, 0.35], so a falling attack can reach at most 0.70. With sword weights, head is 10 of
     * 100, giving 0.15, which clamps up to 0.20, and 0.40 when falling. A pickaxe gives 20 of 100,
     * which becomes 0.30.
     */
    private static double singleCoreCriticalChance(HitDistribution distribution, boolean fallingAttack) {
        double baseChance = Math.max(
                SINGLE_CORE_MIN_CRITICAL_CHANCE,
                Math.min(SINGLE_CORE_MAX_CRITICAL_CHANCE, distribution.critical() * 1.5D)
        );
        return fallingAttack ? Math.min(1.0D, baseChance * 2.0D) : baseChance;
    }

    private static final double SINGLE_CORE_MIN_CRITICAL_CHANCE = 0.20D;
    private static final double SINGLE_CORE_MAX_CRITICAL_CHANCE = 0.35D;
    private static final double SINGLE_CORE_CRITICAL_MULTIPLIER = 2.5D;
    private static final double SINGLE_CORE_CORE_MULTIPLIER = 0.90D;
    private static final double HUMANOID_MAX_FATALITY_ACCELERATION = 4.0D;

    /**
     * The four fractions sum to 1 when built by `summarize`.
     */
    public record HitDistribution(double critical, double core, double offensive, double mobility) {
    }

    public record WeakPointHit(
            WeakPointRegion region,
            ArmorRegion armorProxy,
            double damageMultiplier
    ) {
    }
}
