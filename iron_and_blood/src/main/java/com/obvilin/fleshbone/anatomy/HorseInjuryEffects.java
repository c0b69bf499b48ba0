/*
 * Turns injury to a horse's body parts into riding penalties. tick recomputes movement and jump
 * multipliers from torso and limb injury and stores them as MULTIPLY_TOTAL attribute modifiers
 * under fixed ids, or removes those modifiers when the feature is off. onLocalizedHit reacts to
 * one hit on a limb. A heavy hit past the instability threshold brakes the horse, and a qualifying
 * hit throws off every rider and pushes each one away. A 30-tick cooldown, kept in the horse's
 * persistent data, limits how often riders are thrown.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.data.IBodyData;

import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.phys.Vec3;

public final class HorseInjuryEffects {
    /**
     * Fixed ids let each tick find and replace the modifier it added earlier instead of stacking
     * new ones.
     */
    private static final UUID MOVEMENT_MODIFIER_ID =
            UUID.fromString("c5568581-2277-4f40-8810-55f81d4cbd35");
    private static final UUID JUMP_MODIFIER_ID =
            UUID.fromString("c55dcf79-bdda-4d22-80f8-2a5c20949918");
    /**
     * Persistent-data key holding the game time before which no new ejection happens.
     */
    private static final String EJECTION_COOLDOWN = "ObviLinHorseRiderEjectionCooldown";
    private static final int EJECTION_COOLDOWN_TICKS = 30;

    private HorseInjuryEffects() {
    }

    public static void tick(LivingEntity entity, IBodyData data) {
        if (!(entity instanceof AbstractHorse horse)) {
            return;
        }
        // Turning the option off strips any penalty modifiers on the next tick rather than leaving
        // them attached.
        if (!FleshBoneServerConfig.HORSE_INJURY_EFFECTS.get()) {
            removeModifier(horse, Attributes.f_22279_, MOVEMENT_MODIFIER_ID);
            removeModifier(horse, Attributes.f_22288_, JUMP_MODIFIER_ID);
            return;
        }

        double torso = data.part(BodyPart.TORSO).injuryPercent();
        // Arms count with legs as the horse's four limbs. Their order does not matter because
        // limbLoad sorts them.
        double[] limbs = {
                data.part(BodyPart.LEFT_ARM).injuryPercent(),
                data.part(BodyPart.RIGHT_ARM).injuryPercent(),
                data.part(BodyPart.LEFT_LEG).injuryPercent(),
                data.part(BodyPart.RIGHT_LEG).injuryPercent(),
        };
        double movement = movementMultiplier(
                torso,
                limbs,
                FleshBoneServerConfig.HORSE_TORSO_MAX_SPEED_PENALTY.get(),
                FleshBoneServerConfig.HORSE_LIMB_MAX_SPEED_PENALTY.get());
        double jump = jumpMultiplier(torso, limbs);
        replaceMultiplier(horse, Attributes.f_22279_, MOVEMENT_MODIFIER_ID,
                "Iron and Blood horse injury movement", movement);
        replaceMultiplier(horse, Attributes.f_22288_, JUMP_MODIFIER_ID,
                "Iron and Blood horse injury jump", jump);

        // Compared with the clamped movement multiplier. Torso injury 60, no limb injury and a
        // torso penalty of 0.4 give 1 - 0.4 * 0.5 = 0.8, which is above the cutoff.
        if (movement < 0.72 || locomotorDisabled(data)) {
            horse.m_6858_(false);
        }
    }

    public static void onLocalizedHit(
            LivingEntity entity,
            BodyPart part,
            double previousInjury,
            double currentInjury,
            double appliedHp,
            DamageSource source) {
        if (!(entity instanceof AbstractHorse horse)) {
            return;
        }
        if (!FleshBoneServerConfig.HORSE_INJURY_EFFECTS.get()
                || !isLocomotorPart(part)
                || appliedHp <= 0.0) {
            return;
        }

        // Hit size as a share of m_21233_, with a floor of 1 so a tiny value cannot inflate the
        // ratio. 6 hp against 30 gives 0.2.
        double ratio = appliedHp / Math.max(1.0, horse.m_21233_());
        double threshold = FleshBoneServerConfig.HORSE_RIDER_EJECTION_THRESHOLD.get();
        double minimumHit = FleshBoneServerConfig.HORSE_RIDER_EJECTION_MIN_HIT_RATIO.get();
        // The brake needs only half the minimum hit ratio. It runs even when the cooldown then
        // blocks ejection, scaling the horizontal components by 0.45 and removing upward motion.
        if (currentInjury >= threshold && ratio >= minimumHit * 0.5) {
            Vec3 movement = horse.m_20184_();
            horse.m_20334_(
                    movement.f_82479_ * 0.45,
                    Math.min(movement.f_82480_, 0.0),
                    movement.f_82481_ * 0.45);
            horse.f_19812_ = true;
        }

        long now = horse.m_9236_().m_46467_();
        long cooldown = horse.getPersistentData().m_128454_(EJECTION_COOLDOWN);
        // Uses the shared disabled threshold. When this holds, shouldEject ejects without the
        // threshold crossing or the full minimum ratio.
        boolean disabledImpact = currentInjury >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()
                && ratio >= minimumHit * 0.5;
        if (now < cooldown
                || !shouldEject(previousInjury, currentInjury, ratio, threshold, minimumHit, disabledImpact)
                || horse.m_20197_().isEmpty()) {
            return;
        }

        // The riders are copied first, so the loop still sees every rider after the two calls that
        // follow. The cooldown is written before any rider is pushed.
        List<Entity> riders = List.copyOf(horse.m_20197_());
        horse.m_247525_();
        horse.m_20153_();
        horse.getPersistentData().m_128356_(EJECTION_COOLDOWN, now + EJECTION_COOLDOWN_TICKS);

        Entity attacker = source == null ? null : source.m_7639_();
        for (Entity rider : riders) {
            // The push points from the attacker to the rider, or from the horse to the rider when
            // there is no attacker. If m_165925_ of that vector is below 1e-6, the reverse of
            // m_20154_ is used instead. The vertical part is dropped and the rest normalized, then
            // 0.32 horizontal and 0.18 upward is added.
            Vec3 away = attacker == null
                    ? rider.m_20182_().m_82546_(horse.m_20182_())
                    : rider.m_20182_().m_82546_(attacker.m_20182_());
            if (away.m_165925_() < 1.0e-6) {
                away = horse.m_20154_().m_82490_(-1.0);
            }
            away = new Vec3(away.f_82479_, 0.0, away.f_82481_).m_82541_();
            rider.m_5997_(away.f_82479_ * 0.32, 0.18, away.f_82481_ * 0.32);
            rider.f_19864_ = true;
        }
    }

    public static boolean isLocomotorPart(BodyPart part) {
        return part != null && (part.isArm() || part.isLeg());
    }

    /**
     * With threshold 60 and minimum ratio 0.1: injury going from 50 to 65 at ratio 0.12 ejects by
     * crossing. Going from 70 to 75 needs a ratio of at least 0.15. A ratio of 0.08 never ejects
     * unless disabledImpact is set.
     */
    public static boolean shouldEject(
            double previousInjury,
            double currentInjury,
            double appliedRatio,
            double threshold,
            double minimumHitRatio,
            boolean disabledImpact) {
        if (disabledImpact) {
            return true;
        }
        boolean crossedInstability = previousInjury < threshold && currentInjury >= threshold;
        boolean overwhelmingFollowUp = currentInjury >= threshold && appliedRatio >= minimumHitRatio * 1.5;
        return appliedRatio >= minimumHitRatio && (crossedInstability || overwhelmingFollowUp);
    }

    /**
     * Torso injury starts to count at 20 and gives full load at 100. Penalty settings are clamped
     * to 0..1 and the result to 0.2..1. Torso 60 with one limb at 100, the rest at 0, and
     * penalties 0.3 and 0.5 gives 1 - 0.15 - 0.275 = 0.575.
     */
    public static double movementMultiplier(
            double torsoInjury, double[] limbInjuries, double torsoMaxPenalty, double limbMaxPenalty) {
        double torsoLoad = ramp(torsoInjury, 20.0, 100.0);
        double limbLoad = limbLoad(limbInjuries);
        return clamp(1.0
                - clamp01(torsoMaxPenalty) * torsoLoad
                - clamp01(limbMaxPenalty) * limbLoad, 0.20, 1.0);
    }

    /**
     * Torso load starts at 25 and weighs 0.25, and limb load weighs 0.70. With both loads at 1 the
     * result is 0.05, raised to the 0.10 floor.
     */
    public static double jumpMultiplier(double torsoInjury, double[] limbInjuries) {
        double torsoLoad = ramp(torsoInjury, 25.0, 100.0);
        double limbLoad = limbLoad(limbInjuries);
        return clamp(1.0 - torsoLoad * 0.25 - limbLoad * 0.70, 0.10, 1.0);
    }

    /**
     * Sorts a copy, so the caller's array is unchanged. Injuries are turned from percent into 0..1
     * and weighted from worst down by 0.55, 0.25, 0.10 and 0.10; any fifth value is ignored. 80,
     * 40, 0, 0 gives 0.44 + 0.10 = 0.54, and a null or empty array gives 0.
     */
    private static double limbLoad(double[] injuries) {
        double[] values = injuries == null ? new double[0] : injuries.clone();
        Arrays.sort(values);
        double first = values.length > 0 ? clamp01(values[values.length - 1] / 100.0) : 0.0;
        double second = values.length > 1 ? clamp01(values[values.length - 2] / 100.0) : 0.0;
        double third = values.length > 2 ? clamp01(values[values.length - 3] / 100.0) : 0.0;
        double fourth = values.length > 3 ? clamp01(values[values.length - 4] / 100.0) : 0.0;
        return clamp01(first * 0.55 + second * 0.25 + third * 0.10 + fourth * 0.10);
    }

    private static boolean locomotorDisabled(IBodyData data) {
        return data.part(BodyPart.LEFT_ARM).disabled()
                || data.part(BodyPart.RIGHT_ARM).disabled()
                || data.part(BodyPart.LEFT_LEG).disabled()
                || data.part(BodyPart.RIGHT_LEG).disabled();
    }

    private static void replaceMultiplier(
            LivingEntity entity, Attribute attribute,
            UUID id, String name, double multiplier) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance == null) {
            return;
        }
        // A multiplier of 0.8 becomes an amount of -0.2. The 0.01 floor keeps at least 1% of the
        // attribute even for a zero or negative multiplier.
        double amount = clamp(multiplier, 0.01, 1.0) - 1.0;
        AttributeModifier current = instance.m_22111_(id);
        // An equal amount, within 1e-9, is left in place, so an unchanged penalty is not removed
        // and re-added every tick. An amount of zero only removes the old modifier.
        if (current != null && Math.abs(current.m_22218_() - amount) <= 1.0e-9) {
            return;
        }
        if (current != null) {
            instance.m_22120_(id);
        }
        if (Math.abs(amount) > 1.0e-9) {
            instance.m_22118_(new AttributeModifier(id, name, amount,
                    AttributeModifier.Operation.MULTIPLY_TOTAL));
        }
    }

    private static void removeModifier(
            LivingEntity entity, Attribute attribute, UUID id) {
        AttributeInstance instance = entity.m_21051_(attribute);
        if (instance != null) {
            instance.m_22120_(id);
        }
    }

    private static double ramp(double value, double start, double end) {
        return clamp01((value - start) / Math.max(1.0e-6, end - start));
    }

    private static double clamp01(double value) {
        return clamp(value, 0.0, 1.0);
    }

    private static double clamp(double value, double minimum, double maximum) {
        // Non-finite values, NaN included, become the maximum. A bad final multiplier therefore
        // means no penalty, while a bad input inside ramp or limbLoad means full load.
        if (!Double.isFinite(value)) {
            return maximum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }
}
