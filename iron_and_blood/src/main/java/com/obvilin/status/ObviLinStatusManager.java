/*
 * Tracks wounded and bleeding levels from 0 to 3 on living entities in their persistent NBT and
 * mirrors them into two status mob effects. Damage events are scored by the ratio of HP damage to
 * max health. applyResolvedHit stores the event's triggered levels as expiring hit sources, while
 * anatomy sources come from refreshFromAnatomy or the optional flesh/bone wound bridge.
 * refreshEffectiveEffects takes the maximum of all sources and syncs the effects, and level(),
 * tick and the treatment methods read those effects rather than the tags. tick must run per entity
 * so that sources expire, blood visuals pulse and systemic bleeding deals damage through a
 * fractional accumulator.
 */
package com.obvilin.status;

import com.obvilin.api.BlockType;
import com.obvilin.api.DirectionType;
import com.obvilin.api.ObviLinBleedingPulseEvent;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.api.OptionalFleshBoneWoundBridge;
import com.obvilin.blood.ObviLinBloodEffects;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.BleedingHitPolicy;
import com.obvilin.combat.BleedingTargetPolicy;
import com.obvilin.combat.BossProfileResolver;
import com.obvilin.combat.FractionalDamageAccumulator;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.EntityStatOverrideLoader;
import com.obvilin.data.ObviLinTags;
import com.obvilin.item.ObviLinMedicalItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraftforge.common.MinecraftForge;

public final class ObviLinStatusManager {
	/**
	 * The BLEED_* keys hold the visual pulse schedule and the carried damage remainder, the HIT_*
	 * keys pair a level with an absolute tick at which it expires, and the ANATOMY_* keys hold
	 * levels with no expiry.
	 */
	private static final String BLEED_TIMER = "ObviLinBleedingTimer";
	private static final String BLEED_LEVEL = "ObviLinBleedingLevel";
	private static final String BLEED_INTERVAL = "ObviLinBleedingInterval";
	private static final String BLEED_DAMAGE_REMAINDER = "ObviLinBleedingDamageRemainder";
	private static final String HIT_WOUNDED_LEVEL = "ObviLinHitWoundedLevel";
	private static final String HIT_WOUNDED_UNTIL = "ObviLinHitWoundedUntil";
	private static final String HIT_BLEEDING_LEVEL = "ObviLinHitBleedingLevel";
	private static final String HIT_BLEEDING_UNTIL = "ObviLinHitBleedingUntil";
	private static final String ANATOMY_WOUNDED_LEVEL = "ObviLinAnatomyWoundedLevel";
	private static final String ANATOMY_BLEEDING_LEVEL = "ObviLinAnatomyBleedingLevel";

	private ObviLinStatusManager() {
	}

	public static boolean managesCombatStatuses() {
		return ObviLinConfig.ENABLE_COMBAT_STATUS_EFFECTS.get();
	}

	/**
	 * Each config threshold is scaled by the target's boss multiplier. For example, with
	 * thresholds 0.1, 0.25 and 0.5 and a multiplier of 1, a 6 damage hit on a 20 max-health target
	 * gives a ratio of 0.3, so the level is 2.
	 */
	public static int woundedLevelForHit(ObviLinDamageEvent event) {
		if (!enabled(event)) {
			return 0;
		}
		double ratio = hitRatio(event);
		return thresholdLevel(
				ratio,
				ObviLinConfig.WOUNDED_THRESHOLD_1.get()
						* BossProfileResolver.woundedThresholdMultiplier(event.getTarget()),
				ObviLinConfig.WOUNDED_THRESHOLD_2.get()
						* BossProfileResolver.woundedThresholdMultiplier(event.getTarget()),
				ObviLinConfig.WOUNDED_THRESHOLD_3.get()
						* BossProfileResolver.woundedThresholdMultiplier(event.getTarget()));
	}

	/**
	 * A back hit that reaches threshold 2 jumps straight to level 3, skipping threshold 3, which
	 * front and side hits still need.
	 */
	public static int bleedingLevelForHit(ObviLinDamageEvent event) {
		if (!hitCanOpenWound(event)) {
			return 0;
		}
		double ratio = hitRatio(event);
		if (event.getDirection() == DirectionType.BACK && ratio >= ObviLinConfig.BLEEDING_THRESHOLD_2.get()) {
			return 3;
		}
		return thresholdLevel(
				ratio,
				ObviLinConfig.BLEEDING_THRESHOLD_1.get(),
				ObviLinConfig.BLEEDING_THRESHOLD_2.get(),
				ObviLinConfig.BLEEDING_THRESHOLD_3.get());
	}

	/**
	 * This uses the levels already stored on the event and does not recompute them from the
	 * thresholds.
	 */
	public static void applyResolvedHit(ObviLinDamageEvent event) {
		if (!enabled(event)) {
			return;
		}
		LivingEntity target = event.getTarget();
		CompoundTag tag = target.getPersistentData();
		// Time is counted in ticks, since every duration below is seconds multiplied by 20.
		long now = target.m_9236_().m_46467_();
		refreshHitSource(tag, HIT_WOUNDED_LEVEL, HIT_WOUNDED_UNTIL, event.getTriggeredWoundedLevel(), now,
				ObviLinConfig.WOUNDED_DURATION_SECONDS.get());
		if (canBleed(target)) {
			int localized = OptionalFleshBoneWoundBridge.tracks(target) ? OptionalFleshBoneWoundBridge.level(target) : 0;
			// When the bridge reports a localized wound, it replaces the hit-based bleeding
			// source, so pressure and treatment then act on the bridge's wound.
			if (localized > 0) {
				tag.m_128473_(HIT_BLEEDING_LEVEL);
				tag.m_128473_(HIT_BLEEDING_UNTIL);
				tag.m_128405_(ANATOMY_BLEEDING_LEVEL, localized);
			} else {
				refreshBleedingHitSource(target, tag, event.getTriggeredBleedingLevel(), now);
			}
		}
		refreshEffectiveEffects(target);
	}

	/**
	 * Unlike the hit sources, these levels are overwritten rather than maxed, so a lower anatomy
	 * level can reduce the effect.
	 */
	public static void refreshFromAnatomy(LivingEntity entity, int woundedLevel, int bleedingLevel) {
		if (entity == null || entity.m_9236_().f_46443_ || !ObviLinConfig.ENABLE_COMBAT_STATUS_EFFECTS.get()) {
			return;
		}
		CompoundTag tag = entity.getPersistentData();
		tag.m_128405_(ANATOMY_WOUNDED_LEVEL, clampLevel(woundedLevel));
		tag.m_128405_(ANATOMY_BLEEDING_LEVEL, clampLevel(bleedingLevel));
		refreshEffectiveEffects(entity);
	}

	public static void tick(LivingEntity entity) {
		if (entity == null || entity.m_9236_().f_46443_) {
			return;
		}
		// The anatomy source is updated and the effects refreshed before the level is read, so
		// expiry and clotting from this tick already count.
		updateLocalizedWoundSource(entity);
		refreshEffectiveEffects(entity);
		int level = level(entity, ObviLinStatusEffects.BLEEDING.get());
		if (level <= 0) {
			clearTimer(entity);
			return;
		}
		CompoundTag tag = entity.getPersistentData();
		BleedingTargetPolicy.Mode bleedingMode = bleedingMode(entity);
		if (bleedingMode == BleedingTargetPolicy.Mode.NONE) {
			clearTimer(entity);
			return;
		}
		tickBleedingVisuals(entity, tag, level, bleedingMode);
		if (bleedingMode != BleedingTargetPolicy.Mode.SYSTEMIC) {
			// Non-systemic bleeding is visual only: it deals no damage and keeps no
			// accumulated remainder.
			tag.m_128473_(BLEED_DAMAGE_REMAINDER);
			return;
		}
		// While a medical item is applying pressure, the direct bleeding pulse is skipped.
		if (ObviLinMedicalItem.isApplyingBleedingPressure(entity)) {
			return;
		}
		// The per-second rate is split across 20 ticks: a rate of 1.0 adds 0.05 per tick to the
		// remainder until the accumulator emits at least 1.0.
		double incoming = bleedingRate(level) / 20.0;
		double accumulated = tag.m_128459_(BLEED_DAMAGE_REMAINDER);
		FractionalDamageAccumulator.DamageBatch batch = FractionalDamageAccumulator.add(accumulated, incoming, 1.0);
		if (batch.emitted() < 1.0) {
			tag.m_128347_(BLEED_DAMAGE_REMAINDER, batch.remainder());
			return;
		}
		double amount = batch.emitted();
		MinecraftForge.EVENT_BUS.post(new ObviLinBleedingPulseEvent(entity, amount));
		boolean applied = CanonicalHealthLoss.apply(entity, amount, ObviLinBleedingDamage.source(entity.m_9236_()));
		// If the health loss was not applied, the amount is returned to the remainder, capped at
		// 42 so it cannot grow without bound while loss keeps failing.
		tag.m_128347_(BLEED_DAMAGE_REMAINDER, applied ? batch.remainder() : Math.min(42.0, batch.remainder() + amount));
	}

	/**
	 * This reads the effect amplifier, so the result reflects the last refresh rather than the raw
	 * tags.
	 */
	public static int woundedLevel(LivingEntity entity) {
		return level(entity, ObviLinStatusEffects.WOUNDED.get());
	}

	public static int bleedingLevel(LivingEntity entity) {
		return level(entity, ObviLinStatusEffects.BLEEDING.get());
	}

	/**
	 * Applies emergency direct pressure. Returns true only if bleeding actually
	 * decreased.
	 */
	public static boolean applyManualPressure(LivingEntity entity) {
		// Each call lowers the hit source by one step and asks the bridge to apply pressure. It
		// reports success only if the effective level also dropped, which may not happen when
		// another source is higher.
		if (entity == null || entity.m_9236_().f_46443_) {
			return false;
		}
		int before = bleedingLevel(entity);
		if (before <= 0) {
			return false;
		}
		CompoundTag tag = entity.getPersistentData();
		long now = entity.m_9236_().m_46467_();
		boolean changed = false;
		int hit = activeBleedingHitLevel(entity, tag, now);
		if (hit > 0) {
			setBleedingHitSource(entity, tag, hit - 1, now);
			changed = true;
		}
		if (OptionalFleshBoneWoundBridge.tracks(entity)) {
			changed |= OptionalFleshBoneWoundBridge.applyPressure(entity);
			tag.m_128405_(ANATOMY_BLEEDING_LEVEL, OptionalFleshBoneWoundBridge.level(entity));
		} else {
			tag.m_128473_(ANATOMY_BLEEDING_LEVEL);
		}
		refreshEffectiveEffects(entity);
		return changed && bleedingLevel(entity) < before;
	}

	/**
	 * Reduces bleeding by up to the requested number of steps and reports the
	 * actual reduction.
	 */
	public static int applyMedicalTreatment(LivingEntity entity, int bleedingReduction) {
		// Each step re-evaluates through applyManualPressure and the loop stops at the first
		// failed step; a negative request does nothing. For example, a request of 3 against a hit
		// source of 2 steps to 1, then 0, and returns 2.
		int requested = Math.max(0, bleedingReduction);
		int before = bleedingLevel(entity);
		for (int index = 0; index < requested && bleedingLevel(entity) > 0; index++) {
			if (!applyManualPressure(entity)) {
				break;
			}
		}
		return Math.max(0, before - bleedingLevel(entity));
	}

	public static boolean canBleed(LivingEntity entity) {
		return bleedingMode(entity) != BleedingTargetPolicy.Mode.NONE;
	}

	public static boolean hasSystemicBleeding(LivingEntity entity) {
		return bleedingMode(entity) == BleedingTargetPolicy.Mode.SYSTEMIC;
	}

	public static boolean hasSeepingUndeadBleeding(LivingEntity entity) {
		return bleedingMode(entity) == BleedingTargetPolicy.Mode.SEEPING;
	}

	public static BleedingTargetPolicy.Mode bleedingMode(LivingEntity entity) {
		if (entity == null) {
			return BleedingTargetPolicy.Mode.NONE;
		}
		// Golems, slimes, one mob type and one entity tag are excluded by default. Zombies and the
		// seeping tag mark the seeping default, and the data override and the two bleed tags are
		// passed to the policy alongside them.
		boolean biologicalDefault = !(entity instanceof AbstractGolem)
				&& !(entity instanceof Slime)
				&& entity.m_6336_() != MobType.f_21641_
				&& !entity.m_6095_().m_204039_(EntityTypeTags.f_13120_);
		boolean seepingUndeadDefault = entity instanceof Zombie
				|| entity.m_6095_().m_204039_(ObviLinTags.SEEPING_UNDEAD_ENTITIES);
		return BleedingTargetPolicy.resolve(
				EntityStatOverrideLoader.canBleed(entity).orElse(null),
				entity.m_6095_().m_204039_(ObviLinTags.CANNOT_BLEED_ENTITIES),
				entity.m_6095_().m_204039_(ObviLinTags.CAN_BLEED_ENTITIES),
				biologicalDefault,
				seepingUndeadDefault);
	}

	/**
	 * Shield responses, a zero boss bleeding multiplier and the sharpness rule each block the
	 * wound even when the hit otherwise counts.
	 */
	public static boolean hitCanOpenWound(ObviLinDamageEvent event) {
		return enabled(event)
				&& event.getArmorResponse() != ArmorResponse.SHIELD
				&& canBleed(event.getTarget())
				&& BossProfileResolver.bleedingMultiplier(event.getTarget()) > 0.0D
				&& BleedingHitPolicy.allows(
				ObviLinConfig.BLEEDING_REQUIRES_SHARP.get(),
				event.isBleedingCapable(),
				event.isBleedingExplicitlyDisabled());
	}

	/**
	 * Only hits that deal positive HP damage and are not blocked produce statuses.
	 */
	private static boolean enabled(ObviLinDamageEvent event) {
		return event != null
				&& event.getHpDamage() > 0.0D
				&& event.getBlockType() == BlockType.NONE
				&& ObviLinConfig.ENABLE_COMBAT_STATUS_EFFECTS.get();
	}

	private static double hitRatio(ObviLinDamageEvent event) {
		// Max health is floored at 1 to avoid dividing by zero, and negative damage counts as 0.
		return Math.max(0.0D, event.getHpDamage()) / Math.max(1.0D, event.getTarget().m_21233_());
	}

	/**
	 * Level 3 needs the larger of two and three, and level 2 needs both one and two, so misordered
	 * thresholds cannot skip a lower bar. For example, with one=0.3, two=0.2 and three=0.5, a
	 * value of 0.25 gives 0.
	 */
	private static int thresholdLevel(double value, double one, double two, double three) {
		if (value >= Math.max(three, two)) {
			return 3;
		}
		if (value >= one && value >= two) {
			return 2;
		}
		return value >= one ? 1 : 0;
	}

	private static void refreshEffectiveEffects(LivingEntity entity) {
		if (!ObviLinConfig.ENABLE_COMBAT_STATUS_EFFECTS.get()) {
			return;
		}
		CompoundTag tag = entity.getPersistentData();
		long now = entity.m_9236_().m_46467_();
		// The health floor lets low health alone show the wounded effect, even with no hit or
		// anatomy source.
		int wounded = Math.max(
				activeHitLevel(tag, HIT_WOUNDED_LEVEL, HIT_WOUNDED_UNTIL, now),
				Math.max(tag.m_128451_(ANATOMY_WOUNDED_LEVEL), healthFloorLevel(entity)));
		BleedingTargetPolicy.Mode mode = bleedingMode(entity);
		int bleeding = mode == BleedingTargetPolicy.Mode.NONE
				? 0
				: Math.max(activeBleedingHitLevel(entity, tag, now), tag.m_128451_(ANATOMY_BLEEDING_LEVEL));
		// The mode caps what is shown, for example a non-bleeding mode yields 0.
		bleeding = BleedingTargetPolicy.visibleLevel(mode, bleeding);
		sync(entity, ObviLinStatusEffects.WOUNDED.get(), wounded);
		sync(entity, ObviLinStatusEffects.BLEEDING.get(), bleeding);
	}

	/**
	 * The stored level and expiry are never lowered here: the larger level and the later expiry
	 * win. The duration scales with level, so 10 seconds at level 2 gives 400 ticks, with a
	 * minimum of 20.
	 */
	private static void refreshHitSource(CompoundTag tag, String levelKey, String untilKey, int requested, long now,
			double durationSeconds) {
		int level = clampLevel(requested);
		if (level <= 0) {
			return;
		}
		tag.m_128405_(levelKey, Math.max(tag.m_128451_(levelKey), level));
		long duration = Math.max(20L, Math.round(durationSeconds * 20.0D * level));
		tag.m_128356_(untilKey, Math.max(tag.m_128454_(untilKey), now + duration));
	}

	/**
	 * A new hit never lowers an active bleed; it only raises the level and resets the expiry for
	 * the higher level.
	 */
	private static void refreshBleedingHitSource(LivingEntity entity, CompoundTag tag, int requested, long now) {
		int level = clampLevel(requested);
		if (level <= 0) {
			return;
		}
		int current = activeBleedingHitLevel(entity, tag, now);
		setBleedingHitSource(entity, tag, Math.max(current, level), now);
	}

	/**
	 * This overwrites the hit source and so can lower it, which pressure relies on. If the
	 * mode-capped level is 0, both keys are removed.
	 */
	private static void setBleedingHitSource(LivingEntity entity, CompoundTag tag, int requested, long now) {
		BleedingTargetPolicy.Mode mode = bleedingMode(entity);
		int level = BleedingTargetPolicy.visibleLevel(mode, clampLevel(requested));
		if (level <= 0) {
			tag.m_128473_(HIT_BLEEDING_LEVEL);
			tag.m_128473_(HIT_BLEEDING_UNTIL);
			return;
		}
		tag.m_128405_(HIT_BLEEDING_LEVEL, level);
		if (mode == BleedingTargetPolicy.Mode.SEEPING) {
			// Seeping targets only get a short, fixed bleeding window.
			tag.m_128356_(HIT_BLEEDING_UNTIL, now + 160L);
		} else if (level >= 2 && ObviLinConfig.SEVERE_BLEEDING_REQUIRES_TREATMENT.get()) {
			// Long.MAX_VALUE marks a wound that never expires on its own and must be reduced by
			// treatment.
			tag.m_128356_(HIT_BLEEDING_UNTIL, Long.MAX_VALUE);
		} else {
			long duration = Math.max(20L,
					Math.round(ObviLinConfig.BLEEDING_DURATION_SECONDS.get() * 20.0D * level));
			tag.m_128356_(HIT_BLEEDING_UNTIL, now + duration);
		}
	}

	/**
	 * Beyond reading the level, this normalizes the stored tags as a side effect: it caps seeping
	 * wounds, converts permanent wounds when treatment is no longer required, and removes expired
	 * entries.
	 */
	private static int activeBleedingHitLevel(LivingEntity entity, CompoundTag tag, long now) {
		int level = clampLevel(tag.m_128451_(HIT_BLEEDING_LEVEL));
		long until = tag.m_128454_(HIT_BLEEDING_UNTIL);
		BleedingTargetPolicy.Mode mode = bleedingMode(entity);
		if (mode == BleedingTargetPolicy.Mode.SEEPING && level > 0) {
			// Seeping bleeding is capped at level 1 and is never permanent.
			level = 1;
			if (until == Long.MAX_VALUE) {
				until = now + 160L;
				tag.m_128356_(HIT_BLEEDING_UNTIL, until);
				tag.m_128405_(HIT_BLEEDING_LEVEL, level);
			}
		}
		if (level >= 2 && until == Long.MAX_VALUE && !ObviLinConfig.SEVERE_BLEEDING_REQUIRES_TREATMENT.get()) {
			// A permanent severe wound gets a finite duration once treatment is no
			// longer required.
			setBleedingHitSource(entity, tag, level, now);
			until = tag.m_128454_(HIT_BLEEDING_UNTIL);
		}
		if (level > 0 && until > now) {
			return level;
		}
		tag.m_128473_(HIT_BLEEDING_LEVEL);
		tag.m_128473_(HIT_BLEEDING_UNTIL);
		return 0;
	}

	/**
	 * An entry whose expiry tick is not after now is removed, so stale levels do not linger in the
	 * NBT.
	 */
	private static int activeHitLevel(CompoundTag tag, String levelKey, String untilKey, long now) {
		if (tag.m_128454_(untilKey) > now) {
			return clampLevel(tag.m_128451_(levelKey));
		}
		tag.m_128473_(levelKey);
		tag.m_128473_(untilKey);
		return 0;
	}

	/**
	 * Without the bridge, both anatomy keys are cleared on every tick, including values set by
	 * refreshFromAnatomy. When the bridge is present, treatment advances once every 20 entity
	 * ticks, and natural clotting is allowed when no manual hemostasis is active and the wound is
	 * mild or treatment is not required.
	 */
	private static void updateLocalizedWoundSource(LivingEntity entity) {
		CompoundTag tag = entity.getPersistentData();
		if (!OptionalFleshBoneWoundBridge.present()) {
			tag.m_128473_(ANATOMY_WOUNDED_LEVEL);
			tag.m_128473_(ANATOMY_BLEEDING_LEVEL);
			return;
		}
		if (!OptionalFleshBoneWoundBridge.tracks(entity)) {
			tag.m_128473_(ANATOMY_BLEEDING_LEVEL);
			return;
		}
		int level = OptionalFleshBoneWoundBridge.level(entity);
		if (entity.f_19797_ % 20 == 0) {
			boolean allowNaturalClot = !ManualHemostasis.active(entity)
					&& (level <= 1 || !ObviLinConfig.SEVERE_BLEEDING_REQUIRES_TREATMENT.get());
			level = OptionalFleshBoneWoundBridge.tickTreatment(entity, allowNaturalClot);
		}
		tag.m_128405_(ANATOMY_BLEEDING_LEVEL, level);
	}

	/**
	 * Instances are re-added with 100 ticks, so the effect persists only while refreshes keep
	 * running. An effect is removed only when isOwnInstance matches, so instances with other flags
	 * are left alone.
	 */
	private static void sync(LivingEntity entity, net.minecraft.world.effect.MobEffect effect, int requestedLevel) {
		int requested = clampLevel(requestedLevel);
		MobEffectInstance current = entity.m_21124_(effect);
		if (requested <= 0) {
			if (isOwnInstance(current)) {
				entity.m_21195_(effect);
			}
			return;
		}
		int currentLevel = current == null ? 0 : current.m_19564_() + 1;
		// When the level already matches, renewal waits until 40 or fewer ticks remain, to avoid
		// re-adding the effect every tick.
		if (currentLevel == requested && current.m_19557_() > 40) {
			return;
		}
		// The host's addEffect keeps a higher amplifier, so the own instance is removed to lower it.
		if (currentLevel > requested && isOwnInstance(current)) {
			entity.m_21195_(effect);
		}
		entity.m_7292_(new MobEffectInstance(effect, 100, requested - 1, true, false, true));
	}

	private static boolean isOwnInstance(MobEffectInstance current) {
		// The three checked flags match the pattern of the instances this class creates with true,
		// false, true.
		return current != null && current.m_19571_() && !current.m_19572_() && current.m_19575_();
	}

	private static int clampLevel(int level) {
		return Math.max(0, Math.min(3, level));
	}

	/**
	 * This keeps the higher of the current and requested level and the longer duration, scaling
	 * the duration by the resulting level.
	 */
	private static void apply(LivingEntity entity, net.minecraft.world.effect.MobEffect effect, int requestedLevel,
			double durationSeconds) {
		int requested = Math.max(0, Math.min(3, requestedLevel));
		if (requested <= 0 || entity == null) {
			return;
		}
		MobEffectInstance current = entity.m_21124_(effect);
		int currentLevel = current == null ? 0 : current.m_19564_() + 1;
		int level = Math.max(currentLevel, requested);
		int requestedDuration = Math.max(20, (int) Math.round(durationSeconds * 20.0D * level));
		int duration = Math.max(requestedDuration, current == null ? 0 : current.m_19557_());
		entity.m_7292_(new MobEffectInstance(effect, duration, level - 1, true, false, true));
	}

	/**
	 * For example, 5 health out of 20 is 0.25, which falls at or below 0.30, so the level is 2.
	 */
	private static int healthFloorLevel(LivingEntity entity) {
		if (entity.m_21233_() <= 0.0F) {
			return 0;
		}
		double healthRatio = entity.m_21223_() / Math.max(1.0F, entity.m_21233_());
		return healthRatio <= 0.15D ? 3 : healthRatio <= 0.30D ? 2 : healthRatio <= 0.50D ? 1 : 0;
	}

	private static int level(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
		MobEffectInstance instance = entity.m_21124_(effect);
		// Any present effect counts as at least level 1.
		return instance == null ? 0 : Math.max(1, instance.m_19564_() + 1);
	}

	private static double bleedingRate(int level) {
		// Levels are clamped into 1 to 3, so level 0 reads the level 1 rate.
		return switch (Math.max(1, Math.min(3, level))) {
			case 1 -> ObviLinConfig.BLEEDING_DAMAGE_PER_SECOND_1.get();
			case 2 -> ObviLinConfig.BLEEDING_DAMAGE_PER_SECOND_2.get();
			default -> ObviLinConfig.BLEEDING_DAMAGE_PER_SECOND_3.get();
		};
	}

	private static void tickBleedingVisuals(LivingEntity entity, CompoundTag tag, int bleedingLevel,
			BleedingTargetPolicy.Mode mode) {
		int level = Math.max(1, Math.min(3, bleedingLevel));
		long now = entity.m_9236_().m_46467_();
		long nextPulse = tag.m_128454_(BLEED_TIMER);
		int previousInterval = tag.m_128451_(BLEED_INTERVAL);
		// Systemic timers stored with a long interval are rescheduled right away.
		boolean levelChanged = tag.m_128451_(BLEED_LEVEL) != level;
		boolean oldVisualSchedule = mode == BleedingTargetPolicy.Mode.SYSTEMIC && previousInterval > 7;
		// A pulse also fires when the level changed or no timer is stored yet, and the new
		// interval comes from the policy for this mode.
		if (levelChanged || oldVisualSchedule || nextPulse <= 0L || now >= nextPulse) {
			ObviLinBloodEffects.bleedingPulse(entity);
			int interval = BleedingTargetPolicy.visualIntervalTicks(mode, now);
			tag.m_128356_(BLEED_TIMER, now + interval);
			tag.m_128405_(BLEED_INTERVAL, interval);
		}
		tag.m_128405_(BLEED_LEVEL, level);
	}

	/**
	 * The damage remainder is cleared together with the visual keys, so a later bleed starts from
	 * zero.
	 */
	private static void clearTimer(LivingEntity entity) {
		CompoundTag tag = entity.getPersistentData();
		tag.m_128473_(BLEED_TIMER);
		tag.m_128473_(BLEED_LEVEL);
		tag.m_128473_(BLEED_INTERVAL);
		tag.m_128473_(BLEED_DAMAGE_REMAINDER);
	}
}
