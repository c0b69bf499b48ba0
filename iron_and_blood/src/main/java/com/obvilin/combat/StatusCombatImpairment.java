/*
 * Rates a living entity's combat impairment from several status sources and turns that rating into
 * multipliers for stamina, guarding, defense, healing and attack control. impairmentTier collects
 * one positive tier per active cause: blood loss or systemic bleeding, wounds, three mob effects,
 * prolonged burning, suffocation and freezing. It merges them through
 * DebuffArmorBreakCurve.combineTiers, and each multiplier method then looks up its value by tier.
 * tick has to run regularly, because it keeps the burn start time in persistent NBT, which
 * isProlongedBurning reads. Corrosion wear comes both from acid-like effects on tick and from
 * acid-like damage sources, and the two share one NBT rate limit.
 */
package com.obvilin.combat;

import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.api.OptionalFleshBoneBridge;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.status.ObviLinStatusManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Interpretation layer for survival status and combat capability.
 * Turns statuses into consistent debuff, recovery, healing, physical-contact and defense rules,
 * and tracks burning time and corrosion wear.
 */
public final class StatusCombatImpairment {
    /**
     * Both tags live in the entity's persistent data and hold game-time values from m_46467_, so
     * they carry across calls.
     */
    private static final String BURNING_SINCE_TAG = "ObviLinBurningSince";
    private static final String LAST_CORROSION_WEAR_TAG = "ObviLinLastCorrosionWear";
    /**
     * Burning must last this many ticks before it counts as an impairment cause.
     */
    private static final long PROLONGED_BURN_TICKS = 60L;
    private static final long CORROSION_WEAR_INTERVAL_TICKS = 40L;

    private StatusCombatImpairment() {}

    public enum ImpairmentTier {
        SOUND(0),
        COMPROMISED(1),
        IMPAIRED(2),
        DISORIENTED(3),
        DEBILITATED(4),
        COLLAPSING(5),
        INCAPACITATED(6);

        private final int level;

        ImpairmentTier(int level) {
            this.level = level;
        }

        public int level() {
            return this.level;
        }

        private static ImpairmentTier fromLevel(int level) {
            // This relies on clampTier returning a valid index into values(), whose order matches
            // each constant's level from 0 to 6.
            return values()[DebuffArmorBreakCurve.clampTier(level)];
        }
    }

    /** Tracks the effects that need state or damage-time wear rather than passive scaling. */
    public static void tick(LivingEntity entity) {
        if (entity == null || entity.m_9236_().f_46443_) {
            return;
        }
        // The burn start is stamped or cleared here, so later impairmentTier calls see the correct
        // burn age.
        updateBurningClock(entity);
        tickCorrosion(entity);
    }

    /**
     * Each lookup below recomputes impairmentTier, which queries every cause again, so a caller
     * needing several multipliers pays that cost on each call.
     */
    public static double maxStaminaMultiplier(LivingEntity entity) {
        return switch (impairmentTier(entity)) {
            case SOUND, COMPROMISED -> 1.00;
            case IMPAIRED -> 0.94;
            case DISORIENTED -> 0.87;
            case DEBILITATED -> 0.78;
            case COLLAPSING -> 0.66;
            case INCAPACITATED -> 0.52;
        };
    }

    public static double staminaRecoveryMultiplier(LivingEntity entity) {
        // Suffocation stops recovery outright, whatever the tier.
        if (isSuffocating(entity)) {
            return 0.0;
        }
        return switch (impairmentTier(entity)) {
            case SOUND -> 1.00;
            case COMPROMISED -> 0.88;
            case IMPAIRED -> 0.75;
            case DISORIENTED -> 0.62;
            case DEBILITATED -> 0.48;
            case COLLAPSING -> 0.32;
            case INCAPACITATED -> 0.15;
        };
    }

    public static double guardStaminaCostMultiplier(LivingEntity entity) {
        return switch (impairmentTier(entity)) {
            case SOUND -> 1.00;
            case COMPROMISED -> 1.08;
            case IMPAIRED -> 1.18;
            case DISORIENTED -> 1.32;
            case DEBILITATED -> 1.50;
            case COLLAPSING -> 1.75;
            case INCAPACITATED -> 2.10;
        };
    }

    /**
     * Combines status-driven defense loss with exertional fatigue; precision weapons
     * may push the result to a lower floor.
     */
    public static double effectiveDefenseMultiplier(
            LivingEntity entity, WeaponCategory category, ArmorResponse response) {
        // Shields ignore both impairment and fatigue.
        if (response == ArmorResponse.SHIELD) {
            return 1.0;
        }
        int tier = impairmentTier(entity).level();
        boolean precisionPoint = DebuffArmorBreakCurve.precision(category);
        double physiological = DebuffArmorBreakCurve.defenseMultiplier(tier, category);
        // Painful burning caps the status multiplier at 1 − the configured reduction; for example,
        // a reduction of 0.2 limits it to 0.8 even for an unimpaired entity.
        if (painfulBurning(entity)) {
            physiological = Math.min(
                    physiological,
                    1.0 - ObviLinConfig.BURNING_DEFENSE_REDUCTION.get()
            );
        }
        double fatigue = ExertionalFatigue.defenseControlMultiplier(entity);
        double combined = physiological * fatigue;
        // For example, physiological 0.5 × fatigue 0.5 = 0.25 is raised to 0.35 for ordinary
        // weapons, but precision categories keep 0.25 because their floor is 0.12.
        return Math.max(precisionPoint ? 0.12 : 0.35, combined);
    }

    public static double healingMultiplier(LivingEntity entity) {
        return switch (impairmentTier(entity)) {
            case SOUND -> 1.00;
            case COMPROMISED -> 0.90;
            case IMPAIRED -> 0.78;
            case DISORIENTED -> 0.64;
            case DEBILITATED -> 0.50;
            case COLLAPSING -> 0.36;
            case INCAPACITATED -> 0.22;
        };
    }

    public static double attackControlMultiplier(LivingEntity entity) {
        return switch (impairmentTier(entity)) {
            case SOUND -> 1.00;
            case COMPROMISED -> 0.97;
            case IMPAIRED -> 0.94;
            case DISORIENTED -> 0.90;
            case DEBILITATED -> 0.85;
            case COLLAPSING -> 0.78;
            case INCAPACITATED -> 0.68;
        };
    }

    public static ImpairmentTier impairmentTier(LivingEntity entity) {
        if (entity == null) {
            return ImpairmentTier.SOUND;
        }

        // Only positive tiers are added, so an unaffected entity passes an empty array to
        // combineTiers.
        List<Integer> causes = new ArrayList<>();
        int bodyTier = OptionalFleshBoneBridge.impairmentTier(entity);
        // Bleeding counts only while hasSystemicBleeding is true. The larger of it and the
        // blood-loss tier is used, so the two blood sources never add up as separate causes.
        int physiologicalBleeding = ObviLinStatusManager.hasSystemicBleeding(entity)
                ? ObviLinStatusManager.bleedingLevel(entity)
                : 0;
        int bloodTier = Math.max(bloodLossTier(entity), physiologicalBleeding);
        if (bloodTier > 0) {
            causes.add(bloodTier);
        }
        // Wounds likewise use the larger of the body tier from the bridge and the status manager's
        // wounded level, giving a single cause.
        int woundedTier = Math.max(bodyTier, ObviLinStatusManager.woundedLevel(entity));
        if (woundedTier > 0) {
            causes.add(woundedTier);
        }
        // Unlike the next two effects, this one is read through externalEffectLevel, which skips
        // some instances based on their flags.
        int weaknessLevel = externalEffectLevel(entity, MobEffects.f_19613_);
        int weaknessTier = Math.min(DebuffArmorBreakCurve.MAX_TIER, Math.max(0, weaknessLevel));
        if (weaknessTier > 0) {
            causes.add(weaknessTier);
        }
        // Effect levels are amplifier + 1, capped at MAX_TIER.
        int poisonTier = Math.min(DebuffArmorBreakCurve.MAX_TIER, effectLevel(entity, MobEffects.f_19614_));
        if (poisonTier > 0) {
            causes.add(poisonTier);
        }
        int witherTier = Math.min(DebuffArmorBreakCurve.MAX_TIER, effectLevel(entity, MobEffects.f_19615_));
        if (witherTier > 0) {
            causes.add(witherTier);
        }

        int burningTier = 0;
        if (isProlongedBurning(entity)) {
            // Prolonged burning is tier 1, or tier 2 when a MAIL or HARD piece is worn and the
            // stamina ratio is at most 0.25.
            burningTier = hasRigidMetalArmor(entity) && OptionalEnduranceBridge.staminaRatio(entity) <= 0.25 ? 2 : 1;
            causes.add(burningTier);
        }

        int suffocationTier = 0;
        if (isSuffocating(entity)) {
            // Suffocation worsens once stamina is almost exhausted.
            suffocationTier = OptionalEnduranceBridge.staminaRatio(entity) <= 0.05 ? 4 : 2;
            causes.add(suffocationTier);
        }

        // Freezing gives no tier when m_146888_ is 0 or below, tier 2 when m_146890_ is true, and
        // tier 1 otherwise.
        int frozenTier = entity.m_146888_() <= 0 ? 0 : entity.m_146890_() ? 2 : 1;
        if (frozenTier > 0) {
            causes.add(frozenTier);
        }

        int[] active = causes.stream().mapToInt(Integer::intValue).toArray();
        return ImpairmentTier.fromLevel(DebuffArmorBreakCurve.combineTiers(active));
    }

    /**
     * Applies to wither damage only; it grows with systemic blood loss and is capped at +25%.
     */
    public static double systemicDamageMultiplier(LivingEntity entity, DamageSource source) {
        String path = damagePath(source);
        // Matching is by substring on the damage type's path. For example, a blood loss ratio of
        // 0.4 gives 1 + 0.1 = 1.10, and every ratio of 1 or more gives 1.25.
        if (!path.contains("wither")) {
            return 1.0;
        }
        double injuryRatio = OptionalFleshBoneBridge.systemicBloodLossRatio(entity);
        return 1.0 + Math.min(0.25, injuryRatio * 0.25);
    }

    /** Acid or corrosion damage erodes one equipped armor piece, at most once per wear interval. */
    public static void onPersistentDamagePulse(LivingEntity entity, DamageSource source) {
        String path = damagePath(source);
        // Damage pulses always wear at level 1; effect ticks can use up to level 3.
        if (path.contains("acid") || path.contains("corrosion") || path.contains("corrosive")) {
            applyCorrosionWear(entity, 1);
        }
    }

    private static void updateBurningClock(LivingEntity entity) {
        CompoundTag tag = entity.getPersistentData();
        long now = entity.m_9236_().m_46467_();
        // The stamp is removed whenever burning is not painful, so the next ignition restarts the
        // 60-tick count.
        if (!painfulBurning(entity)) {
            tag.m_128473_(BURNING_SINCE_TAG);
            return;
        }
        // The time is stamped only on first sight, or when the stored time is later than now,
        // which keeps the computed age non-negative.
        if (!tag.m_128441_(BURNING_SINCE_TAG) || now < tag.m_128454_(BURNING_SINCE_TAG)) {
            tag.m_128356_(BURNING_SINCE_TAG, now);
        }
    }

    private static boolean isProlongedBurning(LivingEntity entity) {
        if (!painfulBurning(entity)) {
            return false;
        }
        CompoundTag tag = entity.getPersistentData();
        if (!tag.m_128441_(BURNING_SINCE_TAG)) {
            return false;
        }
        // Without a prior tick there is no stamp and this returns false, even for an entity that
        // is already burning.
        long age = entity.m_9236_().m_46467_() - tag.m_128454_(BURNING_SINCE_TAG);
        return age >= PROLONGED_BURN_TICKS;
    }

    private static boolean painfulBurning(LivingEntity entity) {
        // The burning clock, the prolonged-burn check and the defense penalty all use this one
        // test: m_6060_ is required, and m_5825_, the f_19607_ effect and m_20071_ each rule it
        // out.
        return entity != null
                && entity.m_6060_()
                && !entity.m_5825_()
                && !entity.m_21023_(MobEffects.f_19607_)
                && !entity.m_20071_();
    }

    private static boolean isSuffocating(LivingEntity entity) {
        return entity != null
                && (entity.m_20146_() <= 0 || entity.m_5830_());
    }

    private static double bloodLossRatio(LivingEntity entity) {
        return OptionalFleshBoneBridge.systemicBloodLossRatio(entity);
    }

    /**
     * Thresholds are half-open; for example, ratio 0.25 falls in [0.20, 0.30) and gives tier 3,
     * and any ratio of 0.58 or more gives 6.
     */
    private static int bloodLossTier(LivingEntity entity) {
        double ratio = bloodLossRatio(entity);
        if (ratio < 0.05) {
            return 0;
        }
        if (ratio < 0.12) {
            return 1;
        }
        if (ratio < 0.20) {
            return 2;
        }
        if (ratio < 0.30) {
            return 3;
        }
        if (ratio < 0.42) {
            return 4;
        }
        if (ratio < 0.58) {
            return 5;
        }
        return 6;
    }

    private static int effectLevel(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
        if (entity == null) {
            return 0;
        }
        MobEffectInstance instance = entity.m_21124_(effect);
        // Amplifier 0 maps to level 1, and the floor of 1 keeps a present effect counted even for
        // a negative amplifier.
        return instance == null ? 0 : Math.max(1, instance.m_19564_() + 1);
    }

    private static int externalEffectLevel(LivingEntity entity, net.minecraft.world.effect.MobEffect effect) {
        if (entity == null) {
            return 0;
        }
        MobEffectInstance instance = entity.m_21124_(effect);
        // Instances with m_19571_ set, m_19572_ unset and m_19575_ set are ignored; every other
        // present instance counts.
        if (instance == null || (instance.m_19571_() && !instance.m_19572_() && instance.m_19575_())) {
            return 0;
        }
        return Math.max(1, instance.m_19564_() + 1);
    }

    private static boolean hasRigidMetalArmor(LivingEntity entity) {
        for (EquipmentSlot slot : armorSlots()) {
            // The method returns on the first MAIL or HARD piece found in any armor slot.
            ArmorResponse response = DefenseResolver.resolveItemArmorResponse(entity.m_6844_(slot), slot);
            if (response == ArmorResponse.MAIL || response == ArmorResponse.HARD) {
                return true;
            }
        }
        return false;
    }

    private static void tickCorrosion(LivingEntity entity) {
        // The level is the strongest acid-like effect; 0 means no such effect and no wear.
        int level = corrosionEffectLevel(entity);
        if (level <= 0) {
            return;
        }
        applyCorrosionWear(entity, level);
    }

    private static void applyCorrosionWear(LivingEntity entity, int level) {
        long now = entity.m_9236_().m_46467_();
        CompoundTag tag = entity.getPersistentData();
        long last = tag.m_128454_(LAST_CORROSION_WEAR_TAG);
        // The rate limit is shared by effect ticks and damage pulses and allows wear at most once
        // per 40 ticks. A stored value of 0 or less skips the check.
        if (last > 0L && now - last < CORROSION_WEAR_INTERVAL_TICKS) {
            return;
        }
        // The stamp is written before looking for armor, so an entity with nothing to wear still
        // waits a full interval.
        tag.m_128356_(LAST_CORROSION_WEAR_TAG, now);

        List<EquipmentSlot> equipped = new ArrayList<>();
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = entity.m_6844_(slot);
            // Only non-empty stacks for which m_41763_ is true can be worn down.
            if (!stack.m_41619_() && stack.m_41763_()) {
                equipped.add(slot);
            }
        }
        if (equipped.isEmpty()) {
            return;
        }
        // The target slot rotates with the interval count. For example, game time 200 with three
        // eligible slots picks index (200/40) mod 3 = 2.
        EquipmentSlot slot = equipped.get(Math.floorMod(now / CORROSION_WEAR_INTERVAL_TICKS, equipped.size()));
        ItemStack stack = entity.m_6844_(slot);
        // Each wear step costs 1% of synthetic max durability per level, with the level held to
        // 1..3; for example, 500 durability at level 2 loses 10.
        double wear = DurabilityUtil.syntheticMaxDurability(stack)
                * 0.01
                * Math.min(3, Math.max(1, level));
        DurabilityUtil.applyWear(
                stack,
                wear,
                entity,
                living -> living.m_21166_(slot)
        );
    }

    private static int corrosionEffectLevel(LivingEntity entity) {
        int level = 0;
        for (MobEffectInstance instance : entity.m_21220_()) {
            // Effects without a registry key are skipped. The rest are matched by lowercase path
            // substring, and the highest amplifier + 1 wins.
            ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(instance.m_19544_());
            if (id == null) {
                continue;
            }
            String path = id.m_135815_().toLowerCase(Locale.ROOT);
            if (!path.contains("acid")
                    && !path.contains("corrosion")
                    && !path.contains("corrosive")) {
                continue;
            }
            level = Math.max(level, instance.m_19564_() + 1);
        }
        return level;
    }

    private static String damagePath(DamageSource source) {
        // A null source or a damage type without a key yields an empty path, which none of the
        // substring checks match.
        if (source == null) {
            return "";
        }
        return source.m_269150_()
                .m_203543_()
                .map(key -> key.m_135782_().m_135815_().toLowerCase(Locale.ROOT))
                .orElse("");
    }

    private static EquipmentSlot[] armorSlots() {
        // A new array is built on each call, so no caller can alter a shared copy.
        return new EquipmentSlot[] {
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
    }
}
