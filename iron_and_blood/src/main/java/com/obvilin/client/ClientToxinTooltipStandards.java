/*
 * Adjusts a single effect type's duration as shown in tooltips, so it meets a minimum that grows
 * with the effect's level. Rules synced from the server take priority. Without them, the local
 * config is used. The duration model decides the backing duration for the given tooltip scale and
 * minimum.
 */
package com.obvilin.client;

import com.obvilin.combat.PersistentHarmfulEffectManager;
import com.obvilin.combat.ToxinTooltipDurationModel;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.network.ToxinStandardsSyncPacket;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;

public final class ClientToxinTooltipStandards {
    /**
     * Volatile, so a snapshot written by the packet handler is visible to whichever thread builds
     * tooltips. Null means no server rules are present.
     */
    private static volatile Snapshot serverSnapshot;

    private ClientToxinTooltipStandards() {
    }

    public static void installServerSnapshot(ToxinStandardsSyncPacket packet) {
        // Negative synced values become 0, so the minimum computed in standardize is never
        // negative.
        serverSnapshot = new Snapshot(
                packet.enabled(),
                Math.max(0, packet.minimumDurationTicks()),
                Math.max(0, packet.additionalDurationPerLevelTicks())
        );
    }

    public static void clearServerSnapshot() {
        serverSnapshot = null;
    }

    public static MobEffectInstance standardize(MobEffectInstance instance, float tooltipScale) {
        // Other effects and instances that pass the second check come back unchanged.
        if (instance == null || instance.m_19544_() != MobEffects.f_19614_ || instance.m_267577_()) {
            return instance;
        }
        Snapshot snapshot = currentSnapshot();
        if (!snapshot.enabled()) {
            return instance;
        }
        // Computed as a long so a large per-level value times the amplifier cannot overflow. For
        // example, 200 base + 2 × 100 per level gives 400 ticks. Results of Integer.MAX_VALUE or
        // more are capped.
        long minimum = snapshot.minimumDurationTicks()
                + (long) Math.max(0, instance.m_19564_())
                * snapshot.additionalDurationPerLevelTicks();
        int minimumTicks = minimum >= Integer.MAX_VALUE ? Integer.MAX_VALUE : (int) minimum;
        int backingDuration = ToxinTooltipDurationModel.standardizedBackingDuration(
                instance.m_19557_(),
                tooltipScale,
                minimumTicks
        );
        // Returns the same object when nothing changes, so callers can compare by identity.
        if (backingDuration == instance.m_19557_()) {
            return instance;
        }
        // The copy keeps the effect, amplifier and remaining flags; only the duration changes.
        return new MobEffectInstance(
                instance.m_19544_(),
                backingDuration,
                instance.m_19564_(),
                instance.m_19571_(),
                instance.m_19572_(),
                instance.m_19575_()
        );
    }

    private static Snapshot currentSnapshot() {
        Snapshot synced = serverSnapshot;
        if (synced != null) {
            return synced;
        }
        // Locally, both the persistent-duration toggle and the toxin dose toggle must be on.
        boolean enabled = ObviLinConfig.ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS.get()
                && ObviLinConfig.ENABLE_TOXIN_DOSE_SYSTEM.get();
        return new Snapshot(
                enabled,
                PersistentHarmfulEffectManager.secondsToTicksForDisplay(ObviLinConfig.POISON_MINIMUM_DURATION_SECONDS.get()),
                PersistentHarmfulEffectManager.secondsToTicksForDisplay(ObviLinConfig.POISON_ADDITIONAL_DURATION_PER_LEVEL_SECONDS.get())
        );
    }

    private record Snapshot(
            boolean enabled,
            int minimumDurationTicks,
            int additionalDurationPerLevelTicks
    ) {
    }
}
