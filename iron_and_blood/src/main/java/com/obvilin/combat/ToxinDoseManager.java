/*
 * Turns poison applications into dose packets stored in the entity's persistent data, and drives
 * the visible poison and the damage from them on each tick. onPoisonExposureAdded and addExposure
 * append a packet whose dose, absorption peak and expiry come from potency, delivery route and
 * config. tick reads the unexpired packets and computes the effective dose through
 * ToxinKineticsModel. It maps that dose to a tier, rewrites the POISON effect to match and
 * accumulates fractional damage. The packet list, duration stack count, damage remainder and
 * lethal start tick share one compound key, while two weak maps hold in-memory sync and
 * continuous-exposure state.
 */
package com.obvilin.combat;

import com.obvilin.api.OptionalFleshBoneBridge;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.status.CanonicalHealthLoss;
import com.obvilin.status.ObviLinStatusManager;
import com.obvilin.status.ObviLinToxinDamage;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.AreaEffectCloud;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/**
 * Tracks toxin exposure as dose packets with absorption, peak and expiry
 * times, and keeps the visible POISON effect in step with the dose tier.
 */
public final class ToxinDoseManager {
    /**
     * The presence of the root compound marks an entity as managed: tick,
     * suppressesVanillaPoisonTick and lethalStageReached test for it, and removing it ends
     * management.
     */
    private static final String ROOT = "ObviLinToxinDose";
    private static final String PACKETS = "Packets";
    private static final String DOSE = "Dose";
    private static final String ADMINISTERED_AT = "AdministeredAt";
    private static final String PEAK_AT = "PeakAt";
    private static final String EXPIRES_AT = "ExpiresAt";
    private static final String DAMAGE_REMAINDER = "DamageRemainder";
    private static final String DURATION_STACKS = "DurationStacks";
    private static final String SEVERE_SINCE = "SevereSince";

    /**
     * Upper bound on stored packets; compact merges the earliest-expiring pairs until the list
     * fits.
     */
    private static final int MAX_PACKETS = 64;
    /**
     * Damage is applied only in whole-point batches; fractions carry between ticks in
     * DAMAGE_REMAINDER.
     */
    private static final double DAMAGE_BATCH_HP = 1.0D;
    /**
     * A continuous source that hits again within 4 ticks of its last hit adds no dose, and a gap
     * of over 200 ticks restarts its repeat count.
     */
    private static final long CONTINUOUS_DEDUPE_TICKS = 4L;
    private static final long CONTINUOUS_RESET_TICKS = 200L;
    /**
     * Holds an entity while replaceVisiblePoison edits its poison, so the add, removal and expiry
     * hooks skip those edits instead of treating them as a new exposure or a cure.
     */
    private static final Map<LivingEntity, Boolean> INTERNAL_EFFECT_SYNC = new WeakHashMap<>();
    /**
     * Per target and per source UUID, this records the last hit tick and the hit count of
     * continuous exposures, which feed the repeated-exposure multiplier.
     */
    private static final Map<LivingEntity, Map<UUID, ExposureHistory>> CONTINUOUS_EXPOSURES = new WeakHashMap<>();

    private ToxinDoseManager() {
    }

    /** Converts an added poison effect into a dose packet. */
    public static void onPoisonExposureAdded(LivingEntity entity, MobEffectInstance effect, @Nullable Entity source) {
        // Only poison applied from outside is converted; effects flagged by m_267577_ and effects
        // this class applies itself are skipped.
        if (!enabled(entity) || effect == null || effect.m_19544_() != MobEffects.f_19614_
                || effect.m_267577_() || INTERNAL_EFFECT_SYNC.containsKey(entity)) {
            return;
        }

        // A blocked delivery adds nothing, but it creates the managed root if it is missing, so
        // the next tick strips the poison instead of adopting it as a fresh exposure.
        DeliveryProfile delivery = deliveryProfile(entity, source);
        if (delivery.rejected()) {
            markManagedEmptyIfAbsent(entity);
            return;
        }
        long now = entity.m_9236_().m_46467_();
        double continuousMultiplier = delivery.continuous()
                ? continuousExposureMultiplier(entity, source, now)
                : 1.0D;
        // A zero multiplier marks a deduplicated continuous hit and is handled like a rejection.
        if (continuousMultiplier <= 0.0D) {
            markManagedEmptyIfAbsent(entity);
            return;
        }
        // Amplifier 0 means potency 1, clamped to 1..MAX_TIER; for example, amplifier 2 gives
        // potency 3.
        int potency = Math.max(1, Math.min(ToxinDoseModel.MAX_TIER, effect.m_19564_() + 1));
        double durationDose = ToxinKineticsModel.durationDoseFactor(
                effect.m_19557_(),
                potency,
                ObviLinConfig.TOXIN_REFERENCE_DURATION_SECONDS.get(),
                ObviLinConfig.TOXIN_MINIMUM_DURATION_DOSE_FACTOR.get(),
                ObviLinConfig.TOXIN_MAXIMUM_DURATION_DOSE_FACTOR.get());
        // The dose multiplier is the product of the route, repetition and duration factors; the
        // route also scales the absorption time.
        addExposureInternal(entity, potency, delivery.doseMultiplier() * continuousMultiplier * durationDose,
                effect.m_19557_(), delivery.absorptionTimeMultiplier());
    }

    /** Adds one exposure packet and returns the resulting tier. */
    public static int addExposure(LivingEntity entity, int potencyLevel, double doseMultiplier, int requestedDurationTicks) {
        // Uses an unscaled absorption time; tick also calls this to adopt a poison that has no
        // managed state.
        return addExposureInternal(entity, potencyLevel, doseMultiplier, requestedDurationTicks, 1.0D);
    }

    private static int addExposureInternal(LivingEntity entity, int potencyLevel, double doseMultiplier, int requestedDurationTicks,
                                           double absorptionTimeMultiplier) {
        // Disabled entities and non-finite or non-positive multipliers return the current tier
        // without writing anything.
        if (!enabled(entity) || !Double.isFinite(doseMultiplier) || doseMultiplier <= 0.0D) {
            return activeTier(entity);
        }
        int potency = Math.max(1, Math.min(ToxinDoseModel.MAX_TIER, potencyLevel));
        // Multipliers above 10 are capped at 10.
        double requestedDose = ToxinDoseModel.doseForPotency(potency) * Math.min(10.0D, doseMultiplier);
        long now = entity.m_9236_().m_46467_();
        List<DosePacket> packets = readActivePackets(entity, now);
        double maxStored = ObviLinConfig.TOXIN_MAX_STORED_DOSE.get();
        // Dose is clipped to the room left under TOXIN_MAX_STORED_DOSE, measured on raw doses. For
        // example, a maximum of 100 with 80 stored accepts only 20 of a 30 request, and a full
        // store accepts 0.
        double accepted = Math.max(0.0D, Math.min(requestedDose, maxStored - totalRawDose(packets)));
        int minimum = PersistentHarmfulEffectManager.scaledMinimumTicks(
                ObviLinConfig.POISON_MINIMUM_DURATION_SECONDS.get(),
                ObviLinConfig.POISON_ADDITIONAL_DURATION_PER_LEVEL_SECONDS.get(),
                potency - 1);
        // The duration is the largest of 20 ticks, the requested duration and the configured
        // minimum scaled by potency.
        int duration = Math.max(20, Math.max(requestedDurationTicks, minimum));
        CompoundTag root = root(entity);
        // The stack count is at least the number of live packets and falls back to 0 once all have
        // expired, so a count left from an earlier bout is ignored.
        int previousDurationStacks = packets.isEmpty() ? 0 : Math.max(packets.size(), root.m_128451_(DURATION_STACKS));
        // The latest expiry among live packets, or now if there are none; nextExpiry extends from
        // it according to how many exposures have already stacked.
        long currentLastExpiry = packets.stream().mapToLong(DosePacket::expiresAt).max().orElse(now);
        long expiresAt = ToxinDurationStackModel.nextExpiry(
                now,
                currentLastExpiry,
                duration,
                previousDurationStacks,
                ObviLinConfig.TOXIN_DURATION_STACK_EXPONENT.get());
        // The increment saturates at Integer.MAX_VALUE instead of wrapping.
        root.m_128405_(DURATION_STACKS, previousDurationStacks == Integer.MAX_VALUE
                ? Integer.MAX_VALUE
                : previousDurationStacks + 1);
        saveRoot(entity, root);

        // The peak is clamped to the expiry, and safeAdd keeps now plus absorption from
        // overflowing. For example, 3 s of absorption with a 0.65 route factor gives round(39) =
        // 39 ticks.
        if (accepted > 1.0E-9D) {
            long absorptionTicks = Math.max(
                    0L,
                    Math.round(absorptionSeconds(potency) * 20.0D * Math.max(0.0D, absorptionTimeMultiplier)));
            long peakAt = Math.min(expiresAt, safeAdd(now, absorptionTicks));
            packets.add(new DosePacket(accepted, now, peakAt, expiresAt));
        } else if (!packets.isEmpty()) {
            int latestIndex = 0;
            for (int i = 1; i < packets.size(); ++i) {
                if (packets.get(i).expiresAt() > packets.get(latestIndex).expiresAt()) {
                    latestIndex = i;
                }
            }
            DosePacket latest = packets.get(latestIndex);
            packets.set(latestIndex, new DosePacket(latest.dose(), latest.administeredAt(), latest.peakAt(),
                    Math.max(latest.expiresAt(), expiresAt)));
        }
        compact(packets);
        writePackets(entity, packets);
        // The returned tier comes from the kinetic effective dose, not the raw stored dose.
        return ToxinDoseModel.tierForDose(effectiveDose(packets, now));
    }

    /** Per-tick update of the packets, the visible poison and the damage. */
    public static void tick(LivingEntity entity) {
        // Nothing runs for a null entity or when the level's f_46443_ flag is set.
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        // With the dose system switched off, all managed state is dropped on every tick.
        if (!ObviLinConfig.ENABLE_TOXIN_DOSE_SYSTEM.get()) {
            clear(entity);
            return;
        }

        CompoundTag persistent = entity.getPersistentData();
        // Read before any writes, since addExposure below may create the root during this tick.
        boolean managedBeforeTick = persistent.m_128425_(ROOT, 10);
        long now = entity.m_9236_().m_46467_();
        List<DosePacket> packets = readActivePackets(entity, now);
        MobEffectInstance vanilla = entity.m_21124_(MobEffects.f_19614_);

        if (packets.isEmpty() && !managedBeforeTick && vanilla != null && !vanilla.m_267577_()) {
            // Poison present without managed state: adopt it as an exposure.
            addExposure(entity, vanilla.m_19564_() + 1, 1.0D, vanilla.m_19557_());
            packets = readActivePackets(entity, now);
        }

        // With no live packets, a poison that was managed is removed rather than left to run as
        // vanilla, and the root is deleted, which ends management.
        if (packets.isEmpty()) {
            if (managedBeforeTick && vanilla != null && !vanilla.m_267577_()) {
                replaceVisiblePoison(entity, 0, 0, vanilla);
            }
            persistent.m_128473_(ROOT);
            return;
        }

        // Rewriting the list drops expired packets from storage.
        writePackets(entity, packets);
        double effectiveDose = effectiveDose(packets, now);
        int tier = ToxinDoseModel.tierForDose(effectiveDose);
        // An effective dose below the first tier removes the visible poison but keeps the packets
        // for later ticks.
        if (tier <= 0) {
            replaceVisiblePoison(entity, 0, 0, vanilla);
            return;
        }

        // The visible duration is the time until the tier next changes, clamped to
        // 1..Integer.MAX_VALUE ticks, so the effect's countdown follows the kinetics.
        long transition = ToxinKineticsModel.nextTierTransition(packetModels(packets), tier, now, initialAbsorbedFraction());
        int remaining = (int) Math.max(1L, Math.min(Integer.MAX_VALUE, transition - now));
        syncVisiblePoison(entity, tier, remaining);
        accumulateDamage(entity, effectiveDose, tier, now);
    }

    public static boolean suppressesVanillaPoisonTick(LivingEntity entity) {
        // Also true for the empty managed state left by rejected or deduplicated exposures.
        return enabled(entity) && entity.getPersistentData().m_128425_(ROOT, 10);
    }

    public static double activeDose(LivingEntity entity) {
        // Returns the effective dose, not the raw dose; 0 for a null entity or when f_46443_ is
        // set.
        if (entity == null || entity.m_9236_().f_46443_) {
            return 0.0D;
        }
        long now = entity.m_9236_().m_46467_();
        return effectiveDose(readActivePackets(entity, now), now);
    }

    public static int activeTier(LivingEntity entity) {
        return ToxinDoseModel.tierForDose(activeDose(entity));
    }

    /** True once the lethal tier has been held for the configured grace period. */
    public static boolean lethalStageReached(LivingEntity entity) {
        // Only reads SEVERE_SINCE, which accumulateDamage records, so this stays false until a
        // severe tick has stored it.
        if (entity == null || entity.m_9236_().f_46443_ || !entity.getPersistentData().m_128425_(ROOT, 10)) {
            return false;
        }
        int lethalTier = ObviLinConfig.TOXIN_LETHAL_TIER.get();
        if (lethalTier <= 0 || activeTier(entity) < lethalTier) {
            return false;
        }
        CompoundTag toxin = entity.getPersistentData().m_128469_(ROOT);
        if (!toxin.m_128425_(SEVERE_SINCE, 4)) {
            return false;
        }
        long graceTicks = Math.max(0L, Math.round(ObviLinConfig.TOXIN_LETHAL_GRACE_SECONDS.get() * 20.0D));
        return entity.m_9236_().m_46467_() - toxin.m_128454_(SEVERE_SINCE) >= graceTicks;
    }

    public static void clear(LivingEntity entity) {
        if (entity == null) {
            return;
        }
        // Drops the persisted root, the sync flag, the exposure history and the delivery tracker's
        // state together.
        entity.getPersistentData().m_128473_(ROOT);
        INTERNAL_EFFECT_SYNC.remove(entity);
        CONTINUOUS_EXPOSURES.remove(entity);
        ToxinDeliveryTracker.clear(entity);
    }

    /** Poison removed from outside clears the managed toxin state. */
    public static void onEffectRemoved(LivingEntity entity, @Nullable MobEffect effect) {
        // Removals made inside replaceVisiblePoison are ignored through the sync flag.
        if (entity == null || effect != MobEffects.f_19614_ || INTERNAL_EFFECT_SYNC.containsKey(entity)) {
            return;
        }
        clear(entity);
    }

    /** On poison expiry the state is cleared only when no packets are still active. */
    public static void onEffectExpired(LivingEntity entity, @Nullable MobEffect effect) {
        if (entity == null || effect != MobEffects.f_19614_ || INTERNAL_EFFECT_SYNC.containsKey(entity)) {
            return;
        }
        // The visible poison only lasts until the next tier change, so it can expire while packets
        // remain; state is kept in that case, and the next tick reapplies the effect.
        if (readActivePackets(entity, entity.m_9236_().m_46467_()).isEmpty()) {
            clear(entity);
        }
    }

    /** Copies the managed toxin state to a replacement entity. */
    public static void copy(LivingEntity original, LivingEntity replacement) {
        if (original == null || replacement == null) {
            return;
        }
        CompoundTag source = original.getPersistentData();
        if (!source.m_128425_(ROOT, 10)) {
            return;
        }
        // Only the persisted root is carried over; the weak-map state of the original is not.
        replacement.getPersistentData().m_128365_(ROOT, source.m_128469_(ROOT).m_6426_());
    }

    private static void accumulateDamage(LivingEntity entity, double effectiveDose, int tier, long now) {
        // Converts the per-second rate into per-tick damage, stores the fractions and applies
        // whole points only.
        if (tier <= 0 || effectiveDose <= 0.0D || !entity.m_6084_()) {
            return;
        }
        CompoundTag root = root(entity);
        // Updated first, so SEVERE_SINCE is recorded on the first severe tick even when no damage
        // is dealt.
        boolean lethal = updateLethalState(root, tier, now);

        // The rate is scaled by two balance multipliers, the boss multiplier and a blood-loss
        // bonus. For example, a bonus maximum of 0.5 at half blood loss gives ×1.25.
        double rate = ToxinKineticsModel.damageRate(effectiveDose, configuredDamageRates());
        rate *= ObviLinConfig.EXTERNAL_DAMAGE_BALANCE_MULTIPLIER.get();
        rate *= ObviLinConfig.SYSTEMIC_DAMAGE_BALANCE_MULTIPLIER.get();
        // Scale by the boss profile's damage-taken multiplier.
        rate *= BossProfileResolver.damageTakenMultiplier(entity);
        double bloodLoss = Math.max(0.0D, Math.min(1.0D, OptionalFleshBoneBridge.systemicBloodLossRatio(entity)));
        rate *= 1.0D + bloodLoss * ObviLinConfig.TOXIN_BLOOD_LOSS_DAMAGE_BONUS_MAX.get();
        // Per-tick share of the rate: 2 per second adds 0.1 per tick to the stored remainder.
        double carry = Math.max(0.0D, root.m_128459_(DAMAGE_REMAINDER)) + Math.max(0.0D, rate) / 20.0D;
        if (!lethal && entity.m_21223_() < 2.0F) {
            // Before the lethal stage the last hit point is spared; only a
            // sub-point remainder is kept.
            root.m_128347_(DAMAGE_REMAINDER, Math.min(0.999999D, carry));
            saveRoot(entity, root);
            return;
        }
        FractionalDamageAccumulator.DamageBatch batch =
                FractionalDamageAccumulator.add(0.0D, carry, DAMAGE_BATCH_HP);
        // Less than one whole point emitted means nothing is due yet, so only the remainder is
        // stored.
        if (batch.emitted() < DAMAGE_BATCH_HP) {
            root.m_128347_(DAMAGE_REMAINDER, batch.remainder());
            saveRoot(entity, root);
            return;
        }

        // Before the lethal stage damage stops at one hit point; once lethal
        // the whole batch may be applied.
        double safeDamage = lethal
                ? batch.emitted()
                : Math.floor(Math.max(0.0D, entity.m_21223_() - 1.0F));
        // For example, with health 3.4 before the lethal stage and a batch of 3, the cap is
        // floor(2.4) = 2, so 2 is applied and 1 is carried.
        double applied = Math.min(batch.emitted(), safeDamage);
        // When the cap allows less than one point, the carry is trimmed just under one point and
        // the excess is dropped.
        if (applied < DAMAGE_BATCH_HP) {
            root.m_128347_(DAMAGE_REMAINDER, Math.min(0.999999D, carry));
            saveRoot(entity, root);
            return;
        }
        // SEVERE_SINCE and the remainder are persisted before the health loss call, whatever that
        // call does.
        saveRoot(entity, root);
        // Damage withheld from the batch is carried over with the remainder.
        if (CanonicalHealthLoss.apply(entity, applied, ObviLinToxinDamage.source(entity.m_9236_()))) {
            // The remainder gains the part of the batch that was withheld by the cap.
            root.m_128347_(DAMAGE_REMAINDER, batch.remainder() + Math.max(0.0D, batch.emitted() - applied));
        } else {
            // Health loss was not applied; keep the carry, capped.
            root.m_128347_(DAMAGE_REMAINDER, Math.min(42.0D, carry));
        }
        saveRoot(entity, root);
    }

    /**
     * SEVERE_SINCE is cleared whenever the tier falls below lethal, so the grace period restarts
     * on each severe bout, and a lethal tier of 0 or less disables it. For example, a 5 s grace
     * means lethal from SEVERE_SINCE + 100 ticks.
     */
    private static boolean updateLethalState(CompoundTag root, int tier, long now) {
        int lethalTier = ObviLinConfig.TOXIN_LETHAL_TIER.get();
        if (lethalTier <= 0 || tier < lethalTier) {
            root.m_128473_(SEVERE_SINCE);
            return false;
        }
        if (!root.m_128425_(SEVERE_SINCE, 4)) {
            root.m_128356_(SEVERE_SINCE, now);
        }
        long graceTicks = Math.max(0L, Math.round(ObviLinConfig.TOXIN_LETHAL_GRACE_SECONDS.get() * 20.0D));
        return now - root.m_128454_(SEVERE_SINCE) >= graceTicks;
    }

    private static double[] configuredDamageRates() {
        // Passes the six configured per-second rates, in the order of their numbered settings, to
        // damageRate.
        return new double[]{
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_1.get(),
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_2.get(),
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_3.get(),
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_4.get(),
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_5.get(),
                ObviLinConfig.TOXIN_DAMAGE_PER_SECOND_6.get()};
    }

    private static double absorptionSeconds(int tier) {
        // Tiers outside 1..MAX_TIER are clamped, and anything past 5 uses the sixth setting.
        return switch (Math.max(1, Math.min(ToxinDoseModel.MAX_TIER, tier))) {
            case 1 -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_1.get();
            case 2 -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_2.get();
            case 3 -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_3.get();
            case 4 -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_4.get();
            case 5 -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_5.get();
            default -> ObviLinConfig.TOXIN_ABSORPTION_SECONDS_6.get();
        };
    }

    private static void syncVisiblePoison(LivingEntity entity, int tier, int duration) {
        MobEffectInstance current = entity.m_21124_(MobEffects.f_19614_);
        // At the same amplifier and within 2 ticks of the target duration, the effect is left
        // alone, so it is not replaced on every tick.
        if (current != null && current.m_19564_() + 1 == tier && Math.abs(current.m_19557_() - duration) <= 2) {
            return;
        }
        replaceVisiblePoison(entity, tier, duration, current);
    }

    private static void replaceVisiblePoison(LivingEntity entity, int tier, int duration, @Nullable MobEffectInstance previous) {
        // The flag is set in try/finally, so the hooks fired by removing and re-adding poison are
        // ignored, and it is cleared even if those calls throw.
        INTERNAL_EFFECT_SYNC.put(entity, Boolean.TRUE);
        try {
            if (previous != null) {
                entity.m_21195_(MobEffects.f_19614_);
            }
            // A tier or duration of 0 only removes the effect.
            if (tier > 0 && duration > 0) {
                // The three flags are taken from the previous effect; with none, the first is
                // false and the other two are true.
                entity.m_7292_(new MobEffectInstance(MobEffects.f_19614_, duration, tier - 1,
                        previous != null && previous.m_19571_(),
                        previous == null || previous.m_19572_(),
                        previous == null || previous.m_19575_()));
            }
        } finally {
            INTERNAL_EFFECT_SYNC.remove(entity);
        }
    }

    private static List<DosePacket> readActivePackets(LivingEntity entity, long now) {
        List<DosePacket> result = new ArrayList<>();
        // Expired, non-finite and near-zero packets are skipped, and missing timestamps default to
        // now.
        CompoundTag root = entity.getPersistentData().m_128469_(ROOT);
        ListTag list = root.m_128437_(PACKETS, 10);
        for (Tag raw : list) {
            // The cast relies on the list being requested with element type 10 (compound).
            CompoundTag tag = (CompoundTag) raw;
            double dose = tag.m_128459_(DOSE);
            long expiresAt = tag.m_128454_(EXPIRES_AT);
            if (Double.isFinite(dose) && dose > 1.0E-9D && expiresAt > now) {
                long administeredAt = tag.m_128425_(ADMINISTERED_AT, 4) ? tag.m_128454_(ADMINISTERED_AT) : now;
                long peakAt = tag.m_128425_(PEAK_AT, 4) ? tag.m_128454_(PEAK_AT) : now;
                // Timestamps are reordered so that administeredAt <= peakAt <= expiresAt.
                administeredAt = Math.min(administeredAt, expiresAt);
                peakAt = Math.max(administeredAt, Math.min(peakAt, expiresAt));
                result.add(new DosePacket(dose, administeredAt, peakAt, expiresAt));
            }
        }
        return result;
    }

    private static void writePackets(LivingEntity entity, List<DosePacket> packets) {
        // Replaces the whole stored list with the given packets.
        CompoundTag root = root(entity);
        ListTag list = new ListTag();
        for (DosePacket packet : packets) {
            CompoundTag tag = new CompoundTag();
            tag.m_128347_(DOSE, packet.dose());
            tag.m_128356_(ADMINISTERED_AT, packet.administeredAt());
            tag.m_128356_(PEAK_AT, packet.peakAt());
            tag.m_128356_(EXPIRES_AT, packet.expiresAt());
            list.add(tag);
        }
        root.m_128365_(PACKETS, list);
        saveRoot(entity, root);
    }

    private static CompoundTag root(LivingEntity entity) {
        return entity.getPersistentData().m_128469_(ROOT);
    }

    private static void saveRoot(LivingEntity entity, CompoundTag root) {
        // Putting the root back stores the changes even when the read created a new compound for
        // it.
        entity.getPersistentData().m_128365_(ROOT, root);
    }

    /** Persist an empty managed state without turning it into an active poison. */
    private static void markManagedEmpty(LivingEntity entity) {
        CompoundTag root = root(entity);
        // Counters are reset as well, so a later exposure starts with zero stacks and no carried
        // damage.
        root.m_128365_(PACKETS, new ListTag());
        root.m_128405_(DURATION_STACKS, 0);
        root.m_128473_(DAMAGE_REMAINDER);
        root.m_128473_(SEVERE_SINCE);
        saveRoot(entity, root);
    }

    private static void markManagedEmptyIfAbsent(LivingEntity entity) {
        if (!entity.getPersistentData().m_128425_(ROOT, 10)) {
            markManagedEmpty(entity);
        }
    }

    private static void compact(List<DosePacket> packets) {
        // The two earliest-expiring packets merge into one with the summed dose, the earliest
        // administration, the latest peak and the latest expiry, repeating until at most 64
        // remain. The total dose is kept while its timing broadens.
        packets.sort(Comparator.comparingLong(DosePacket::expiresAt));
        while (packets.size() > MAX_PACKETS) {
            DosePacket first = packets.remove(0);
            DosePacket second = packets.remove(0);
            packets.add(new DosePacket(
                    first.dose() + second.dose(),
                    Math.min(first.administeredAt(), second.administeredAt()),
                    Math.max(first.peakAt(), second.peakAt()),
                    Math.max(first.expiresAt(), second.expiresAt())));
            packets.sort(Comparator.comparingLong(DosePacket::expiresAt));
        }
    }

    private static double totalRawDose(List<DosePacket> packets) {
        // The raw sum ignores kinetics; it bounds storage, while effectiveDose drives the tier and
        // the damage.
        return packets.stream().mapToDouble(DosePacket::dose).sum();
    }

    private static double effectiveDose(List<DosePacket> packets, long now) {
        return ToxinKineticsModel.totalEffectiveDose(packetModels(packets), now, initialAbsorbedFraction());
    }

    private static List<ToxinKineticsModel.Packet> packetModels(List<DosePacket> packets) {
        List<ToxinKineticsModel.Packet> models = new ArrayList<>(packets.size());
        for (DosePacket packet : packets) {
            models.add(new ToxinKineticsModel.Packet(packet.dose(), packet.administeredAt(), packet.peakAt(), packet.expiresAt()));
        }
        return models;
    }

    private static double initialAbsorbedFraction() {
        return ObviLinConfig.TOXIN_INITIAL_ABSORBED_FRACTION.get();
    }

    private static DeliveryProfile deliveryProfile(LivingEntity target, @Nullable Entity source) {
        // Order matters: continuous sources bypass the contact tracker. Otherwise the consumed
        // contact decides between blocked, wounded, indirect (another entity as source) and
        // direct. Wounded delivery absorbs in 0.65 of the time and continuous delivery in 1.25.
        if (isContinuousSource(source)) {
            return new DeliveryProfile(ObviLinConfig.TOXIN_AREA_DOSE_MULTIPLIER.get(), 1.25D, true, false);
        }
        ToxinDeliveryTracker.ContactResult contact = ToxinDeliveryTracker.consume(target, source);
        if (contact.status() == ToxinDeliveryTracker.Status.BLOCKED) {
            return DeliveryProfile.REJECTED;
        }
        if (contact.status() == ToxinDeliveryTracker.Status.WOUNDED) {
            return new DeliveryProfile(1.0D, 0.65D, false, false);
        }
        if (source != null && source != target) {
            return new DeliveryProfile(ObviLinConfig.TOXIN_INDIRECT_DOSE_MULTIPLIER.get(), 0.85D, false, false);
        }
        return new DeliveryProfile(1.0D, 1.0D, false, false);
    }

    private static boolean isContinuousSource(@Nullable Entity source) {
        if (source == null) {
            return false;
        }
        // Besides AreaEffectCloud, any entity whose registry id path contains one of these words
        // counts as continuous.
        if (source instanceof AreaEffectCloud) {
            return true;
        }
        String path = EntityType.m_20613_(source.m_6095_()).m_135815_();
        return path.contains("cloud") || path.contains("mist") || path.contains("gas")
                || path.contains("aura") || path.contains("field");
    }

    private static double continuousExposureMultiplier(LivingEntity target, @Nullable Entity source, long now) {
        // A null source gets no repeat scaling.
        if (source == null) {
            return 1.0D;
        }
        Map<UUID, ExposureHistory> histories = CONTINUOUS_EXPOSURES.computeIfAbsent(target, ignored -> new HashMap<>());
        // Entries idle for over 200 ticks are purged first. For example, hits at ticks 0, 10 and
        // 20 give counts 1, 2 and 3, scaled for 0, 1 and 2 prior repeats, and a hit at 22 returns
        // 0.
        histories.entrySet().removeIf(entry -> now - entry.getValue().lastTick() > CONTINUOUS_RESET_TICKS);
        UUID id = source.m_20148_();
        ExposureHistory previous = histories.get(id);
        if (previous != null && now - previous.lastTick() <= CONTINUOUS_DEDUPE_TICKS) {
            return 0.0D;
        }
        int previousCount = previous == null || now - previous.lastTick() > CONTINUOUS_RESET_TICKS
                ? 0 : previous.count();
        int count = previousCount == Integer.MAX_VALUE ? Integer.MAX_VALUE : previousCount + 1;
        histories.put(id, new ExposureHistory(now, count));
        return ToxinKineticsModel.repeatedExposureMultiplier(count - 1);
    }

    private static long safeAdd(long base, long addition) {
        // Non-positive additions leave the base unchanged; otherwise the sum saturates at
        // Long.MAX_VALUE.
        if (addition <= 0L) {
            return base;
        }
        return base > Long.MAX_VALUE - addition ? Long.MAX_VALUE : base + addition;
    }

    private static boolean enabled(LivingEntity entity) {
        // Requires systemic bleeding and two config switches; tick checks only the dose switch, so
        // stored packets still tick on entities that fail the other checks.
        return entity != null && !entity.m_9236_().f_46443_
                && ObviLinStatusManager.hasSystemicBleeding(entity)
                && ObviLinConfig.ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS.get()
                && ObviLinConfig.ENABLE_TOXIN_DOSE_SYSTEM.get();
    }

    /**
     * Times are in ticks; readActivePackets keeps administeredAt <= peakAt <= expiresAt.
     */
    private record DosePacket(double dose, long administeredAt, long peakAt, long expiresAt) {
    }

    private record DeliveryProfile(double doseMultiplier, double absorptionTimeMultiplier,
                                   boolean continuous, boolean rejected) {
        /**
         * Only this constant has rejected set; callers return before using its other values.
         */
        private static final DeliveryProfile REJECTED = new DeliveryProfile(0.0D, 1.0D, false, true);
    }

    /**
     * lastTick is the tick of the last counted hit, and count is the number of hits since the last
     * reset.
     */
    private record ExposureHistory(long lastTick, int count) {
    }
}
