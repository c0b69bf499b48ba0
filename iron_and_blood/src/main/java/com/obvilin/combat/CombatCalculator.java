/*
 * Turns one CombatContext into health damage, stamina damage and a hit type. calculate first
 * derives an effective defense from the armor response, the attack direction and a configured
 * floor. It then converts the attack/defense damage ratio into health damage along a smoothed
 * piecewise curve, lets qualified heavy impacts transfer damage through mail or hard armor, and
 * weights weapon stats into stamina damage. applyZeroPowerContact and
 * applyFallingThrustDefenseDamageFloor each take a result from calculate and return either that
 * same object or a copy with new health damage and hit type, keeping every other field.
 */
package com.obvilin.combat;

import com.obvilin.api.BlockType;
import com.obvilin.api.EffectiveHitType;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.IronGolem;

/**
 * Stateless calculator that turns one CombatContext into health damage, stamina damage and a hit
 * type. All tuning values are read from ObviLinConfig on each call.
 */
public final class CombatCalculator {
    /**
     * Multiplies each of the three stamina formulas in staminaDamage; the same factor is returned
     * by localizedStatsStaminaNormalization.
     */
    private static final double LOCALIZED_STATS_STAMINA_NORMALIZATION = 2.5D;
    /**
     * Ratio that a mail hit of one or less must reach to keep its damage, for categories without
     * their own mail threshold.
     */
    private static final double PARTIAL_MAIL_DEFENSE_DAMAGE_RATIO = 0.35D;
    /**
     * Same role against hard armor for categories without their own value, and the value used for
     * any response other than mail or hard.
     */
    private static final double PARTIAL_HARD_ARMOR_DEFENSE_DAMAGE_RATIO = 0.65D;

    private CombatCalculator() {
    }

    public static double localizedStatsStaminaNormalization() {
        return LOCALIZED_STATS_STAMINA_NORMALIZATION;
    }

    /**
     * Blocks always give zero health damage, zero effective defense passes full body damage, and
     * otherwise the larger of the converted and impact paths is used. For example, defense damage
     * 6 against effective defense 12 gives a ratio of 0.5; if that reaches the no-damage
     * threshold, health damage is bodyDamage times the configured CONVERSION_AT_RATIO_050 value.
     */
    public static CombatResult calculate(CombatContext context) {
        WeaponStats stats = context.weaponStats();
        double bodyDamage = stats.bodyDamage();
        double defenseDamage = stats.defenseDamage();
        double bias = stats.defenseDamageBias();
        double noDamageThreshold = noDamageThreshold(bias);
        double minimumDamageRatio = 0.0D;
        double effectiveDefense = effectiveDefense(context);
        // With no effective defense the ratio is infinite, so it is reported in the result as such
        // instead of dividing by zero.
        double attackDefenseDamageRatio = effectiveDefense <= 0.0D
                ? Double.POSITIVE_INFINITY
                : defenseDamage / effectiveDefense;

        EffectiveHitType hitType = EffectiveHitType.NORMAL;
        double hpDamage;
        // Block checks come before any defense math, so shield and guard hits never wound,
        // whatever the armor.
        if (context.blockType() == BlockType.SHIELD) {
            hpDamage = 0.0D;
            hitType = EffectiveHitType.SHIELD_BLOCKED;
        } else if (context.blockType() == BlockType.GUARD) {
            hpDamage = 0.0D;
            hitType = EffectiveHitType.GUARDED;
        } else if (effectiveDefense <= 0.0D) {
            hpDamage = bodyDamage;
        } else {
            double calculatedDamage = 0.0D;
            // Below the threshold calculatedDamage stays 0, so only a qualified impact can still
            // wound.
            if (attackDefenseDamageRatio >= noDamageThreshold) {
                calculatedDamage = bodyDamage * defenseDamageConversion(attackDefenseDamageRatio);
            }
            double impactDamage = 0.0D;
            if ((context.armorResponse() == ArmorResponse.MAIL
                    || context.armorResponse() == ArmorResponse.HARD)
                    && isQualifiedHeavyArmorImpact(context)) {
                // Impact shrinks as defense grows: defense 13 gives 1.0 and defense 52 gives
                // sqrt(0.25) = 0.5. Defense of 1 or less gives sqrt(13) ≈ 3.6, which the next line
                // clamps to 1.25.
                double defenseScale = Math.sqrt(13.0D / Math.max(1.0D, effectiveDefense));
                defenseScale = Math.max(0.5D, Math.min(1.25D, defenseScale));
                impactDamage = qualifiedArmorImpactDamage(context, bodyDamage, defenseScale);
            }
            // The two paths do not add; the stronger one wins.
            hpDamage = Math.max(calculatedDamage, impactDamage);
            boolean rigidArmor = context.armorResponse() == ArmorResponse.MAIL
                    || context.armorResponse() == ArmorResponse.HARD;
            // Against rigid armor a result of one or less only stands if a qualified
            // impact or a retained partial defense-damage path produces it.
            if (rigidArmor && hpDamage <= 1.0D) {
                // Per-category ratio a weak converted hit must reach to survive against this
                // armor, e.g. 0.13 for a thrusting sword against mail.
                double partialDefenseDamageThreshold = partialRigidArmorDefenseDamageThreshold(
                        stats.category(), context.armorResponse());
                // Retention needs three things together: the category opts in for this armor, the
                // converted path produced damage, and the ratio reaches the threshold.
                boolean retainsPartialDefenseDamage = stats.category()
                        .retainsPartialRigidArmorDefenseDamage(context.armorResponse())
                        && calculatedDamage > 0.0D
                        && attackDefenseDamageRatio >= partialDefenseDamageThreshold;
                // When only the impact qualifies, the result drops to the impact alone, so a
                // converted 0.8 that failed retention cannot stand in for a 0.3 impact.
                if (!retainsPartialDefenseDamage && !(impactDamage > 0.0D)) {
                    hpDamage = 0.0D;
                } else {
                    hpDamage = retainsPartialDefenseDamage
                            ? Math.max(calculatedDamage, impactDamage)
                            : impactDamage;
                }
            }
            // Zero damage, including a weapon with zero body damage, is reported as deflected.
            if (hpDamage <= 0.0D) {
                hitType = EffectiveHitType.DEFLECTED;
            }
        }

        // Only NORMAL hits are upgraded, with exposed ranked above broken and broken above a back
        // attack; the direction is matched by its enum name.
        if (hitType == EffectiveHitType.NORMAL) {
            if (context.targetExposed()) {
                hitType = EffectiveHitType.EXPOSED_TARGET;
            } else if (context.targetBroken()) {
                hitType = EffectiveHitType.BROKEN_TARGET;
            } else if (context.direction().name().equals("BACK")) {
                hitType = EffectiveHitType.BACK_ATTACK;
            }
        }

        // Stamina damage is computed on every branch, blocked hits included, and then scaled by
        // the direction's stamina multiplier.
        double staminaDamage = staminaDamage(context) * context.direction().staminaMultiplier();
        // minimumDamageRatio is reported as the 0.0 set at the start of calculate.
        return new CombatResult(hpDamage, staminaDamage, effectiveDefense,
                bias, attackDefenseDamageRatio, noDamageThreshold, minimumDamageRatio, hitType);
    }

    /** Replaces the health damage of a zero-power contact according to the armor response. */
    public static CombatResult applyZeroPowerContact(CombatContext context, CombatResult calculated) {
        // Only unblocked contacts are rewritten. The incoming health damage is discarded and
        // replaced by a fixed small amount for the armor response.
        if (context == null || calculated == null || context.blockType() != BlockType.NONE) {
            return calculated;
        }
        // A missing response counts as no armor, which gives 0.1 damage.
        ArmorResponse response = context.armorResponse() == null ? ArmorResponse.NONE : context.armorResponse();
        boolean bluntTransfer = context.weaponStats().transfersLowDamageThroughRigidArmor();
        double hpDamage;
        EffectiveHitType hitType = calculated.effectiveHitType();
        switch (response) {
            case NONE -> hpDamage = 0.1D;
            case SOFT -> {
                // Soft armor keeps 1/(1 + defense/6) of 0.1: defense 0 gives 0.1, defense 6 gives
                // 0.05, and defense 30 gives about 0.017, floored to 0.05.
                double retained = 1.0D / (1.0D + Math.max(0.0D, calculated.effectiveDefense()) / 6.0D);
                hpDamage = Math.max(0.05D, Math.min(0.1D, 0.1D * retained));
            }
            case MAIL, HARD -> {
                // Against rigid armor only weapons that transfer low damage get through, at 0.1;
                // all others are deflected.
                hpDamage = bluntTransfer ? 0.1D : 0.0D;
                if (!bluntTransfer) {
                    hitType = EffectiveHitType.DEFLECTED;
                }
            }
            case SHIELD -> {
                hpDamage = 0.0D;
                hitType = EffectiveHitType.SHIELD_BLOCKED;
            }
            // Any other response gives zero damage and keeps the calculated hit type.
            default -> hpDamage = 0.0D;
        }
        // A contact that now deals damage cannot stay labelled deflected, blocked or guarded, so
        // its type is re-derived with the same precedence as calculate, ending at NORMAL.
        if (hpDamage > 0.0D && (hitType == EffectiveHitType.DEFLECTED || hitType == EffectiveHitType.SHIELD_BLOCKED
                || hitType == EffectiveHitType.GUARDED)) {
            if (context.targetExposed()) {
                hitType = EffectiveHitType.EXPOSED_TARGET;
            } else if (context.targetBroken()) {
                hitType = EffectiveHitType.BROKEN_TARGET;
            } else if (context.direction().name().equals("BACK")) {
                hitType = EffectiveHitType.BACK_ATTACK;
            } else {
                hitType = EffectiveHitType.NORMAL;
            }
        }
        // Keep the calculated stamina exactly.
        return new CombatResult(hpDamage, calculated.staminaDamage(), calculated.effectiveDefense(),
                calculated.weaponDefenseDamageBias(), calculated.attackDefenseDamageRatio(),
                calculated.noDamageThreshold(), calculated.minimumDamageRatio(), hitType);
    }

    /**
     * Gives a small contact wound floor to an unblocked falling thrust into a vital
     * region against mail or hard armor, provided the weapon category has a floor and
     * the attack/defense damage ratio reaches its minimum.
     */
    public static CombatResult applyFallingThrustDefenseDamageFloor(
            CombatContext context,
            CombatResult calculated,
            boolean fallingAttack,
            boolean vitalRegion) {
        // All four conditions must hold: a falling attack, a vital region, no block, and a
        // non-null context and result.
        if (context == null || calculated == null || !fallingAttack || !vitalRegion
                || context.blockType() != BlockType.NONE) {
            return calculated;
        }
        ArmorResponse response = context.armorResponse() == null ? ArmorResponse.NONE : context.armorResponse();
        if (response != ArmorResponse.MAIL && response != ArmorResponse.HARD) {
            return calculated;
        }
        // A null floor means this category gets no help against this armor.
        FallingThrustFloor floor = fallingThrustFloor(context.weaponStats().category(), response);
        // The 1e-6 tolerance lets a ratio that lands a rounding error below the minimum still
        // qualify.
        if (floor == null || calculated.attackDefenseDamageRatio() + 1.0E-6D < floor.minimumDefenseDamageRatio()) {
            return calculated;
        }
        // The wound is capped at 0.10 against hard armor and 0.15 against mail, with a 0.05
        // minimum.
        double contactWoundCap = response == ArmorResponse.HARD ? 0.10D : 0.15D;
        // Example: a spear with body damage 5 against mail gives 5 × 0.020 = 0.10, which is inside
        // the 0.05–0.15 range; body damage 2 gives 0.04, raised to 0.05.
        double contactWound = Math.max(0.05D,
                Math.min(contactWoundCap, context.weaponStats().bodyDamage() * floor.contactWoundFraction()));
        // The floor only ever raises damage. When it would not add more than 1e-6, the original
        // result object is returned unchanged.
        double hpDamage = Math.max(calculated.hpDamage(), contactWound);
        if (hpDamage <= calculated.hpDamage() + 1.0E-6D) {
            return calculated;
        }
        // A deflected hit that now wounds becomes NORMAL; other hit types are kept.
        EffectiveHitType type = calculated.effectiveHitType() == EffectiveHitType.DEFLECTED
                ? EffectiveHitType.NORMAL : calculated.effectiveHitType();
        return new CombatResult(hpDamage, calculated.staminaDamage(), calculated.effectiveDefense(),
                calculated.weaponDefenseDamageBias(), calculated.attackDefenseDamageRatio(),
                calculated.noDamageThreshold(), calculated.minimumDamageRatio(), type);
    }

    /**
     * The first value is the minimum ratio and the second the fraction of body damage used as the
     * wound. Daggers and rapiers get no floor against hard armor, and categories not listed get
     * none at all.
     */
    private static FallingThrustFloor fallingThrustFloor(WeaponCategory category, ArmorResponse response) {
        return switch (category) {
            case PIERCING_DAGGER -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.23D, 0.015D) : null;
            // Mail and plate share the same floor for spears.
            case SPEAR -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.18D, 0.020D)
                    : new FallingThrustFloor(0.18D, 0.020D);
            case ARMOR_PIERCING_POLEARM -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.20D, 0.030D)
                    : new FallingThrustFloor(0.25D, 0.030D);
            case RAPIER -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.16D, 0.015D) : null;
            case THRUSTING_SWORD -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.14D, 0.020D)
                    : new FallingThrustFloor(0.15D, 0.020D);
            case PICKAXE -> response == ArmorResponse.MAIL
                    ? new FallingThrustFloor(0.20D, 0.030D) : new FallingThrustFloor(0.30D, 0.030D);
            default -> null;
        };
    }

    /**
     * Rigid armor should normally make a normal strike feel deflected. Piercing or
     * puncturing weapons may still retain enough effective defense damage to create
     * a minimal wound once the attack/defense damage ratio reaches this threshold.
     */
    private static double partialRigidArmorDefenseDamageThreshold(
            WeaponCategory category,
            ArmorResponse response) {
        // Against mail, piercing and ranged categories get lower thresholds than the 0.35 default,
        // so their weak hits are more likely to survive.
        if (response == ArmorResponse.MAIL) {
            return switch (category) {
                case PIERCING_DAGGER -> 0.20D;
                case SPEAR -> 0.18D;
                case ARMOR_PIERCING_POLEARM -> 0.18D;
                case RAPIER -> 0.17D;
                case THRUSTING_SWORD -> 0.13D;
                case PICKAXE, CROSSBOW, PISTOL -> 0.22D;
                case RIFLE -> 0.18D;
                default -> PARTIAL_MAIL_DEFENSE_DAMAGE_RATIO;
            };
        }
        // Against hard armor only four categories have their own lower threshold; the rest fall
        // back to 0.65.
        if (response == ArmorResponse.HARD) {
            return switch (category) {
                case ARMOR_PIERCING_POLEARM -> 0.24D;
                case THRUSTING_SWORD -> 0.16D;
                case PICKAXE -> 0.28D;
                case RIFLE -> 0.22D;
                default -> PARTIAL_HARD_ARMOR_DEFENSE_DAMAGE_RATIO;
            };
        }
        return PARTIAL_HARD_ARMOR_DEFENSE_DAMAGE_RATIO;
    }

    /**
     * Holds the minimum attack/defense damage ratio and the share of body damage that becomes the
     * contact wound.
     */
    private record FallingThrustFloor(double minimumDefenseDamageRatio, double contactWoundFraction) {
    }

    private static double effectiveDefense(CombatContext context) {
        // The weapon category scales raw defense per armor response, so the same armor can count
        // differently against different weapons.
        double armorMultiplier = context.weaponStats().category().armorDefenseMultiplier(context.armorResponse());
        // Hard armor gets an additional configurable defense multiplier.
        if (context.armorResponse() == ArmorResponse.HARD) {
            armorMultiplier *= ObviLinConfig.HARD_ARMOR_DEFENSE_MULTIPLIER.get();
        }
        // Negative products clamp to zero and return early, so neither direction nor the floor can
        // lift zero defense.
        double baseDefense = Math.max(0.0D, context.defense() * armorMultiplier);
        if (baseDefense <= 0.0D) {
            return 0.0D;
        }
        double defense = baseDefense;
        if (ObviLinConfig.ENABLE_DIRECTIONAL_DEFENSE.get()) {
            // Direction can lower defense, but the floor on the next lines limits how far.
            defense *= context.direction().defenseMultiplier();
        }
        // The floor uses the larger of base defense and the scaled floor base. For example, base
        // 10, floor base 8 and a DEFENSE_FLOOR_DEFAULT of 0.5 give a floor of 5, so a direction
        // multiplier of 0.3 (defense 3) still yields 5.
        double floorBase = Math.max(baseDefense, context.defenseFloorBase() * armorMultiplier);
        return Math.max(defense, floorBase * ObviLinConfig.DEFENSE_FLOOR_DEFAULT.get());
    }

    /**
     * Each block state has its own weights for defense and body damage and its own scale. Example
     * with weights 1 and 0.5 and scale 1: defense damage 4 and body damage 2 give (4 + 1) × 2.5 =
     * 12.5.
     */
    private static double staminaDamage(CombatContext context) {
        double bodyDamage = context.weaponStats().bodyDamage();
        double defenseDamage = context.weaponStats().defenseDamage();
        if (context.blockType() == BlockType.SHIELD) {
            return (defenseDamage * ObviLinConfig.SHIELD_BLOCK_WEIGHT_DEFENSE_DAMAGE.get()
                    + bodyDamage * ObviLinConfig.SHIELD_BLOCK_WEIGHT_BODY_DAMAGE.get())
                    * ObviLinConfig.SHIELD_BLOCK_STAMINA_SCALE.get() * LOCALIZED_STATS_STAMINA_NORMALIZATION;
        }
        if (context.blockType() == BlockType.GUARD) {
            return (defenseDamage * ObviLinConfig.GUARD_WEIGHT_DEFENSE_DAMAGE.get()
                    + bodyDamage * ObviLinConfig.GUARD_WEIGHT_BODY_DAMAGE.get())
                    * ObviLinConfig.GUARD_STAMINA_SCALE.get() * LOCALIZED_STATS_STAMINA_NORMALIZATION;
        }
        return (defenseDamage * ObviLinConfig.HIT_WEIGHT_DEFENSE_DAMAGE.get()
                + bodyDamage * ObviLinConfig.HIT_WEIGHT_BODY_DAMAGE.get())
                * ObviLinConfig.DIRECT_HIT_STAMINA_SCALE.get() * LOCALIZED_STATS_STAMINA_NORMALIZATION;
    }

    private static double noDamageThreshold(double bias) {
        double min = ObviLinConfig.NO_DAMAGE_THRESHOLD_MIN.get();
        double max = ObviLinConfig.NO_DAMAGE_THRESHOLD_MAX.get();
        double exponent = ObviLinConfig.NO_DAMAGE_THRESHOLD_EXPONENT.get();
        // Bias is clamped to 0..1: bias 1 gives the minimum threshold and bias 0 the maximum. With
        // min 0.2, max 0.6 and exponent 1, bias 0.5 gives 0.4.
        return min + (max - min) * Math.pow(1.0D - clamp01(bias), exponent);
    }

    private static boolean isQualifiedHeavyArmorImpact(CombatContext context) {
        // The creatures in isMassiveCrushingCreature qualify with any positive damage, whatever
        // their weapon stats.
        if (isMassiveCrushingCreature(context)) {
            return context.originalDamage() > 0.0F;
        }
        /* Hammers and staffs qualify with any positive damage; the other heavy
           categories need at least 85% of their reference damage. */
        WeaponCategory category = context.weaponStats().category();
        if (category == WeaponCategory.HAMMER || category == WeaponCategory.STAFF) {
            return context.originalDamage() > 0.0F;
        }
        // Categories outside this heavy list never produce an impact.
        if (category != WeaponCategory.HEAVY_SWORD
                && category != WeaponCategory.HEAVY_AXE
                && category != WeaponCategory.ARMOR_PIERCING_POLEARM
                && category != WeaponCategory.HAMMER
                && category != WeaponCategory.STAFF
                && category != WeaponCategory.PICKAXE) {
            return false;
        }
        // Other heavy categories need 85% of their reference damage, with a 1e-6 tolerance; a
        // reference of 10 needs 8.5.
        return context.originalDamage() + 1.0E-6D >= category.referenceDamage() * 0.85D;
    }

    private static double qualifiedArmorImpactDamage(CombatContext context, double bodyDamage, double defenseScale) {
        // Impact is body damage × transfer ratio × defense scale. Iron golems are held to
        // 0.25–0.55 and the f_217015_ entity type to 0.40–0.90.
        if (context.attacker() instanceof IronGolem) {
            double transferred = bodyDamage
                    * context.weaponStats().hardArmorImpactTransferRatio()
                    * defenseScale;
            return Math.max(0.25D, Math.min(0.55D, transferred));
        }
        if (context.attacker() != null && context.attacker().m_6095_() == EntityType.f_217015_) {
            double transferred = bodyDamage
                    * context.weaponStats().hardArmorImpactTransferRatio()
                    * defenseScale;
            return Math.max(0.40D, Math.min(0.90D, transferred));
        }
        double transferred = bodyDamage
                * context.weaponStats().hardArmorImpactTransferRatio()
                * defenseScale;
        WeaponCategory category = context.weaponStats().category();
        if (category == WeaponCategory.HAMMER || category == WeaponCategory.STAFF) {
            // Hammers and staffs scale by the fraction of reference damage dealt, clamped to 0..1,
            // so 5 out of 10 halves the impact. Any positive result is raised to at least 0.10.
            transferred *= Math.max(0.0D, Math.min(1.0D, context.originalDamage() / category.referenceDamage()));
            return transferred > 0.0D ? Math.max(0.10D, transferred) : 0.0D;
        }
        if (context.weaponStats().category() == WeaponCategory.HEAVY_AXE) {
            // Heavy axes are capped at 0.60, with no minimum.
            return Math.min(0.60D, transferred);
        }
        return transferred;
    }

    private static boolean isMassiveCrushingCreature(CombatContext context) {
        // True for an IronGolem attacker or for an attacker whose type equals
        // EntityType.f_217015_; a null attacker is false.
        return context.attacker() instanceof IronGolem
                || context.attacker() != null
                        && context.attacker().m_6095_() == EntityType.f_217015_;
    }

    /**
     * Smoothed piecewise curve through (0, 0), (0.5, first), (0.8, second), (1.0, third) and
     * (fullRatio, 1); any ratio at or above fullRatio returns 1.
     */
    private static double defenseDamageConversion(double ratio) {
        double fullRatio = ObviLinConfig.CONVERSION_FULL_RATIO.get();
        if (ratio >= fullRatio) {
            return 1.0D;
        }
        double first = clamp01(ObviLinConfig.CONVERSION_AT_RATIO_050.get());
        // Each point is raised to at least the one before it, so the curve never falls even if the
        // config values are out of order.
        double second = Math.max(first, clamp01(ObviLinConfig.CONVERSION_AT_RATIO_080.get()));
        double third = Math.max(second, clamp01(ObviLinConfig.CONVERSION_AT_RATIO_100.get()));
        // Keeps the last segment's end above 1.0, so that segment always has a positive span.
        double safeFullRatio = Math.max(1.000001D, fullRatio);
        if (ratio <= 0.5D) {
            return interpolateConversion(ratio, 0.0D, 0.5D, 0.0D, first);
        }
        if (ratio <= 0.8D) {
            return interpolateConversion(ratio, 0.5D, 0.8D, first, second);
        }
        if (ratio <= 1.0D) {
            return interpolateConversion(ratio, 0.8D, 1.0D, second, third);
        }
        return interpolateConversion(ratio, 1.0D, safeFullRatio, third, 1.0D);
    }

    private static double interpolateConversion(double value, double start, double end,
            double startValue, double endValue) {
        // The minimum span prevents a division by zero when start equals end.
        double span = Math.max(0.000001D, end - start);
        double t = clamp01((value - start) / span);
        // Smoothstep 3t² − 2t³ is flat at both ends of each segment: t = 0.5 gives 0.5 and t =
        // 0.25 gives 0.15625.
        double smooth = t * t * (3.0D - 2.0D * t);
        return startValue + (endValue - startValue) * smooth;
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }
}
