/*
 * Enforces minimum durations for the f_19615_ effect and for burning while the
 * persistent-durations config is on. onEffectAdded replaces a newly added f_19615_ instance with a
 * longer copy when its duration is below a minimum that grows with the amplifier. tickBurning
 * raises the fire counter m_20094_ to a configured minimum whenever it sees a new or renewed
 * ignition. It keeps each entity's last seen counter in LAST_FIRE_TICKS between calls, so it must
 * run once per tick to tell a natural countdown from a reignition. Seconds are converted to ticks
 * by rounding up at 20 ticks per second.
 */
package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;

public final class PersistentHarmfulEffectManager {
    static final int TICKS_PER_SECOND = 20;
    /**
     * Keys are held weakly, so an entity that is no longer referenced elsewhere can be collected
     * without being removed here.
     */
    private static final Map<LivingEntity, Integer> LAST_FIRE_TICKS = new WeakHashMap<>();

    private PersistentHarmfulEffectManager() {}

    public static void onEffectAdded(LivingEntity entity, MobEffectInstance instance) {
        if (entity == null
                || instance == null
                || entity.m_9236_().f_46443_
                || !ObviLinConfig.ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS.get()
                || instance.m_267577_()
        ) {
            return;
        }

        MobEffect effect = instance.m_19544_();
        if (effect == MobEffects.f_19615_) {
            double baseSeconds = ObviLinConfig.WITHER_MINIMUM_DURATION_SECONDS.get();
            double additionalSeconds = ObviLinConfig.WITHER_ADDITIONAL_DURATION_PER_LEVEL_SECONDS.get();
            int minimumTicks = scaledMinimumTicks(baseSeconds, additionalSeconds, instance.m_19564_());
            // This only ever lengthens the effect: an instance already at or above the minimum is
            // left alone, and a 0-tick minimum, from zero or negative config values, never
            // triggers.
            if (minimumTicks <= instance.m_19557_()) {
                return;
            }
            // The replacement keeps the current amplifier and the instance's three remaining
            // constructor values, so only the duration differs.
            instance.m_19558_(new MobEffectInstance(
                    effect,
                    minimumTicks,
                    instance.m_19564_(),
                    instance.m_19571_(),
                    instance.m_19572_(),
                    instance.m_19575_()
            ));
        }
    }

    public static void tickBurning(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        // While the config is off the tracking is cleared, so the first ignition seen after
        // re-enabling counts as new; a fire counter that rises again counts as a reignition.
        if (!ObviLinConfig.ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS.get()) {
            LAST_FIRE_TICKS.remove(entity);
            return;
        }

        int currentTicks = entity.m_20094_();
        // An extinguished entity drops its record, so the next fire is treated as a new ignition.
        if (currentTicks <= 0) {
            LAST_FIRE_TICKS.remove(entity);
            return;
        }

        Integer lastTicks = LAST_FIRE_TICKS.get(entity);
        boolean newIgnition = lastTicks == null;
        // A natural countdown lowers the counter by one per tick, so any value above last − 1
        // counts as re-applied fire. For example, with last 40, a reading of 39 is countdown,
        // while 60 is a reignition; 40, an unchanged counter, also counts as a reignition.
        boolean reignited = lastTicks != null && currentTicks > Math.max(0, lastTicks - 1);
        if (newIgnition || reignited) {
            int minimumTicks = secondsToTicks(ObviLinConfig.BURNING_MINIMUM_DURATION_SECONDS.get());
            // Fires already longer than the minimum keep their length.
            if (currentTicks < minimumTicks) {
                entity.m_7311_(minimumTicks);
                currentTicks = minimumTicks;
            }
        }
        // The value is stored after any boost, so the next tick compares against the boosted
        // counter and does not mistake the boost for another reignition.
        LAST_FIRE_TICKS.put(entity, currentTicks);
    }

    /**
     * Negative inputs count as zero. For example, base 4 s, 2 s per level and amplifier 2 give 4 +
     * 2×2 = 8 s, which is 160 ticks.
     */
    static int scaledMinimumTicks(double baseSeconds, double additionalSeconds, int amplifier) {
        // Linear: each amplifier level adds a fixed number of seconds.
        double seconds = Math.max(0.0, baseSeconds)
                + Math.max(0, amplifier) * Math.max(0.0, additionalSeconds);
        return secondsToTicks(seconds);
    }

    static int secondsToTicks(double seconds) {
        if (!Double.isFinite(seconds) || seconds <= 0.0) {
            return 0;
        }
        // Rounding up means fractional seconds never shorten the minimum: 0.01 s becomes 1 tick
        // and 1.5 s becomes 30. Results at or above Integer.MAX_VALUE are pinned to it.
        double ticks = Math.ceil(seconds * TICKS_PER_SECOND);
        return ticks >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) ticks;
    }

    /**
     * Public wrapper, so other code can show the same rounded tick count that the enforcement
     * uses.
     */
    public static int secondsToTicksForDisplay(double seconds) {
        return secondsToTicks(seconds);
    }
}
