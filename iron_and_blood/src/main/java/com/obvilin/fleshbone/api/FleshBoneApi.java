package com.obvilin.fleshbone.api;

import com.obvilin.fleshbone.anatomy.BodyDownedManager;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.anatomy.LegMobility;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.DressingType;

import java.util.Arrays;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;

/**
 * Read-only public inspection of an entity's body state.
 */
public final class FleshBoneApi
{
    private FleshBoneApi() { }

    /** Returns a detached snapshot for one body part. */
    public static Optional<PartStatus> status(LivingEntity entity, BodyPart part)
    {
        return BodyCapabilities.get(entity).map(data -> snapshot(data.part(part)));
    }

    /** Total bleeding of the body. A value of zero means no tracked bleeding. */
    public static double totalBleeding(LivingEntity entity)
    {
        return BodyCapabilities.get(entity).map(IBodyData::totalBleeding).orElse(0.0);
    }

    public static boolean disabled(LivingEntity entity, BodyPart part)
    {
        return BodyCapabilities.get(entity).map(data -> data.part(part).disabled()).orElse(false);
    }

    public static boolean disabled(LivingEntity entity, String internalBodyPartName)
    {
        // An unknown name maps to null and reports not disabled.
        BodyPart part = BodyPart.fromName(internalBodyPartName, null);
        return part != null && disabled(entity, part);
    }

    public static boolean bothArmsDisabled(LivingEntity entity)
    {
        return disabled(entity, BodyPart.LEFT_ARM) && disabled(entity, BodyPart.RIGHT_ARM);
    }

    /** Injury percent of one internal part, or zero for an unknown part name. */
    public static double injury(LivingEntity entity, String internalBodyPartName)
    {
        BodyPart part = BodyPart.fromName(internalBodyPartName, null);
        return part == null ? 0.0 : BodyCapabilities.get(entity)
                .map(data -> data.part(part).injuryPercent()).orElse(0.0);
    }

    /** Number of parts currently dressed with a {@link DressingType#TOURNIQUET}. */
    public static int tourniquetCount(LivingEntity entity)
    {
        // This counts parts that carry a tourniquet, not items. The stream's long count is
        // narrowed to int.
        return BodyCapabilities.get(entity)
                .map(data -> (int) data.parts().values().stream()
                        .filter(part -> part.dressing() == DressingType.TOURNIQUET)
                        .count()).orElse(0);
    }

    /**
     * Impairment tier from 0 (none) to 3 (heaviest).
     */
    public static int impairmentTier(LivingEntity entity)
    {
        return BodyCapabilities.get(entity).map(FleshBoneApi::woundedLevel).orElse(0);
    }

    /**
     * Systemic blood loss as a ratio of the summed part maximum health, clamped to {@code [0, 1]}.
     */
    public static double systemicBloodLossRatio(LivingEntity entity)
    {
        return BodyCapabilities.get(entity).map(data ->
        {
            // Math.max(1.0, maxHp) keeps the division finite when the parts' total max health is
            // zero or there are no parts. For example, 10 lost of 40 total gives 0.25.
            double maxHp = data.parts().values().stream()
                    .mapToDouble(part -> part.maxHealth())
                    .sum();
            return clamp01(data.systemicBloodLossHp()
                    / Math.max(1.0, maxHp));
        }).orElse(0.0);
    }

    /** Wound level from 0 to 3; same value as {@link #impairmentTier(LivingEntity)}. */
    public static int woundedLevel(LivingEntity entity)
    {
        return BodyCapabilities.get(entity).map(FleshBoneApi::woundedLevel).orElse(0);
    }

    /**
     * Downed state as reported by {@link BodyDownedManager}.
     */
    public static boolean isDowned(LivingEntity entity)
    {
        return BodyCapabilities.get(entity)
                .map(data -> BodyDownedManager.isDowned(entity, data))
                .orElse(false);
    }

    /**
     * True when either leg is disabled. For horses a disabled front limb also prevents sprinting.
     */
    public static boolean sprintDisabledByLegInjury(LivingEntity entity)
    {
        return BodyCapabilities.get(entity)
                .map(data ->
                {
                    boolean legsDisabled = data.part(BodyPart.LEFT_LEG).disabled()
                            || data.part(BodyPart.RIGHT_LEG).disabled();

                    // For non-horses only the legs matter. Horses also count both arm parts as
                    // front limbs.
                    if (!(entity instanceof AbstractHorse))
                    {
                        return legsDisabled;
                    }

                    return legsDisabled
                            || data.part(BodyPart.LEFT_ARM).disabled()
                            || data.part(BodyPart.RIGHT_ARM).disabled();
                })
                .orElse(false);
    }

    /**
     * True when {@link LegMobility} forbids jumping. Always false for horses.
     */
    public static boolean jumpDisabledByLegInjury(LivingEntity entity)
    {
        return BodyCapabilities.get(entity)
                .map(data -> !(entity instanceof AbstractHorse)
                        && LegMobility.jumpForbidden(data))
                .orElse(false);
    }

    /**
     * Sprint stamina drain multiplier in {@code [1, 3]}, driven by paired limb injury and the
     * number of disabled limbs.
     */
    public static double sprintStaminaCostMultiplier(LivingEntity entity)
    {
        return BodyCapabilities.get(entity).map(data ->
        {
            if (entity instanceof AbstractHorse)
            {
                // For horses, all four limbs count, with the worst-injured limb weighted most.
                double[] limbInjuries =
                {
                    data.part(BodyPart.LEFT_ARM).injuryPercent(),
                    data.part(BodyPart.RIGHT_ARM).injuryPercent(),
                    data.part(BodyPart.LEFT_LEG).injuryPercent(),
                    data.part(BodyPart.RIGHT_LEG).injuryPercent()
                };
                // After the ascending sort, index 3 is the most injured limb. The weights 0.55,
                // 0.25, 0.10 and 0.10 sum to 1.
                Arrays.sort(limbInjuries);

                // Sorted ascending: the most injured limb weighs most, the two least injured
                // limbs weigh least.
                double pairedInjury = clamp01(
                        limbInjuries[3] / 100.0 * 0.55
                                + limbInjuries[2] / 100.0 * 0.25
                                + limbInjuries[1] / 100.0 * 0.10
                                + limbInjuries[0] / 100.0 * 0.10);

                // Each disabled limb adds 0.20. With pairedInjury at 1 and four disabled limbs the
                // result reaches exactly 3.0. One limb at 100 and the rest at 0 gives 1 + 0.66 =
                // 1.66.
                int disabledLimbs = 0;
                for (BodyPart limb : new BodyPart[]
                {
                    BodyPart.LEFT_ARM,
                    BodyPart.RIGHT_ARM,
                    BodyPart.LEFT_LEG,
                    BodyPart.RIGHT_LEG
                })
                {
                    if (data.part(limb).disabled())
                    {
                        disabledLimbs++;
                    }
                }

                return Math.max(1.0,
                        Math.min(3.0, 1.0 + pairedInjury * 1.20 + disabledLimbs * 0.20));
            }

            var leftLeg = data.part(BodyPart.LEFT_LEG);
            var rightLeg = data.part(BodyPart.RIGHT_LEG);
            // worseLegInjury is the higher of the two leg injuries and weighs 0.65. For example,
            // injuries of 80 and 20 give 0.59, so the multiplier is about 1.71 before disabled
            // legs.
            double worseLegInjury = Math.max(leftLeg.injuryPercent(),
                    rightLeg.injuryPercent()) / 100.0;
            double milderLegInjury = Math.min(leftLeg.injuryPercent(),
                    rightLeg.injuryPercent()) / 100.0;
            double pairedInjury = clamp01(worseLegInjury * 0.65 + milderLegInjury * 0.35);
            // Each disabled leg adds 0.35, so the non-horse maximum is 1 + 1.2 + 0.7 = 2.9.
            int disabledLegs = (leftLeg.disabled() ? 1 : 0)
                    + (rightLeg.disabled() ? 1 : 0);

            return Math.max(1.0,
                    Math.min(3.0, 1.0 + pairedInjury * 1.20 + disabledLegs * 0.35));
        }).orElse(1.0);
    }

    /**
     * Checks run from the heaviest tier down, and the first match wins. vital is the worse of head
     * and torso. worstLimb ignores head and torso. weightedInjury sums each part's injury times
     * its healthRatio. For example, a head at 60 gives tier 2.
     */
    private static int woundedLevel(IBodyData data)
    {
        double head = data.part(BodyPart.HEAD).injuryPercent();
        double torso = data.part(BodyPart.TORSO).injuryPercent();
        double worstLimb = data.parts().entrySet().stream()
                .filter(entry -> entry.getKey() != BodyPart.HEAD && entry.getKey() != BodyPart.TORSO)
                .mapToDouble(entry -> entry.getValue().injuryPercent())
                .max()
                .orElse(0.0);
        double weightedInjury = data.parts().entrySet().stream()
                .mapToDouble(entry -> entry.getValue().injuryPercent()
                        * entry.getKey().healthRatio())
                .sum();
        double vital = Math.max(head, torso);

        if (vital >= 80.0 || weightedInjury >= 85.0)
        {
            return 3;
        }

        if (vital >= 55.0 || worstLimb >= 80.0 || weightedInjury >= 60.0)
        {
            return 2;
        }

        if (vital >= 28.0 || worstLimb >= 55.0 || weightedInjury >= 35.0)
        {
            return 1;
        }

        return 0;
    }

    private static double clamp01(double value)
    {
        return Math.max(0.0, Math.min(1.0, value));
    }

    /**
     * The record holds values read at call time, so later body changes do not show up in it.
     */
    private static PartStatus snapshot(BodyPartState state)
    {
        return new PartStatus(state.part(), state.damage(), state.maxHealth(),
                state.injuryPercent(), state.bleeding(), state.disabled(), state.destroyed());
    }

    /**
     * Injury, bleeding and disability state of one internal body part.
     */
    public record PartStatus(BodyPart part,
                             double damage,
                             double maxHealth,
                             double injuryPercent,
                             double bleeding,
                             boolean disabled,
                             boolean destroyed) { }
}
