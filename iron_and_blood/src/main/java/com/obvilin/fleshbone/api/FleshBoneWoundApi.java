/*
 * Open-wound handling covers only bodies that are eligible, humanoid, able to bleed and carrying
 * body data. For any other entity each method returns 0 or false without touching state.
 * tickTreatment is the periodic step: it refreshes the body, adds tourniquet injury, lowers each
 * part's bleeding by dressing or clotting, deals the summed tourniquet damage as one health loss,
 * and then reports openWoundLevel.
 */
package com.obvilin.fleshbone.api;

import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.status.CanonicalHealthLoss;
import com.obvilin.status.ObviLinPhysiologicalDamage;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

public final class FleshBoneWoundApi
{
    private FleshBoneWoundApi() { }

    public static boolean tracksOpenWounds(LivingEntity entity)
    {
        return BodyEligibility.eligible(entity)
                && BodyEligibility.humanoid(entity)
                && BodyEligibility.canBleed(entity)
                && BodyCapabilities.get(entity).isPresent();
    }

    public static int openWoundLevel(LivingEntity entity)
    {
        if (!tracksOpenWounds(entity))
        {
            return 0;
        }

        return BodyCapabilities.get(entity)
                .map(data -> level(data.totalBleeding()))
                .orElse(0);
    }

    public static boolean applyPressure(LivingEntity entity)
    {
        if (!tracksOpenWounds(entity))
        {
            return false;
        }

        // Manual pressure is passed at a fixed 1.0 and the result of applyManualPressure is
        // returned as is.
        return BodyCapabilities.get(entity)
                .map(data -> data.applyManualPressure(1.0))
                .orElse(false);
    }

    public static int tickTreatment(LivingEntity entity, boolean playerPassiveClot)
    {
        if (!tracksOpenWounds(entity))
        {
            return 0;
        }

        BodyCapabilities.get(entity).ifPresent(data ->
        {
            // The refresh comes before any dressing timers or bleeding values are read in the
            // loop.
            data.refresh(entity.m_21233_());
            double tourniquetDamage = 0.0;

            for (BodyPartState part : data.parts().values())
            {
                DressingType dressing = part.dressing();

                // The first tourniquet damage comes at 4800 elapsed ticks. After that it repeats
                // every 2400 ticks (7200, 9600, and so on); this runs every 20 ticks, so each step
                // is caught by the one call within 20 ticks of it.
                if (dressing == DressingType.TOURNIQUET
                        && part.dressingElapsedTicks() >= 4800L
                        && part.dressingElapsedTicks() % 2400L < 20L)
                {
                    // The injury returned by each tourniquet part is summed and dealt once after
                    // the loop, so several tourniquets produce a single health-loss call.
                    tourniquetDamage += part.injure(1.0, 0.0);
                }

                if (dressing == DressingType.LINEN_BANDAGE)
                {
                    // For example, an effectiveness of 0.5 reduces bleeding by 0.0275 here; a
                    // treated dressing at the same effectiveness reduces it by 0.29.
                    part.reduceBleeding(0.010 + part.dressingEffectiveness() * 0.035);
                }
                else if (dressing == DressingType.TREATED)
                {
                    part.reduceBleeding(0.18 + part.dressingEffectiveness() * 0.22);
                }
                else if (entity instanceof Player)
                {
                    // Undressed players clot only when the caller allows it, m_20142_() is false
                    // and effective bleeding is above 0.001, losing 0.15 per call.
                    if (playerPassiveClot && !entity.m_20142_()
                            && part.effectiveBleeding() > 0.001)
                    {
                        part.reduceBleeding(0.15);
                    }
                }
                else if (part.bleeding() > 0.0)
                {
                    // Non-player bodies clot on their own; seeping undead reduce bleeding faster.
                    part.reduceBleeding(
                            ObviLinStatusManager.hasSeepingUndeadBleeding(entity)
                                    ? 1.25
                                    : 0.35);
                }
            }

            // The summed damage is dealt only when there is some and m_6084_() holds for the
            // entity.
            if (tourniquetDamage > 0.0 && entity.m_6084_())
            {
                CanonicalHealthLoss.apply(entity, tourniquetDamage,
                        ObviLinPhysiologicalDamage.source(entity.m_9236_()));
            }
        });

        // The level is computed after this tick's reductions, so it reflects the lowered bleeding.
        return openWoundLevel(entity);
    }

    private static int level(double effectiveBleeding)
    {
        // The tiny margin above 3 keeps values that compute to 3 with rounding error at level 0.
        if (effectiveBleeding <= 3.000001)
        {
            return 0;
        }

        // Bleeding maps to a bucket of ceil(value / 10), clamped to 0 through 10. For example,
        // 12.5 gives bucket 2 and level 1, 40.5 gives bucket 5 and level 2, and 91 gives bucket 10
        // and level 3. Anything above 100 stays at bucket 10.
        int dropBucket = Math.max(0, Math.min(10, (int)Math.ceil(effectiveBleeding / 10.0)));

        if (dropBucket >= 10)
        {
            return 3;
        }

        return dropBucket >= 5 ? 2 : 1;
    }
}
