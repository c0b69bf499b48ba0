/*
 * Hooks the Forge event bus to replace vanilla combat damage with a localized body-damage and
 * defense formula, and runs the systems around it: creature max-health overrides, equipment wear
 * and repair, armor sounds, sparks and screen shake, knockback and sound suppression, and syncing
 * of datapack standards. A hit starts at LivingAttackEvent, where a preview may cancel a fully
 * deflected hit and resolve it at once. LivingHurtEvent at lowest priority stores the pre-armor
 * amount in a snapshot. LivingDamageEvent removes the snapshots and recomputes the final amount
 * through processHit or through the external, magic or explosion paths. Snapshots sit in static
 * weak maps keyed by entity and are used only when their game time and attacker and direct-entity
 * ids match the current source. Two-tick windows in further weak maps carry falling attacks,
 * knockback changes and attack-sound suppression from one event to a later one.
 */
package com.obvilin.event;

import com.obvilin.ObviLinMod;
import com.obvilin.api.BlockType;
import com.obvilin.api.DirectionType;
import com.obvilin.api.EffectiveHitType;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.api.ObviLinHitLocationQueryEvent;
import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.api.OptionalFoesBridge;
import com.obvilin.api.OptionalParryBridge;
import com.obvilin.blood.ObviLinBloodEffects;
import com.obvilin.combat.ArmorDeflectionPolicy;
import com.obvilin.combat.ArmorRegion;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.BossProfileResolver;
import com.obvilin.combat.CombatCalculator;
import com.obvilin.combat.CombatContext;
import com.obvilin.combat.CombatFeedbackDispatcher;
import com.obvilin.combat.CombatResult;
import com.obvilin.combat.CoreCreatureStatPolicy;
import com.obvilin.combat.CounterOpeningDamagePolicy;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.DirectionResolver;
import com.obvilin.combat.DurabilityUtil;
import com.obvilin.combat.ExternalDamageCurve;
import com.obvilin.combat.GenericWeakPointManager;
import com.obvilin.combat.HealthOverrideReconciliationPolicy;
import com.obvilin.combat.MaterialProfile;
import com.obvilin.combat.MobDamageRules;
import com.obvilin.combat.NaturalAttackType;
import com.obvilin.combat.PersistentHarmfulEffectManager;
import com.obvilin.combat.PhysicalHpDamagePolicy;
import com.obvilin.combat.StatusCombatImpairment;
import com.obvilin.combat.ThermalDamagePolicy;
import com.obvilin.combat.ToxinDeliveryTracker;
import com.obvilin.combat.ToxinDoseManager;
import com.obvilin.combat.VulnerabilityRules;
import com.obvilin.combat.WeakPointRegion;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.combat.ZeroPowerContact;
import com.obvilin.compat.DamageStandardResolver;
import com.obvilin.compat.ExternalStaminaCompat;
import com.obvilin.compat.MagicArmorBypassRules;
import com.obvilin.compat.StealthDefenseCompat;
import com.obvilin.compat.WomAntiStunlockTagPolicy;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.BossProfileLoader;
import com.obvilin.data.EntityStatOverrideLoader;
import com.obvilin.data.ObviLinTags;
import com.obvilin.data.WeaponStatOverrideLoader;
import com.obvilin.fleshbone.visual.ArmorBloodWashing;
import com.obvilin.migration.LegacyObviLinDataCapability;
import com.obvilin.migration.LegacyObviLinDataProvider;
import com.obvilin.network.ArmorStatsSyncPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.StopAttackSoundPacket;
import com.obvilin.network.ToxinStandardsSyncPacket;
import com.obvilin.network.WeaponStatsSyncPacket;
import com.obvilin.particle.ObviLinParticles;
import com.obvilin.sound.ObviLinSounds;
import com.obvilin.standards.CreatureHealthCurve;
import com.obvilin.status.ObviLinStatusManager;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalDouble;
import java.util.WeakHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingEntityUseItemEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.entity.living.LivingKnockBackEvent;
import net.minecraftforge.event.entity.living.MobEffectEvent;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.CriticalHitEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;

import org.jetbrains.annotations.Nullable;

/**
 * Every handler is static and shares the weak maps below; because WeakHashMap keys are held
 * weakly, per-entity entries disappear once an entity is collected, and stale entries are also
 * dropped lazily when read.
 */
@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class CommonForgeEvents {
    /**
     * Used twice: as the strength forced in onLivingKnockBack during a slime window, and as the
     * strength applySlimeContactKnockback applies directly when the attack event was cancelled.
     */
    private static final double SLIME_PLAYER_KNOCKBACK_STRENGTH = 0.6;
    /**
     * Fraction of the weapon body damage that a slime touching an armored, unblocked player always
     * deals; body damage 4 gives a floor of 0.4 HP.
     */
    private static final double SLIME_ARMOR_BODY_DAMAGE_FLOOR = 0.1;
    private static final int IRON_GOLEM_MIN_INGOTS = 16;
    private static final int IRON_GOLEM_MAX_INGOTS = 25;
    private static final int IRON_GOLEM_LOOTING_BONUS_PER_LEVEL = 3;
    private static final int IRON_GOLEM_MAX_INGOTS_WITH_LOOTING = 32;
    /**
     * Explosions see only 30% of the target's defense and defense floor base; a defense of 10 is
     * treated as 3 in processExplosionDamage.
     */
    private static final double EXPLOSION_DEFENSE_MULTIPLIER = 0.30;
    /**
     * Final scale on every screen-shake amplitude sent through CombatFeedbackDispatcher, applied
     * after the category multiplier.
     */
    private static final float ATTACK_SHAKE_MULTIPLIER = 0.60F;
    private static final int NON_PLAYER_MOVEMENT_ATTRIBUTE_INTERVAL_TICKS = 20;
    private static final int MOB_COMBAT_TRACKING_TICKS = 100;
    /**
     * Game time up to which knockback on the entity is zeroed; markNoKnockback writes now + 2 and
     * onLivingKnockBack removes entries it finds expired.
     */
    private static final Map<LivingEntity, Long> NO_KNOCKBACK_UNTIL = new WeakHashMap<>();
    /**
     * Game time up to which onLivingKnockBack forces slime knockback on a player, even if another
     * handler cancelled it; the entry is removed on first read.
     */
    private static final Map<LivingEntity, Long> SLIME_KNOCKBACK_UNTIL = new WeakHashMap<>();
    /**
     * Game time up to which the player-source attack sound near this player is cancelled in
     * onPlayLevelSound; set for hits that deal no damage.
     */
    private static final Map<Player, Long> NO_DAMAGE_ATTACK_SOUND_SUPPRESS_UNTIL = new WeakHashMap<>();
    /**
     * Entity id of the target recorded by onCriticalHit; paired with FALLING_ATTACK_EXPIRES and
     * cleared together with it.
     */
    private static final Map<Player, Integer> FALLING_ATTACK_TARGETS = new WeakHashMap<>();
    /**
     * Game time after which the recorded falling attack no longer counts; crit at time 100 is
     * valid through time 102.
     */
    private static final Map<Player, Long> FALLING_ATTACK_EXPIRES = new WeakHashMap<>();
    /**
     * Marks arrows that already wore their launcher, so several hits from one projectile wear the
     * weapon only once.
     */
    private static final Map<Entity, Boolean> PROJECTILE_WEAPON_WEAR_APPLIED = new WeakHashMap<>();
    /**
     * Filled in onMagicArmorBypassHurt with the pre-armor amount and bypass ratio, removed in
     * onLivingDamage; valid only within the same game time.
     */
    private static final Map<LivingEntity, MagicDamageSnapshot> MAGIC_DAMAGE_SNAPSHOTS = new WeakHashMap<>();
    /**
     * Filled in onMagicArmorBypassHurt for sources an external damage standard handles, removed at
     * the start of onLivingDamage and used only when matches() agrees.
     */
    private static final Map<LivingEntity, StandardDamageSnapshot> STANDARD_DAMAGE_SNAPSHOTS = new WeakHashMap<>();
    /**
     * Filled in onLivingHurt with the pre-armor amount of a direct hit, removed at the start of
     * onLivingDamage; bypassVanillaArmorForLocalizedHit can flag it in between.
     */
    private static final Map<LivingEntity, DirectAttackSnapshot> DIRECT_ATTACK_SNAPSHOTS = new WeakHashMap<>();
    /**
     * Weapon stats of a special projectile recorded at impact; consumed once by processHit through
     * consumeProjectileContactStats or dropped by localizeUnresolvedDamage.
     */
    private static final Map<LivingEntity, ProjectileContactSnapshot> PROJECTILE_CONTACT_SNAPSHOTS = new WeakHashMap<>();
    /**
     * Slots considered for armor wear when the hit has no resolved body part; bodyPartArmorSlots
     * narrows this for known parts.
     */
    private static final EquipmentSlot[] ARMOR_WEAR_SLOTS = {
        EquipmentSlot.HEAD,
        EquipmentSlot.CHEST,
        EquipmentSlot.LEGS,
        EquipmentSlot.FEET
    };
    /**
     * Fixed id so applyHealthOverride can remove the previous health-curve modifier before adding
     * a new one, keeping at most one such modifier on the attribute.
     */
    private static final java.util.UUID CREATURE_HEALTH_CURVE_MODIFIER_ID =
        java.util.UUID.fromString("f9d9b381-52d1-4536-9cc8-5a552cb06522");

    private CommonForgeEvents() {
    }

    /**
     * Every living entity gets the legacy data capability; onPlayerClone copies its contents
     * across player respawns that are not deaths.
     */
    @SubscribeEvent
    public static void attachEntityData(AttachCapabilitiesEvent<net.minecraft.world.entity.Entity> event) {
        if (event.getObject() instanceof LivingEntity) {
            event.addCapability(LegacyObviLinDataCapability.ID, new LegacyObviLinDataProvider());
        }
    }

    @SubscribeEvent
    public static void addReloadListeners(AddReloadListenerEvent event) {
        // The entity loader is marked pending before the listeners are added; onEntityJoinLevel
        // and onLivingTick check EntityStatOverrideLoader.isReady() before applying the generic
        // health curve.
        EntityStatOverrideLoader.markReloadPending();
        event.addListener(new WeaponStatOverrideLoader());
        event.addListener(new ArmorStatOverrideLoader());
        event.addListener(new EntityStatOverrideLoader());
        event.addListener(new BossProfileLoader());
    }

    @SubscribeEvent
    public static void syncStandards(OnDatapackSyncEvent event) {
        // Each packet is built once and the same instances go to every recipient.
        ArmorStatsSyncPacket armorPacket = new ArmorStatsSyncPacket(ArmorStatOverrideLoader.createServerSnapshot());
        WeaponStatsSyncPacket weaponPacket = new WeaponStatsSyncPacket(WeaponStatOverrideLoader.createServerSnapshot());
        ToxinStandardsSyncPacket toxinPacket = toxinStandardsPacket();
        // A non-null player means a single player is being synced, so only that player receives
        // the three packets.
        if (event.getPlayer() != null) {
            ObviLinNetwork.send(event.getPlayer(), armorPacket);
            ObviLinNetwork.send(event.getPlayer(), weaponPacket);
            ObviLinNetwork.send(event.getPlayer(), toxinPacket);
            return;
        }

        // Otherwise each player in the list returned by m_11314_ receives all three packets.
        for (ServerPlayer player : event.getPlayerList().m_11314_()) {
            ObviLinNetwork.send(player, armorPacket);
            ObviLinNetwork.send(player, weaponPacket);
            ObviLinNetwork.send(player, toxinPacket);
        }
    }

    /**
     * The toxin system counts as enabled only when both the persistent-effect and the toxin-dose
     * config flags are on; both durations are converted from seconds to ticks for display.
     */
    private static ToxinStandardsSyncPacket toxinStandardsPacket() {
        boolean enabled = ObviLinConfig.ENABLE_PERSISTENT_HARMFUL_EFFECT_DURATIONS.get()
            && ObviLinConfig.ENABLE_TOXIN_DOSE_SYSTEM.get();
        return new ToxinStandardsSyncPacket(
            enabled,
            PersistentHarmfulEffectManager.secondsToTicksForDisplay(ObviLinConfig.POISON_MINIMUM_DURATION_SECONDS.get()),
            PersistentHarmfulEffectManager.secondsToTicksForDisplay(ObviLinConfig.POISON_ADDITIONAL_DURATION_PER_LEVEL_SECONDS.get())
        );
    }

    /**
     * Runs at HIGHEST so the join-time cleanup and health override happen before other handlers
     * see the entity.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        if (event.getEntity() instanceof LivingEntity living) {
            // Vanilla Weakness and Strength attack modifiers are stripped on both sides, before
            // the f_46443_ check below.
            stripActiveVanillaAttackEffectModifiers(living);
        }
        // Everything after this runs only when the level's f_46443_ flag is false.
        if (event.getLevel().f_46443_) {
            return;
        }
        // A projectile with a living owner captures the owner's launcher stats at spawn time, so
        // later hits can use them even if the owner switches items.
        if (event.getEntity() instanceof net.minecraft.world.entity.projectile.Projectile projectile
            && projectile.m_19749_() instanceof LivingEntity owner) {
            WeaponStatsResolver.captureProjectileWeapon(projectile, owner);
        }
        if (!(event.getEntity() instanceof LivingEntity joining)) {
            return;
        }
        // Three burn-related keys are dropped from persistent data on every join, so burn exposure
        // never carries over a reload or dimension change.
        joining.getPersistentData().m_128473_("ObviLinBurnInjury");
        joining.getPersistentData().m_128473_("ObviLinBurnExposureTicks");
        joining.getPersistentData().m_128473_("ObviLinBurnExposureLastTick");
        boolean loadedFromDisk = event.loadedFromDisk();
        // Core creature health is corrected before any exclusion check, but
        // reconcileCoreCreatureHealth itself skips excluded types.
        reconcileCoreCreatureHealth(joining, loadedFromDisk);
        if (loadedFromDisk) {
            // The tag set is copied first because m_20137_ removes from it while the loop
            // iterates; removing from the live set during iteration would throw.
            for (String tag : List.copyOf(joining.m_19880_())) {
                if (WomAntiStunlockTagPolicy.isSessionScopedTag(tag)) {
                    joining.m_20137_(tag);
                }
            }
        }
        if (isObviLinExcluded(joining)) {
            return;
        }
        OptionalDouble configuredHealth = configuredMaxHealth(joining);
        // Without an explicit health value and before the entity loader is ready, nothing is
        // applied here; onLivingTick applies the deferred generic curve later.
        if (!EntityStatOverrideLoader.isReady() && configuredHealth.isEmpty()) {
            return;
        }
        profileSlowEntity(joining, "health_override", () -> applyHealthOverride(joining, loadedFromDisk));
    }

    /**
     * LOWEST priority with an isCanceled check means a projectile impact cancelled by any other
     * handler records nothing.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onSpecialProjectileImpact(ProjectileImpactEvent event) {
        if (event.isCanceled()
            || event.getProjectile().m_9236_().f_46443_
            || !(event.getRayTraceResult() instanceof EntityHitResult hit)
            || !(hit.m_82443_() instanceof LivingEntity target)) {
            return;
        }
        // Only projectiles that carry captured special stats are recorded; for all others
        // processHit resolves stats from the damage source as usual.
        WeaponStats stats = WeaponStatsResolver.capturedSpecialProjectileStats(event.getProjectile(), 1.0F);
        if (stats == null) {
            return;
        }
        net.minecraft.world.entity.Entity owner = event.getProjectile().m_19749_();
        // The snapshot key is the target; consumeProjectileContactStats requires the same game
        // time and owner id (-1 for no owner) before using these stats.
        PROJECTILE_CONTACT_SNAPSHOTS.put(target, new ProjectileContactSnapshot(
            target.m_9236_().m_46467_(),
            owner == null ? -1 : owner.m_19879_(),
            stats
        ));
    }

    @SubscribeEvent
    public static void onPlayerClone(PlayerEvent.Clone event) {
        // On death the toxin doses are cleared; on any other clone they and the legacy capability
        // data are carried to the new player.
        if (event.isWasDeath()) {
            ToxinDoseManager.clear(event.getEntity());
        } else {
            ToxinDoseManager.copy(event.getOriginal(), event.getEntity());
            // The original's capabilities are revived only for the copy and invalidated again
            // right after, since Forge invalidates them on the old player.
            event.getOriginal().reviveCaps();
            LegacyObviLinDataCapability.get(event.getOriginal()).ifPresent(original ->
                LegacyObviLinDataCapability.get(event.getEntity()).ifPresent(cloned ->
                    cloned.replace(original.snapshot())
                )
            );
            event.getOriginal().invalidateCaps();
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onCriticalHit(CriticalHitEvent event) {
        // Only vanilla criticals are handled; any critical other handlers made non-vanilla passes
        // through untouched.
        if (!event.isVanillaCritical()) {
            return;
        }
        // The vanilla crit multiplier is neutralized and the crit denied; the extra damage comes
        // instead from applyFallingAttackStats when processHit consumes the falling attack.
        event.setDamageModifier(1.0F);
        event.setResult(Event.Result.DENY);
        Player player = event.getEntity();
        // The falling attack is recorded only server-side and only against living targets, valid
        // for two game ticks after this one.
        if (!(player.m_9236_().f_46443_) && event.getTarget() instanceof LivingEntity target) {
            FALLING_ATTACK_TARGETS.put(player, target.m_19879_());
            FALLING_ATTACK_EXPIRES.put(player, player.m_9236_().m_46467_() + 2L);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        // Per-tick work runs only where f_46443_ is false.
        if (entity.m_9236_().f_46443_) {
            return;
        }
        // Runs every tick for every living entity; it returns quickly for types without core
        // health or when the base already matches.
        reconcileCoreCreatureHealth(entity, true);
        // MobEffectEvent.Added fires before the effect adds its modifiers, so they are stripped here.
        stripActiveVanillaAttackEffectModifiers(entity);
        // These subsystems each tick every entity; their order is kept so effect stripping
        // precedes the status and toxin updates.
        ArmorBloodWashing.tick(entity);
        StealthDefenseCompat.tick(entity);
        ToxinDoseManager.tick(entity);
        PersistentHarmfulEffectManager.tickBurning(entity);
        StatusCombatImpairment.tick(entity);
        ObviLinStatusManager.tick(entity);
        // Non-player, non-excluded entities are reconciled on f_19797_ equal to 1 and on every
        // multiple of 20, so a newly loaded mob is checked on its first tick and then once per
        // second.
        boolean scheduledHealthReconciliation = !(entity instanceof Player)
            && !isObviLinExcluded(entity)
            && (entity.f_19797_ == 1 || Math.floorMod(entity.f_19797_, 20) == 0);
        if (scheduledHealthReconciliation) {
            boolean standardsReady = EntityStatOverrideLoader.isReady();
            OptionalDouble configuredHealth = configuredMaxHealth(entity);
            AttributeInstance maxHealthAttribute = entity.m_21051_(Attributes.f_22276_);
            // An explicit configured value is reapplied only when the policy reports that the
            // attribute's base differs from it.
            boolean explicitMismatch = configuredHealth.isPresent()
                && maxHealthAttribute != null
                && HealthOverrideReconciliationPolicy.shouldReconcileConfiguredBase(
                    entity.f_19797_,
                    true,
                    maxHealthAttribute.m_22115_(),
                    configuredHealth.getAsDouble()
                );
            // With no configured value, the generic curve is applied once the policy allows it for
            // this tick and loader state; this completes the case skipped at join time.
            boolean deferredGenericCurve = configuredHealth.isEmpty()
                && HealthOverrideReconciliationPolicy.shouldApplyDeferredCurve(entity.f_19797_, standardsReady);
            if (explicitMismatch || deferredGenericCurve) {
                profileSlowEntity(entity, "configured_health_reconciliation", () -> applyHealthOverride(entity, true));
            }
        }
        // Entities whose class name contains "dragon", in any case, reapply the health override
        // every 200 ticks so a changing raw max health is curved again.
        if (!(entity instanceof Player)
            && entity.f_19797_ % 200 == 0
            && entity.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("dragon")) {
            profileSlowEntity(entity, "growing_dragon_health_curve", () -> applyHealthOverride(entity, true));
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobEffectAdded(MobEffectEvent.Added event) {
        // The harmful-effect and toxin managers see every added effect, whatever its type.
        PersistentHarmfulEffectManager.onEffectAdded(event.getEntity(), event.getEffectInstance());
        ToxinDoseManager.onPoisonExposureAdded(event.getEntity(), event.getEffectInstance(), event.getEffectSource());
        MobEffect effect = event.getEffectInstance().m_19544_();
        // Only Weakness and Strength lose their vanilla attack modifier here; the tick handler
        // repeats this because the modifiers are attached after this event.
        if (effect == MobEffects.f_19613_ || effect == MobEffects.f_19600_) {
            stripVanillaAttackEffectModifier(event.getEntity(), effect);
        }
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobEffectRemoved(MobEffectEvent.Remove event) {
        // Removal and expiry are forwarded separately because the toxin manager takes the effect
        // from different event accessors.
        ToxinDoseManager.onEffectRemoved(event.getEntity(), event.getEffect());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMobEffectExpired(MobEffectEvent.Expired event) {
        ToxinDoseManager.onEffectExpired(event.getEntity(), event.getEffectInstance().m_19544_());
    }

    /**
     * Excluded entity types keep vanilla behavior throughout: no localized damage, no health
     * override, no attacker scaling.
     */
    private static boolean isObviLinExcluded(LivingEntity entity) {
        return entity.m_6095_().m_204039_(ObviLinTags.EXCLUDED_ENTITIES);
    }

    private static boolean shouldUpdateMovementAttributes(LivingEntity entity) {
        return entity instanceof Player || entity.f_19797_ % NON_PLAYER_MOVEMENT_ATTRIBUTE_INTERVAL_TICKS == 0;
    }

    /**
     * With slow-entity debugging off the action runs directly with no timing overhead.
     */
    private static void profileSlowEntity(LivingEntity entity, String subsystem, Runnable action) {
        if (!ObviLinConfig.DEBUG_SLOW_ENTITY_PROCESSING.get()) {
            action.run();
            return;
        }
        // The elapsed time is checked in finally, so a slow action is logged even when it throws;
        // a threshold of 5 ms compares against 5,000,000 ns.
        long start = System.nanoTime();
        try {
            action.run();
        } finally {
            long elapsedNanos = System.nanoTime() - start;
            double thresholdNanos = ObviLinConfig.SLOW_ENTITY_PROCESSING_THRESHOLD_MS.get() * 1_000_000.0;
            if (elapsedNanos >= thresholdNanos) {
                ObviLinMod.LOGGER.warn(
                    "Slow Iron and Blood entity processing: type={}, uuid={}, dimension={}, subsystem={}, cost={}ms",
                    entity.m_6095_(),
                    entity.m_20148_(),
                    entity.m_9236_().m_46472_().m_135782_(),
                    subsystem,
                    String.format(Locale.ROOT, "%.3f", elapsedNanos / 1_000_000.0)
                );
            }
        }
    }

    @SubscribeEvent
    public static void onArrowLoose(ArrowLooseEvent event) {
        Player player = event.getEntity();
        // Only stacks resolved to the BOW category wear here; crossbows wear on reload in
        // onUseItemFinish.
        if (WeaponStatsResolver.resolveCategory(event.getBow()) != WeaponCategory.BOW) {
            return;
        }
        // No wear when extra wear is off, on the f_46443_ side, or when m_7500_ or m_5833_ is true
        // for the player.
        if (!ObviLinConfig.ENABLE_EXTRA_WEAPON_WEAR.get()
            || player.m_9236_().f_46443_
            || player.m_7500_()
            || player.m_5833_()) {
            return;
        }
        // A release without ammo or with zero charge fires nothing, so it adds no wear.
        if (!event.hasAmmo() || event.getCharge() <= 0) {
            return;
        }
        // Wear per shot is the bow category's flesh wear multiplier times the global weapon wear
        // scale.
        DurabilityUtil.applyWear(
            event.getBow(),
            WeaponStatsResolver.resolveCategory(event.getBow()).fleshWearMultiplier()
                * ObviLinConfig.WEAPON_WEAR_SCALE.get(),
            player
        );
        // The next native durability loss is suppressed so the bow is not worn twice;
        // applyProjectileWeaponWear also skips player bows for the same reason.
        DurabilityUtil.suppressNextNativeWear(event.getBow());
    }

    /**
     * Runs at HIGHEST so a fully deflected player swing is resolved and cancelled before vanilla
     * attack code or lower handlers run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayerAttackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_ || player.m_5833_() || !ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()) {
            return;
        }
        if (!(event.getTarget() instanceof LivingEntity target) || isObviLinExcluded(target)) {
            return;
        }

        DamageSource source = player.m_269291_().m_269075_(player);
        // The attack amount is estimated from attribute, enchantment and cooldown, since this
        // event fires before vanilla computes it; zero or less means nothing to resolve.
        float originalDamage = estimatePlayerAttackDamage(player, target);
        if (originalDamage <= 0.0F) {
            return;
        }
        if (!shouldProcessDirectDamage(source)) {
            return;
        }
        BlockType activeBlock = BlockType.NONE;
        if (activeBlock != BlockType.NONE && DirectionResolver.resolve(player, target) == DirectionType.FRONT) {
            stopActiveAttackSound(player, target);
            markNoDamageAttackSound(player);
            processHit(player, target, source, originalDamage, activeBlock);
            event.setCanceled(true);
            return;
        }

        // While the optional parry mod reports a guard against this contact, the attack is left to
        // that mod.
        if (OptionalParryBridge.isGuardingContact(target, source)) {
            return;
        }

        // The preview runs the full formula without side effects to learn whether armor stops the
        // swing completely.
        HitPreview preview = previewHit(player, target, source, originalDamage, BlockType.NONE);
        if (ArmorDeflectionPolicy.isArmorDeflection(
            preview.hpDamage(),
            true,
            preview.armorResponse() != ArmorResponse.NONE,
            preview.effectiveDefense()
        )) {
            // On a deflection the swing sound is stopped and suppressed, knockback is removed when
            // the weapon lacks it, and processHit applies wear, status and feedback immediately.
            stopActiveAttackSound(player, target);
            markNoDamageAttackSound(player);
            if (shouldSuppressKnockback(preview.stats())) {
                markNoKnockback(target);
            }
            processHit(player, target, source, originalDamage, BlockType.NONE);
            // Cancelling the attack event stops the vanilla attack, so the hurt and damage events
            // never fire and the hit is not processed twice.
            event.setCanceled(true);
        }
    }

    @SubscribeEvent
    public static void onUseItemFinish(LivingEntityUseItemEvent.Finish event) {
        LivingEntity entity = event.getEntity();
        // Crossbow reload wear is skipped on the f_46443_ side, when m_5833_ holds, and for
        // players for whom m_7500_ holds.
        if (entity.m_9236_().f_46443_ || entity.m_5833_() || entity instanceof Player player && player.m_7500_()) {
            return;
        }
        if (!ObviLinConfig.ENABLE_EXTRA_WEAPON_WEAR.get() || !ObviLinConfig.CROSSBOW_RELOAD_WEAR_ENABLED.get()) {
            return;
        }
        ItemStack stack = event.getItem();
        WeaponCategory category = WeaponStatsResolver.resolveCategory(stack);
        if (category != WeaponCategory.CROSSBOW) {
            return;
        }
        // One reload adds the crossbow's flesh wear times the weapon wear scale, and the next
        // native loss is suppressed so the reload counts once.
        DurabilityUtil.applyWear(
            stack,
            category.fleshWearMultiplier() * ObviLinConfig.WEAPON_WEAR_SCALE.get(),
            entity
        );
        DurabilityUtil.suppressNextNativeWear(stack);
    }

    private static void replaceIronGolemIngots(LivingDropsEvent event, IronGolem ironGolem) {
        event.getDrops().removeIf(itemEntity -> itemEntity.m_32055_().m_150930_(Items.f_42416_));
        int baseCount = net.minecraft.util.Mth.m_216271_(ironGolem.m_217043_(), IRON_GOLEM_MIN_INGOTS, IRON_GOLEM_MAX_INGOTS);
        int totalCount = applyIronGolemLooting(baseCount, event.getLootingLevel(), ironGolem);
        ItemEntity ingots = new ItemEntity(
            ironGolem.m_9236_(),
            ironGolem.m_20185_(),
            ironGolem.m_20186_(),
            ironGolem.m_20189_(),
            new ItemStack(Items.f_42416_, totalCount)
        );
        event.getDrops().add(ingots);
    }

    private static int applyIronGolemLooting(int baseCount, int lootingLevel, LivingEntity entity) {
        int level = Math.max(0, lootingLevel);
        int maximumBonus = level * IRON_GOLEM_LOOTING_BONUS_PER_LEVEL;
        int bonus = maximumBonus > 0 ? entity.m_217043_().m_188503_(maximumBonus + 1) : 0;
        return Math.min(IRON_GOLEM_MAX_INGOTS_WITH_LOOTING, baseCount + bonus);
    }

    /**
     * Runs at HIGHEST so a fully deflected hit can be resolved and cancelled before vanilla damage
     * starts.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onLivingAttack(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // The toxin tracker records every attempt, before any filter, including hits this handler
        // then leaves alone.
        ToxinDeliveryTracker.recordAttempt(target, source);
        LivingEntity attacker = source.m_7639_() instanceof LivingEntity living ? living : null;
        // Only server-side, positive, non-excluded hits that the direct formula handles continue;
        // bypass, magic-bypass and explosion sources are left to later events.
        if (target.m_9236_().f_46443_
            || event.getAmount() <= 0.0F
            || isObviLinExcluded(target)
            || shouldBypassObviLinFormula(source)
            || shouldProcessMagicArmorBypass(source)
            || isExplosionDamage(source)
            || !shouldProcessDirectDamage(source)) {
            return;
        }
        if (attacker != null && isObviLinExcluded(attacker)) {
            return;
        }
        // Attackers marked to use vanilla damage keep the vanilla pipeline entirely.
        if (MobDamageRules.usesVanillaDamage(attacker)) {
            return;
        }
        // Zero-power contact and the slime case are evaluated before the feature check so they
        // share one source of truth with the branches below.
        boolean zeroPowerContact = ZeroPowerContact.matches(attacker, source);
        boolean preserveSlimeContactKnockback = isSlimeContactAgainstPlayer(attacker, target);
        if (!ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()) {
            return;
        }
        // A slime touching a player clears any pending knockback suppression and opens a slime
        // window so onLivingKnockBack forces the slime push.
        if (preserveSlimeContactKnockback) {
            NO_KNOCKBACK_UNTIL.remove(target);
            markSlimeContactKnockback(target);
        }
        BlockType activeBlock = BlockType.NONE;
        DirectionType incomingDirection = DirectionResolver.resolve(attacker, target);
        if (activeBlock != BlockType.NONE && incomingDirection == DirectionType.FRONT) {
            if (attacker instanceof Player player) {
                markNoDamageAttackSound(player);
            }
            processHit(attacker, target, source, event.getAmount(), activeBlock, zeroPowerContact);
            ZeroPowerContact.consume(attacker);
            event.setCanceled(true);
            if (preserveSlimeContactKnockback) {
                applySlimeContactKnockback(attacker, target);
            }
            return;
        }
        if (OptionalParryBridge.isGuardingContact(target, source)) {
            return;
        }

        // The preview decides two things: whether to suppress knockback for this weapon and
        // whether armor fully deflects the hit.
        HitPreview preview = previewHit(attacker, target, source, event.getAmount(), BlockType.NONE, zeroPowerContact);
        // Weapons without knockback support mark two ticks of zero knockback; slime contact is
        // exempt so its forced push survives.
        if (!preserveSlimeContactKnockback && shouldSuppressKnockback(preview.stats())) {
            markNoKnockback(target);
        }
        if (ArmorDeflectionPolicy.isArmorDeflection(
            preview.hpDamage(),
            true,
            preview.armorResponse() != ArmorResponse.NONE,
            preview.effectiveDefense()
        )) {
            if (attacker instanceof Player player) {
                markNoDamageAttackSound(player);
            }
            // A deflected hit is resolved here and the event cancelled; the zero-power marker is
            // consumed so it cannot apply to a later hit.
            processHit(attacker, target, source, event.getAmount(), BlockType.NONE, zeroPowerContact);
            ZeroPowerContact.consume(attacker);
            event.setCanceled(true);
            // Cancelling removes vanilla knockback too, so the slime push is applied by hand.
            if (preserveSlimeContactKnockback) {
                applySlimeContactKnockback(attacker, target);
            }
        }
    }

    /**
     * Receives cancelled events as well, so the attacker's swing sound is stopped for deflected
     * and parried hits alike.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingAttackSoundContact(LivingAttackEvent event) {
        LivingEntity target = event.getEntity();
        if (target.m_9236_().f_46443_ || !(event.getSource().m_7639_() instanceof LivingEntity attacker)) {
            return;
        }
        if (MobDamageRules.usesVanillaDamage(attacker)) {
            return;
        }
        stopActiveAttackSound(attacker, target);
    }

    private static void stopActiveAttackSound(LivingEntity attacker, LivingEntity target) {
        // The stop packet goes to the attacker and every client tracking it, carrying the attacker
        // id and the target level's game time.
        ObviLinNetwork.CHANNEL.send(
            PacketDistributor.TRACKING_ENTITY_AND_SELF.with(() -> attacker),
            new StopAttackSoundPacket(attacker.m_19879_(), target.m_9236_().m_46467_())
        );
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onPlayLevelSound(PlayLevelSoundEvent.AtPosition event) {
        net.minecraft.core.Holder<SoundEvent> sound = event.getSound();
        // Only one specific player-source sound on the server side is filtered; every other sound
        // passes.
        if (event.getLevel().f_46443_
            || event.getSource() != SoundSource.PLAYERS
            || sound == null
            || sound.m_203334_() != SoundEvents.f_12315_) {
            return;
        }
        long now = event.getLevel().m_46467_();
        net.minecraft.world.phys.Vec3 position = event.getPosition();
        // Expired suppression entries are removed while scanning, so the map shrinks as players
        // stop landing no-damage hits.
        for (Player player : event.getLevel().m_6907_()) {
            Long until = NO_DAMAGE_ATTACK_SOUND_SUPPRESS_UNTIL.get(player);
            if (until == null) {
                continue;
            }
            if (until < now) {
                NO_DAMAGE_ATTACK_SOUND_SUPPRESS_UNTIL.remove(player);
                continue;
            }
            // The sound is cancelled when it plays within a squared distance of 4, that is 2
            // blocks, of a player whose window is still open.
            if (player.m_20182_().m_82557_(position) <= 4.0D) {
                event.setCanceled(true);
                return;
            }
        }
    }

    /**
     * LOW priority lets normal-priority handlers adjust the amount first; the value read here is
     * the post-vanilla amount.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Both snapshots are removed before any early return, so a leftover snapshot can never be
        // matched by a later hit in the same tick.
        DirectAttackSnapshot directAttackSnapshot = DIRECT_ATTACK_SNAPSHOTS.remove(target);
        StandardDamageSnapshot standardSnapshot = STANDARD_DAMAGE_SNAPSHOTS.remove(target);
        // Sources of type DamageTypes.f_286979_ always end as Float.MAX_VALUE, with magic and
        // standard snapshots dropped.
        if (!target.m_9236_().f_46443_ && source.m_276093_(DamageTypes.f_286979_)) {
            MAGIC_DAMAGE_SNAPSHOTS.remove(target);
            STANDARD_DAMAGE_SNAPSHOTS.remove(target);
            event.setAmount(Float.MAX_VALUE);
            return;
        }
        if (target.m_9236_().f_46443_
            || event.getAmount() <= 0.0F
            || isObviLinExcluded(target)) {
            return;
        }
        Entity sourceEntity = source.m_7639_();
        LivingEntity sourceLiving = sourceEntity instanceof LivingEntity living ? living : null;
        // Vanilla-damage attackers keep the amount unchanged; their magic and projectile snapshots
        // are dropped here because no later path consumes them.
        if (MobDamageRules.usesVanillaDamage(sourceLiving)) {
            MAGIC_DAMAGE_SNAPSHOTS.remove(target);
            PROJECTILE_CONTACT_SNAPSHOTS.remove(target);
            return;
        }
        // A matching hurt-time snapshot supplies the standard; without one the source is resolved
        // again.
        DamageStandardResolver.Standard standard = standardSnapshot != null
            && standardSnapshot.matches(target, source)
            ? standardSnapshot.standard()
            : DamageStandardResolver.resolve(source);
        if (ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get() && standard.handled()) {
            // The pre-armor amount from the snapshot is the raw input; without a snapshot the
            // post-vanilla amount stands in as both values.
            float originalAmount = standardSnapshot != null && standardSnapshot.matches(target, source)
                ? standardSnapshot.originalAmount()
                : event.getAmount();
            // Sources tagged DamageTypeTags.f_268490_ use the plain post/raw ratio; others divide
            // out a simulated vanilla armor stage so only non-armor modifiers survive.
            double nonArmorReductionMultiplier = source.m_269533_(DamageTypeTags.f_268490_)
                ? directNonArmorReductionMultiplier(originalAmount, event.getAmount())
                : vanillaNonArmorReductionMultiplier(target, originalAmount, event.getAmount());
            double processed = processExternalStandardDamage(
                target,
                source,
                standard,
                originalAmount,
                event.getAmount(),
                nonArmorReductionMultiplier
            );
            // Every handled external standard counts as a persistent damage pulse for combat
            // impairment.
            StatusCombatImpairment.onPersistentDamagePulse(target, source);
            localizeUnresolvedDamage(event, processed);
            return;
        }
        if (!ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()) {
            localizeUnresolvedDamage(event, event.getAmount());
            return;
        }
        // The magic snapshot is removed whether or not it is current, so it cannot leak into a
        // later tick.
        MagicDamageSnapshot magicSnapshot = MAGIC_DAMAGE_SNAPSHOTS.remove(target);
        double magicBypassRatio = magicSnapshot != null && magicSnapshot.isCurrent(target)
            ? magicSnapshot.armorBypassRatio()
            : MagicArmorBypassRules.getArmorBypassRatio(source);
        boolean processMagicArmorBypass = shouldProcessMagicArmorBypass(source, magicBypassRatio);
        // Bypass sources that carry no magic armor bypass keep the post-vanilla amount.
        if (shouldBypassObviLinFormula(source) && !processMagicArmorBypass) {
            localizeUnresolvedDamage(event, event.getAmount());
            return;
        }
        if (processMagicArmorBypass) {
            // Magic bypass recomputes from the pre-armor amount stored at hurt time when
            // available.
            float originalAmount = magicSnapshot != null && magicSnapshot.isCurrent(target)
                ? magicSnapshot.originalAmount()
                : event.getAmount();
            double processedDamage = processMagicArmorBypassDamage(target, source, originalAmount, event.getAmount(), magicBypassRatio);
            localizeUnresolvedDamage(event, processedDamage);
            return;
        }
        // Explosions are recomputed from the post-vanilla amount with 30% of the target's defense.
        if (isExplosionDamage(source)) {
            localizeUnresolvedDamage(event, processExplosionDamage(target, source, event.getAmount()));
            return;
        }
        if (!shouldProcessDirectDamage(source)) {
            localizeUnresolvedDamage(event, event.getAmount());
            return;
        }

        Entity attackerEntity = source.m_7639_();
        LivingEntity attacker = attackerEntity instanceof LivingEntity living ? living : null;
        if (attacker != null && isObviLinExcluded(attacker)) {
            localizeUnresolvedDamage(event, event.getAmount());
            return;
        }

        // A matching direct snapshot lets the formula start from the pre-armor amount instead of
        // the already armor-reduced one.
        boolean hasRawDirectContact = directAttackSnapshot != null && directAttackSnapshot.matches(target, source);
        float combatInputDamage = hasRawDirectContact
            ? directAttackSnapshot.originalAmount()
            : event.getAmount();
        // If vanilla armor was skipped the direct ratio applies; otherwise the simulated armor
        // stage is divided out, e.g. raw 10 against armor 10 gives 8, so a post-vanilla 6 yields
        // 0.75. Without a snapshot the multiplier is 1.0.
        double nonArmorReductionMultiplier = hasRawDirectContact
            ? directAttackSnapshot.vanillaArmorBypassed()
                ? directNonArmorReductionMultiplier(directAttackSnapshot.originalAmount(), event.getAmount())
                : vanillaNonArmorReductionMultiplier(target, directAttackSnapshot.originalAmount(), event.getAmount())
            : 1.0D;
        boolean zeroPowerContact = ZeroPowerContact.matches(attacker, source);
        ProcessedHit hit = processHit(attacker, target, source, combatInputDamage, BlockType.NONE, zeroPowerContact, nonArmorReductionMultiplier);
        // The zero-power marker is consumed only when it matched, so an unmatched marker survives
        // for its own hit.
        if (zeroPowerContact) {
            ZeroPowerContact.consume(attacker);
        }
        event.setAmount((float) hit.hpDamage());
    }

    /**
     * LOWEST with cancelled events included, so the toxin tracker records the final amount after
     * all other handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onToxinDeliveryDamageFinal(LivingDamageEvent event) {
        if (!event.getEntity().m_9236_().f_46443_) {
            ToxinDeliveryTracker.recordFinalDamage(event.getEntity(), event.getSource(), event.getAmount());
        }
    }

    private static void localizeUnresolvedDamage(LivingDamageEvent event, double finalDamage) {
        // The projectile snapshot is dropped because these paths never reach processHit to consume
        // it.
        PROJECTILE_CONTACT_SNAPSHOTS.remove(event.getEntity());
        if (event.getSource().m_276093_(DamageTypes.f_286979_)) {
            event.setAmount(Float.MAX_VALUE);
            return;
        }
        // Negative results are clamped to 0 before being narrowed to float.
        event.setAmount((float) Math.max(0.0D, finalDamage));
    }

    /**
     * LivingHurtEvent fires before armor is applied, so amounts stored here are pre-armor; this
     * handler and onLivingHurt write disjoint maps, so their order does not matter.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onMagicArmorBypassHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || event.getAmount() <= 0.0F || isObviLinExcluded(entity)) {
            return;
        }
        DamageSource source = event.getSource();
        Entity sourceEntity = source.m_7639_();
        // Vanilla-damage attackers get no standard or magic snapshots, matching the early return
        // in onLivingDamage.
        if (sourceEntity instanceof LivingEntity sourceLiving && MobDamageRules.usesVanillaDamage(sourceLiving)) {
            STANDARD_DAMAGE_SNAPSHOTS.remove(entity);
            MAGIC_DAMAGE_SNAPSHOTS.remove(entity);
            return;
        }
        DamageStandardResolver.Standard standard = DamageStandardResolver.resolve(source);
        if (ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get() && standard.handled()) {
            // Standard snapshots store game time and attacker and direct ids (-1 when absent) so
            // onLivingDamage can check matches().
            STANDARD_DAMAGE_SNAPSHOTS.put(entity, new StandardDamageSnapshot(
                entity.m_9236_().m_46467_(),
                source.m_7639_() == null ? -1 : source.m_7639_().m_19879_(),
                source.m_7640_() == null ? -1 : source.m_7640_().m_19879_(),
                event.getAmount(),
                standard
            ));
            // A handled standard takes precedence over magic bypass, so any magic snapshot is
            // dropped.
            MAGIC_DAMAGE_SNAPSHOTS.remove(entity);
            return;
        }
        // From here on the source is not a handled standard, so a stale standard snapshot is
        // removed.
        STANDARD_DAMAGE_SNAPSHOTS.remove(entity);
        double armorBypassRatio = MagicArmorBypassRules.getArmorBypassRatio(source);
        if (!shouldProcessMagicArmorBypass(source, armorBypassRatio)) {
            MAGIC_DAMAGE_SNAPSHOTS.remove(entity);
            return;
        }
        // The bypass ratio is stored together with the amount so onLivingDamage uses the same
        // ratio that was true at hurt time.
        MAGIC_DAMAGE_SNAPSHOTS.put(entity, new MagicDamageSnapshot(
            entity.m_9236_().m_46467_(),
            event.getAmount(),
            armorBypassRatio
        ));
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onLivingHurt(LivingHurtEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || event.getAmount() <= 0.0F) {
            return;
        }
        DamageSource source = event.getSource();
        Entity sourceEntity = source.m_7639_();
        LivingEntity attacker = sourceEntity instanceof LivingEntity living ? living : null;
        // Attackers with vanilla damage get no direct snapshot, and a stale one is removed.
        if (MobDamageRules.usesVanillaDamage(attacker)) {
            DIRECT_ATTACK_SNAPSHOTS.remove(entity);
            return;
        }
        boolean normalizedExternal = ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get()
            && DamageStandardResolver.resolve(source).handled();
        // Every source that onLivingDamage handles on another path, or leaves vanilla, drops the
        // snapshot so the direct path never sees it.
        if (!ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()
            || isObviLinExcluded(entity)
            || normalizedExternal
            || shouldBypassObviLinFormula(source)
            || shouldProcessMagicArmorBypass(source)
            || isExplosionDamage(source)
            || !shouldProcessDirectDamage(source)) {
            DIRECT_ATTACK_SNAPSHOTS.remove(entity);
            return;
        }
        // Remember the pre-armour amount so the damage event can recompute it with the localized formula.
        DIRECT_ATTACK_SNAPSHOTS.put(entity, new DirectAttackSnapshot(
            entity.m_9236_().m_46467_(),
            attacker == null ? -1 : attacker.m_19879_(),
            source.m_7640_() == null ? -1 : source.m_7640_().m_19879_(),
            event.getAmount(),
            false
        ));
    }

    /**
     * Receives cancelled events so the slime window can re-enable a push that another handler
     * cancelled.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void onLivingKnockBack(LivingKnockBackEvent event) {
        // The slime entry is removed on first read; within its window the event is un-cancelled
        // and given the fixed slime strength, skipping the suppression below.
        Long slimeUntil = SLIME_KNOCKBACK_UNTIL.get(event.getEntity());
        if (slimeUntil != null) {
            SLIME_KNOCKBACK_UNTIL.remove(event.getEntity());
            if (event.getEntity().m_9236_().m_46467_() <= slimeUntil) {
                event.setCanceled(false);
                event.setStrength((float) SLIME_PLAYER_KNOCKBACK_STRENGTH);
                return;
            }
        }

        Long until = NO_KNOCKBACK_UNTIL.get(event.getEntity());
        if (until == null) {
            return;
        }
        // A suppression entry past its game time is removed and knockback passes unchanged.
        long now = event.getEntity().m_9236_().m_46467_();
        if (now > until) {
            NO_KNOCKBACK_UNTIL.remove(event.getEntity());
            return;
        }
        // Within the window strength and both direction ratios are zeroed, which removes the push.
        event.setStrength(0.0F);
        event.setRatioX(0.0);
        event.setRatioZ(0.0);
    }

    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        // Only damageable items that are below full durability and paired with a non-empty right
        // stack are considered.
        if (left.m_41619_() || right.m_41619_() || !left.m_41763_() || !DurabilityUtil.isBelowFull(left)) {
            return;
        }
        if (!isRepairMaterial(left, right)) {
            return;
        }
        // The output is a copy repaired by 35% of durability; if the repair changes nothing, no
        // output is offered.
        ItemStack output = left.m_41777_();
        if (!DurabilityUtil.repairByFraction(output, 0.35)) {
            return;
        }
        // The copy's m_41742_ value is set to 0 before output, and the repair costs no levels and
        // consumes one material item.
        output.m_41742_(0);
        event.setOutput(output);
        event.setCost(0);
        event.setMaterialCost(1);
    }

    @SubscribeEvent
    public static void onGrindstoneMaintenance(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side clicks where the player's m_6144_ is true continue.
        if (event.getLevel().f_46443_ || !event.getEntity().m_6144_()) {
            return;
        }
        // Only the Blocks.f_50623_ block triggers maintenance.
        if (!event.getLevel().m_8055_(event.getPos()).m_60713_(Blocks.f_50623_)) {
            return;
        }
        Player player = event.getEntity();
        ItemStack stack = player.m_21205_();
        if (!canGrindstoneMaintain(stack)) {
            return;
        }
        // Durability goes fully back to maximum, a sound plays, and the interaction is consumed
        // with SUCCESS so the block's own use does not run.
        DurabilityUtil.restoreToFull(stack);
        event.getLevel().m_5594_(null, event.getPos(), SoundEvents.f_11998_, SoundSource.BLOCKS, 0.8F, 1.0F);
        event.setCancellationResult(net.minecraft.world.InteractionResult.SUCCESS);
        event.setCanceled(true);
    }

    @Nullable
    private static ArmorRegion queryOptionalAnatomy(
        LivingEntity target,
        @Nullable LivingEntity attacker,
        @Nullable Entity directEntity,
        DirectionType direction,
        WeaponCategory category
    ) {
        // Listeners on the bus may fill in the hit body part; with no answer, fromName falls back
        // to null and callers use the generic weak point or base defense.
        ObviLinHitLocationQueryEvent query = new ObviLinHitLocationQueryEvent(
            target, attacker, directEntity, direction, category
        );
        // Anatomy providers may answer the query with a hit body part.
        MinecraftForge.EVENT_BUS.post(query);
        return ArmorRegion.fromName(query.getHitBodyPart(), null);
    }

    /**
     * Overloads fill in defaults: no zero-power contact, a non-armor multiplier of 1.0 and stats
     * resolved from the source.
     */
    private static ProcessedHit processHit(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        DamageSource source,
        float originalDamage,
        BlockType blockType
    ) {
        return processHit(attacker, target, source, originalDamage, blockType, false, 1.0D);
    }

    private static ProcessedHit processHit(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        DamageSource source,
        float originalDamage,
        BlockType blockType,
        boolean zeroPowerContact
    ) {
        return processHit(attacker, target, source, originalDamage, blockType, zeroPowerContact, 1.0D);
    }

    private static ProcessedHit processHit(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        DamageSource source,
        float originalDamage,
        BlockType blockType,
        boolean zeroPowerContact,
        double nonArmorReductionMultiplier
    ) {
        return processHit(attacker, target, source, originalDamage, blockType, zeroPowerContact, nonArmorReductionMultiplier, null);
    }

    /**
     * The full localized hit: resolve stats, body part and defense, run CombatCalculator, apply
     * region, boss, opening and vulnerability floors, post ObviLinDamageEvent, then drive
     * status, blood, wear and feedback from the posted event.
     */
    private static ProcessedHit processHit(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        DamageSource source,
        float originalDamage,
        BlockType blockType,
        boolean zeroPowerContact,
        double nonArmorReductionMultiplier,
        @Nullable WeaponStats standardizedStats
    ) {
        // Supplied stats, from processExternalStandardDamage, skip resolution; otherwise a
        // projectile snapshot wins, then source stats go through the same normalization, attacker
        // scaling, effect and stamina steps as previewHit.
        WeaponStats baseStats = standardizedStats;
        if (baseStats == null) {
            WeaponStats projectileContactStats = consumeProjectileContactStats(target, attacker);
            baseStats = projectileContactStats != null
                ? projectileContactStats
                : WeaponStatsResolver.resolve(source, originalDamage);
            baseStats = WeaponStatsResolver.normalizeAttackerWeapon(attacker, baseStats);
            baseStats = scaleStatsForAttacker(attacker, source, baseStats);
            baseStats = applyAttackEffectStats(attacker, source, baseStats);
            baseStats = applyStaminaAttackQuality(attacker, baseStats);
        }
        // Falling attacks apply only to direct melee with resolved stats, and consuming it clears
        // the record so one crit affects one hit.
        boolean directMeleeContact = standardizedStats == null && isDirectMeleeContact(attacker, source);
        boolean fallingAttack = directMeleeContact && consumeFallingAttack(attacker, target);
        WeaponStats stats = applyFallingAttackStats(baseStats, fallingAttack);
        DirectionType direction = DirectionResolver.resolve(attacker, target);
        ArmorRegion resolvedBodyPart = null;
        GenericWeakPointManager.WeakPointHit weakPointHit = null;

        // Without a body part from an anatomy provider, eligible entities fall back to a generic weak point.
        if (blockType == BlockType.NONE
            && !BossProfileResolver.hasProfile(target)
            && (resolvedBodyPart = queryOptionalAnatomy(target, attacker, source.m_7640_(), direction, stats.category())) == null
            && GenericWeakPointManager.isEligible(target)) {
            // Reached only for unblocked hits on entities without a boss profile, no anatomy
            // answer and generic weak-point eligibility; the weak point's armor proxy then stands
            // in as the body part.
            weakPointHit = GenericWeakPointManager.resolve(
                target,
                attacker,
                source.m_7640_(),
                direction,
                stats.category(),
                fallingAttack
            );
            resolvedBodyPart = weakPointHit.armorProxy();
        }

        WeakPointRegion weakPointRegion = weakPointHit == null ? null : weakPointHit.region();
        // Defense, floor base and armor response each come from the weak point, the resolved body
        // part, or the whole body, in that order of preference.
        double defense = weakPointHit != null
            ? DefenseResolver.resolveWeakPointDefense(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveBaseDefense(target)
            : DefenseResolver.resolveBodyPartDefense(target, resolvedBodyPart);
        double defenseFloorBase = weakPointHit != null
            ? DefenseResolver.resolveWeakPointDefenseFloorBase(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveDefenseFloorBase(target)
            : DefenseResolver.resolveBodyPartDefenseFloorBase(target, resolvedBodyPart);
        ArmorResponse armorResponse = weakPointHit != null
            ? DefenseResolver.resolveWeakPointArmorResponse(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveArmorResponse(target)
            : DefenseResolver.resolveBodyPartArmorResponse(target, resolvedBodyPart);
        CounterOpening counterOpening = counterOpening(attacker, target, blockType, directMeleeContact);
        // Impairment, riposte and stealth multipliers combine into one factor; 0.8 × 0.5 × 1.0 =
        // 0.4 turns a defense of 10 into 4, and the floor base scales the same way.
        double defenseControl = StatusCombatImpairment.effectiveDefenseMultiplier(
            target,
            stats.category(),
            armorResponse
        );
        defenseControl *= counterOpening.riposteDefenseMultiplier();
        StealthDefenseCompat.Opening stealthOpening = StealthDefenseCompat.opening(
            target,
            attacker,
            directMeleeContact,
            blockType == BlockType.NONE,
            !zeroPowerContact && stats.bodyDamage() > 0.0D
        );
        defenseControl *= stealthOpening.defenseMultiplier();
        defense *= defenseControl;
        defenseFloorBase *= defenseControl;
        CombatContext context = new CombatContext(
            attacker,
            target,
            originalDamage,
            stats,
            defense,
            defenseFloorBase,
            armorResponse,
            direction,
            blockType,
            combatBroken(target),
            counterOpening.exposed(),
            0.0D,
            0.0D,
            0,
            combatStamina(target),
            combatMaxStamina(target)
        );
        CombatResult result = CombatCalculator.calculate(context);
        // Zero-power contact rewrites the result; the falling-thrust floor then applies only to
        // head and torso hits.
        if (zeroPowerContact) {
            result = CombatCalculator.applyZeroPowerContact(context, result);
        }
        result = CombatCalculator.applyFallingThrustDefenseDamageFloor(
            context,
            result,
            fallingAttack,
            resolvedBodyPart == ArmorRegion.HEAD || resolvedBodyPart == ArmorRegion.TORSO
        );
        // Stamina damage scales by weapon and boss multipliers, then by contact type and body
        // part; a sword on the torso gives 10 × 0.55 × 1.10 = 6.05.
        double staminaDamage = result.staminaDamage()
            * stats.staminaDamageMultiplier()
            * BossProfileResolver.staminaDamageTakenMultiplier(target);
        if (blockType == BlockType.NONE) {
            staminaDamage *= directImpactStaminaMultiplier(stats, resolvedBodyPart);
        }
        // Worn shields raise stamina damage; effectiveness 0.5 doubles it, and the 0.30 floor caps
        // the factor near 3.33.
        if (blockType == BlockType.SHIELD) {
            double shieldEff = DurabilityUtil.effectiveness(target.m_21211_());
            staminaDamage *= 1.0 / Math.max(0.30, shieldEff);
        }
        double hpDamage = result.hpDamage();
        double bossDamageMultiplier = BossProfileResolver.damageTakenMultiplier(target);
        double counterOpeningRatio = 0.0D;
        double counterOpeningFloor = 0.0D;
        boolean counterOpeningRaisedDamage = false;
        // Region, boss, counter-opening and slime floors are skipped for zero-power contact,
        // leaving the calculator's result.
        if (!zeroPowerContact) {
            double contactedRegionMultiplier = 1.0D;
            if (weakPointRegion != null) {
                contactedRegionMultiplier = weakPointHit.damageMultiplier();
                hpDamage *= contactedRegionMultiplier;
            }
            hpDamage *= bossDamageMultiplier;
            counterOpeningRatio = CounterOpeningDamagePolicy.minimumBodyDamageRatio(
                stats.category(),
                armorResponse,
                counterOpening.recovering(),
                counterOpening.perfectRiposte()
            );
            counterOpeningRatio = Math.max(counterOpeningRatio, stealthOpening.minimumDamageRatio());
            // The opening floor is a share of raw body damage with the same region and boss
            // scaling; body 8, ratio 0.25, region 1.5 and boss 0.5 give 1.5 HP.
            counterOpeningFloor = stats.bodyDamage()
                * counterOpeningRatio
                * contactedRegionMultiplier
                * bossDamageMultiplier;
            // The 1e-6 tolerance stops a floor merely equal to the damage from counting as raising
            // it.
            counterOpeningRaisedDamage = counterOpeningFloor > hpDamage + 1.0e-6D;
            hpDamage = Math.max(hpDamage, counterOpeningFloor);
            hpDamage = applySlimeArmorDamageFloor(attacker, target, blockType, defense, stats, hpDamage);
        }
        // Non-armor modifiers scale both damage and floor within 0 to 4; a zero multiplier also
        // clears the raised-by-opening flag.
        double nonArmorMultiplier = Mth.m_14008_(nonArmorReductionMultiplier, 0.0D, 4.0D);
        hpDamage *= nonArmorMultiplier;
        counterOpeningFloor *= nonArmorMultiplier;
        counterOpeningRaisedDamage &= counterOpeningFloor > 1.0e-6D;
        VulnerabilityRules.Resolution vulnerability = VulnerabilityRules.resolve(
            attacker, target, source, stats, armorResponse, blockType, resolvedBodyPart
        );
        // The vulnerability floor gets the same boss and non-armor scaling, so it never exceeds
        // what those modifiers allow.
        double vulnerabilityFloor = vulnerability.floorHp() * bossDamageMultiplier * nonArmorMultiplier;
        boolean vulnerabilityRaisedDamage = vulnerabilityFloor > hpDamage + 1.0e-6D;
        hpDamage = Math.max(hpDamage, vulnerabilityFloor);
        // The physical HP policy is applied to both values so the floor stored on the event stays
        // comparable with the damage.
        hpDamage = PhysicalHpDamagePolicy.apply(hpDamage, zeroPowerContact);
        vulnerabilityFloor = PhysicalHpDamagePolicy.apply(vulnerabilityFloor, zeroPowerContact);

        // The hit type becomes EXPOSED_TARGET whenever either floor raised damage; otherwise the
        // calculator's own type is kept.
        ObviLinDamageEvent apiEvent = new ObviLinDamageEvent(
            source,
            attacker,
            target,
            originalDamage,
            stats.bodyDamage(),
            stats.defenseDamage(),
            defense,
            result.effectiveDefense(),
            result.weaponDefenseDamageBias(),
            result.attackDefenseDamageRatio(),
            result.noDamageThreshold(),
            Math.max(result.minimumDamageRatio(), counterOpeningRatio),
            staminaDamage,
            hpDamage,
            direction,
            blockType,
            stats.category(),
            armorResponse,
            stats.bleedingCapable(),
            combatBroken(target),
            counterOpening.exposed(),
            0,
            0,
            0,
            !vulnerabilityRaisedDamage && !counterOpeningRaisedDamage
                ? result.effectiveHitType()
                : EffectiveHitType.EXPOSED_TARGET
        );
        apiEvent.setBleedingExplicitlyDisabled(stats.bleedingExplicitlyDisabled());
        apiEvent.setVulnerabilityFloorHp(vulnerabilityFloor);
        // Wound and bleed levels are derived from the event before it is posted.
        apiEvent.setTriggeredWoundedLevel(ObviLinStatusManager.woundedLevelForHit(apiEvent));
        apiEvent.setTriggeredBleedingLevel(ObviLinStatusManager.bleedingLevelForHit(apiEvent));
        if (resolvedBodyPart != null) {
            apiEvent.setHitBodyPart(resolvedBodyPart.name());
        }

        // After posting, every consumer reads amounts from the event rather than from local
        // variables, so values changed by listeners reach status, blood, wear, feedback and the
        // return value.
        MinecraftForge.EVENT_BUS.post(apiEvent);
        // The stealth backstab is consumed with the final HP damage, after listeners ran.
        StealthDefenseCompat.consumeBackstab(target, stealthOpening, apiEvent.getHpDamage());
        ObviLinStatusManager.applyResolvedHit(apiEvent);
        ObviLinBloodEffects.resolvedHit(apiEvent);
        applyEquipmentWear(attacker, target, source, stats, apiEvent, resolvedBodyPart);
        playAttackerImpactFeedback(attacker, target, source, apiEvent, stats);
        playImpactFeedback(attacker, target, source, apiEvent, stats);
        if (ObviLinConfig.DEBUG_COMBAT_LOG.get()) {
            ObviLinMod.LOGGER.info(
                "ObviLin hit: {} -> {}, block={}, dir={}, region={}, BD={}, DD={}, D={} effD={}, ratio={}, hp={}, stamina={}",
                attacker == null ? "environment" : attacker.m_7755_().getString(),
                target.m_7755_().getString(),
                blockType,
                direction,
                weakPointRegion == null ? resolvedBodyPart : weakPointRegion,
                stats.bodyDamage(),
                stats.defenseDamage(),
                defense,
                apiEvent.getEffectiveDefense(),
                apiEvent.getAttackDefenseDamageRatio(),
                apiEvent.getHpDamage(),
                apiEvent.getStaminaDamage()
            );
        }
        return new ProcessedHit(apiEvent.getHpDamage(), apiEvent.getStaminaDamage());
    }

    private static double processExternalStandardDamage(
        LivingEntity target,
        DamageSource source,
        DamageStandardResolver.Standard standard,
        float originalDamage,
        float postVanillaDamage,
        double nonArmorReductionMultiplier
    ) {
        ExternalDamageCurve.Profile profile = standard.profile();
        // Without a profile, or with one that keeps raw damage, the post-vanilla amount is
        // returned clamped at zero.
        if (profile == null) {
            return Math.max(0.0F, postVanillaDamage);
        }
        if (profile.preservesRawDamage()) {
            return Math.max(0.0F, postVanillaDamage);
        }

        // Thermal profiles work from the post-vanilla amount scaled by both the external and
        // systemic balance multipliers.
        if (ThermalDamagePolicy.isThermal(profile)) {
            return ThermalDamagePolicy.apply(
                profile,
                postVanillaDamage
                    * ObviLinConfig.EXTERNAL_DAMAGE_BALANCE_MULTIPLIER.get()
                    * ObviLinConfig.SYSTEMIC_DAMAGE_BALANCE_MULTIPLIER.get()
            );
        }

        // Other profiles normalize the pre-armor amount, then apply the external multiplier and
        // one family multiplier; negative results clamp to zero.
        double normalized = ExternalDamageCurve.resolveMagnitude(
            profile,
            standard.magnitudePolicy(),
            originalDamage
        );
        normalized *= ObviLinConfig.EXTERNAL_DAMAGE_BALANCE_MULTIPLIER.get();
        if (profile.family() == ExternalDamageCurve.Family.MAGIC) {
            normalized *= ObviLinConfig.MAGIC_DAMAGE_BALANCE_MULTIPLIER.get();
        } else if (profile.family() == ExternalDamageCurve.Family.SYSTEMIC) {
            normalized *= ObviLinConfig.SYSTEMIC_DAMAGE_BALANCE_MULTIPLIER.get();
        }
        normalized = Math.max(0.0D, normalized);
        double nonArmorMultiplier = Mth.m_14008_(nonArmorReductionMultiplier, 0.0D, 4.0D);

        double hpDamage;
        boolean bodyDamageDefenseEnabled = ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get();
        // Physical hazards go through processHit; an attacker keeping source magnitude uses
        // normally resolved stats, otherwise held-weapon stats or synthetic ones are passed in.
        if (standard.physicalHazard() && bodyDamageDefenseEnabled) {
            Entity owner = source.m_7639_();
            LivingEntity attacker = owner instanceof LivingEntity living ? living : null;
            if (standard.preservesSourceMagnitude() && attacker != null) {
                hpDamage = processHit(attacker, target, source, (float) normalized, BlockType.NONE, false, nonArmorMultiplier).hpDamage();
            } else {
                WeaponStats hazardStats;
                if (attacker != null && DamageStandardResolver.usesHeldWeaponStats(source)) {
                    hazardStats = WeaponStatsResolver.resolve(source, originalDamage);
                    hazardStats = WeaponStatsResolver.normalizeAttackerWeapon(attacker, hazardStats);
                    hazardStats = scaleStatsForAttacker(attacker, source, hazardStats);
                    hazardStats = applyAttackEffectStats(attacker, source, hazardStats);
                    hazardStats = applyStaminaAttackQuality(attacker, hazardStats);
                } else {
                    // Synthetic hazard stats use the normalized amount as body damage and 85% of
                    // it as defense damage; 10 becomes 10 and 8.5.
                    hazardStats = new WeaponStats(normalized, normalized * 0.85D, false, WeaponCategory.FALLBACK);
                }
                hpDamage = processHit(attacker, target, source, (float) normalized, BlockType.NONE, false, nonArmorMultiplier, hazardStats).hpDamage();
            }
        } else if (standard.explosion() && bodyDamageDefenseEnabled) {
            // Explosion standards reuse the explosion formula and then apply the non-armor
            // multiplier.
            hpDamage = processExplosionDamage(target, source, (float) normalized);
            hpDamage *= nonArmorMultiplier;
        } else if (bodyDamageDefenseEnabled) {
            // Other handled damage splits by bypass ratio; normalized 10 with ratio 0.3 gives 3
            // unreduced and 7 through the armor reduction.
            double bypassRatio = clamp01(standard.armorBypassRatio());
            double bypassDamage = normalized * bypassRatio;
            double normalDamage = normalized * (1.0D - bypassRatio);
            hpDamage = (bypassDamage + applyObviLinMagicArmorReduction(target, normalDamage)) * nonArmorMultiplier;
            hpDamage *= BossProfileResolver.damageTakenMultiplier(target);
        } else {
            // With the body-damage formula disabled only the multipliers apply, without any
            // defense.
            hpDamage = normalized * nonArmorMultiplier * BossProfileResolver.damageTakenMultiplier(target);
        }
        // Systemic impairment scales the result of every path above.
        hpDamage *= StatusCombatImpairment.systemicDamageMultiplier(target, source);

        if (ObviLinConfig.DEBUG_COMBAT_LOG.get()) {
            ObviLinMod.LOGGER.info(
                "ObviLin external standard: {} type={} profile={} raw={} vanillaPost={} normalized={} hp={}",
                target.m_7755_().getString(),
                source.m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse("unknown"),
                profile,
                originalDamage,
                postVanillaDamage,
                normalized,
                hpDamage
            );
        }
        return Math.max(0.0D, hpDamage);
    }

    private static double processExplosionDamage(LivingEntity target, DamageSource source, float originalDamage) {
        // Defense and floor base are cut to 30%, and body and defense damage both equal the
        // incoming amount.
        double defense = DefenseResolver.resolveBaseDefense(target) * EXPLOSION_DEFENSE_MULTIPLIER;
        double defenseFloorBase = DefenseResolver.resolveDefenseFloorBase(target) * EXPLOSION_DEFENSE_MULTIPLIER;
        WeaponStats stats = new WeaponStats(originalDamage, originalDamage, false);
        // Explosions have no attacker and always count as frontal and unblocked, using the parry
        // bridge's exposed state.
        CombatContext context = new CombatContext(
            null,
            target,
            originalDamage,
            stats,
            defense,
            defenseFloorBase,
            DefenseResolver.resolveArmorResponse(target),
            DirectionType.FRONT,
            BlockType.NONE,
            combatBroken(target),
            OptionalParryBridge.isExposed(target),
            0.0D,
            0.0D,
            0,
            combatStamina(target),
            combatMaxStamina(target)
        );
        double hpDamage = CombatCalculator.calculate(context).hpDamage();
        // Boss scaling is applied after the calculator, and the chest-armor sound always plays
        // once per explosion.
        hpDamage *= BossProfileResolver.damageTakenMultiplier(target);
        playExplosionArmorFeedback(target);

        if (ObviLinConfig.DEBUG_COMBAT_LOG.get()) {
            ObviLinMod.LOGGER.info(
                "ObviLin explosion: {} dmg={}, defense30={} hp={}",
                target.m_7755_().getString(),
                originalDamage,
                defense,
                hpDamage
            );
        }
        return Math.max(0.0D, hpDamage);
    }

    private static double processMagicArmorBypassDamage(
        LivingEntity target,
        DamageSource source,
        float originalDamage,
        float postVanillaDamage,
        double armorBypassRatio
    ) {
        double bypassRatio = clamp01(armorBypassRatio);
        double original = Math.max(0.0D, originalDamage);
        // A non-positive raw amount returns the post-vanilla amount unchanged.
        if (original <= 0.0D) {
            return Math.max(0.0F, postVanillaDamage);
        }

        // Non-armor modifiers are recovered by dividing out the simulated vanilla armor stage from
        // the post-vanilla amount.
        double nonArmorReductionMultiplier = vanillaNonArmorReductionMultiplier(target, originalDamage, postVanillaDamage);
        // Raw 10 at ratio 0.4 gives 4 unreduced and 6 passed through the armor reduction; the sum
        // is then scaled by the non-armor and boss multipliers.
        double bypassDamage = original * bypassRatio;
        double normalDamage = original * (1.0D - bypassRatio);
        double reducedNormalDamage = applyObviLinMagicArmorReduction(target, normalDamage);
        double hpDamage = (reducedNormalDamage + bypassDamage) * nonArmorReductionMultiplier;
        hpDamage *= BossProfileResolver.damageTakenMultiplier(target);

        if (ObviLinConfig.DEBUG_COMBAT_LOG.get()) {
            ObviLinMod.LOGGER.info(
                "ObviLin magic: {} type={} raw={} vanillaPost={} bypass={} normal={} reducedNormal={} hp={}",
                target.m_7755_().getString(),
                source.m_269150_().m_203543_().map(key -> key.m_135782_().toString()).orElse("unknown"),
                originalDamage,
                postVanillaDamage,
                bypassRatio,
                normalDamage,
                reducedNormalDamage,
                hpDamage
            );
        }
        return Math.max(0.0D, hpDamage);
    }

    private static double applyObviLinMagicArmorReduction(LivingEntity target, double normalDamage) {
        // Zero or negative input yields zero; a target with no defense and no floor base takes the
        // full amount.
        if (normalDamage <= 0.0D) {
            return 0.0D;
        }
        double defense = DefenseResolver.resolveBaseDefense(target);
        double defenseFloorBase = DefenseResolver.resolveDefenseFloorBase(target);
        if (defense <= 0.0D && defenseFloorBase <= 0.0D) {
            return normalDamage;
        }

        // The reduction reuses the combat formula with a neutral FALLBACK weapon whose body and
        // defense damage equal the amount, always frontal and unblocked.
        WeaponStats stats = new WeaponStats(normalDamage, normalDamage, false, WeaponCategory.FALLBACK);
        CombatContext context = new CombatContext(
            null,
            target,
            (float) normalDamage,
            stats,
            defense,
            defenseFloorBase,
            DefenseResolver.resolveArmorResponse(target),
            DirectionType.FRONT,
            BlockType.NONE,
            combatBroken(target),
            OptionalParryBridge.isExposed(target),
            0.0D,
            0.0D,
            0,
            combatStamina(target),
            combatMaxStamina(target)
        );
        return CombatCalculator.calculate(context).hpDamage();
    }

    private static double vanillaNonArmorReductionMultiplier(LivingEntity target, float originalDamage, float postVanillaDamage) {
        if (originalDamage <= 0.0F) {
            return 1.0D;
        }
        float vanillaAfterArmor = vanillaArmorAbsorb(
            originalDamage,
            target.m_21230_(),
            (float) target.m_21133_(Attributes.f_22285_)
        );
        // When simulated armor absorbs essentially everything, the ratio cannot be formed; 0 is
        // returned if post-vanilla damage is also zero, else 1.
        if (vanillaAfterArmor <= 1.0e-6F) {
            return postVanillaDamage <= 0.0F ? 0.0D : 1.0D;
        }
        // Post-vanilla damage over simulated after-armor damage is clamped to 0..4; 6 over 8 gives
        // 0.75.
        return Mth.m_14036_(postVanillaDamage / vanillaAfterArmor, 0.0F, 4.0F);
    }

    private static double directNonArmorReductionMultiplier(float originalDamage, float postVanillaDamage) {
        if (originalDamage <= 0.0F) {
            return 1.0D;
        }
        // Without vanilla armour absorption there is no separate armour stage to split out.
        // Preserve non-armour modifiers on the processed total.
        return Mth.m_14036_(postVanillaDamage / originalDamage, 0.0F, 4.0F);
    }

    /**
     * Public hook; it only confirms a localized hit whose direct snapshot matches this target and
     * source, and returns false for any other case.
     */
    public static boolean bypassVanillaArmorForLocalizedHit(LivingEntity target, DamageSource source) {
        if (target == null || source == null || target.m_9236_().f_46443_) {
            return false;
        }
        DirectAttackSnapshot snapshot = DIRECT_ATTACK_SNAPSHOTS.get(target);
        if (snapshot == null || !snapshot.matches(target, source)) {
            return false;
        }
        // The flag makes onLivingDamage use the direct ratio instead of dividing out a vanilla
        // armor stage that never ran.
        if (!snapshot.vanillaArmorBypassed()) {
            // Record that vanilla armour was skipped for this hit.
            DIRECT_ATTACK_SNAPSHOTS.put(target, snapshot.withVanillaArmorBypassed());
        }
        return true;
    }

    private static float vanillaArmorAbsorb(float amount, float armor, float toughness) {
        if (amount <= 0.0F || armor <= 0.0F) {
            return amount;
        }
        // Toughness widens the factor; damage 10, armor 10, toughness 0 gives factor 2, reduction
        // clamp(5, 2, 20) = 5 and result 8.
        float toughnessFactor = 2.0F + toughness / 4.0F;
        // The reduction stays between 20% of armor and 20, so at most 80% of damage is absorbed;
        // armor 20 with toughness 8 against 10 damage leaves 3.
        float reduction = Mth.m_14036_(armor - amount / toughnessFactor, armor * 0.2F, 20.0F);
        return amount * (1.0F - reduction / 25.0F);
    }

    private static void playExplosionArmorFeedback(LivingEntity target) {
        // Only hard chest armour gives an impact sound.
        if (DefenseResolver.resolveChestArmorResponse(target) != ArmorResponse.HARD) {
            return;
        }
        target.m_9236_().m_5594_(
            null,
            target.m_20183_(),
            ObviLinSounds.ARMOR_STRIKE.get(),
            SoundSource.PLAYERS,
            0.7F * randomRange(target, 0.75F, 1.25F),
            randomRange(target, 0.75F, 1.25F)
        );
    }

    /**
     * Same formula as processHit without side effects: the falling attack is read rather than
     * consumed, the projectile snapshot is untouched, no event is posted and no non-armor
     * multiplier is applied.
     */
    private static HitPreview previewHit(@Nullable LivingEntity attacker, LivingEntity target, DamageSource source, float originalDamage, BlockType blockType) {
        return previewHit(attacker, target, source, originalDamage, blockType, false);
    }

    private static HitPreview previewHit(@Nullable LivingEntity attacker, LivingEntity target, DamageSource source, float originalDamage, BlockType blockType, boolean zeroPowerContact) {
        WeaponStats stats = WeaponStatsResolver.resolve(source, originalDamage);
        stats = WeaponStatsResolver.normalizeAttackerWeapon(attacker, stats);
        stats = scaleStatsForAttacker(attacker, source, stats);
        stats = applyAttackEffectStats(attacker, source, stats);
        stats = applyStaminaAttackQuality(attacker, stats);
        boolean directMeleeContact = isDirectMeleeContact(attacker, source);
        // isFallingAttack leaves the record in place, so the real hit can still consume it.
        boolean fallingAttack = directMeleeContact && isFallingAttack(attacker, target);
        stats = applyFallingAttackStats(stats, fallingAttack);
        DirectionType direction = DirectionResolver.resolve(attacker, target);
        ArmorRegion resolvedBodyPart = null;
        GenericWeakPointManager.WeakPointHit weakPointHit = null;

        if (blockType == BlockType.NONE
            && !BossProfileResolver.hasProfile(target)
            && (resolvedBodyPart = queryOptionalAnatomy(target, attacker, source.m_7640_(), direction, stats.category())) == null
            && GenericWeakPointManager.isEligible(target)) {
            weakPointHit = GenericWeakPointManager.resolve(
                target,
                attacker,
                source.m_7640_(),
                direction,
                stats.category(),
                fallingAttack
            );
            resolvedBodyPart = weakPointHit.armorProxy();
        }
        WeakPointRegion weakPointRegion = weakPointHit == null ? null : weakPointHit.region();
        double defense = weakPointHit != null
            ? DefenseResolver.resolveWeakPointDefense(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveBaseDefense(target)
            : DefenseResolver.resolveBodyPartDefense(target, resolvedBodyPart);
        double defenseFloorBase = weakPointHit != null
            ? DefenseResolver.resolveWeakPointDefenseFloorBase(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveDefenseFloorBase(target)
            : DefenseResolver.resolveBodyPartDefenseFloorBase(target, resolvedBodyPart);
        ArmorResponse armorResponse = weakPointHit != null
            ? DefenseResolver.resolveWeakPointArmorResponse(target, resolvedBodyPart, weakPointRegion)
            : resolvedBodyPart == null
            ? DefenseResolver.resolveArmorResponse(target)
            : DefenseResolver.resolveBodyPartArmorResponse(target, resolvedBodyPart);
        CounterOpening counterOpening = counterOpening(attacker, target, blockType, directMeleeContact);
        double defenseControl = StatusCombatImpairment.effectiveDefenseMultiplier(
            target,
            stats.category(),
            armorResponse
        );
        defenseControl *= counterOpening.riposteDefenseMultiplier();
        StealthDefenseCompat.Opening stealthOpening = StealthDefenseCompat.opening(
            target,
            attacker,
            directMeleeContact,
            blockType == BlockType.NONE,
            !zeroPowerContact && stats.bodyDamage() > 0.0D
        );
        defenseControl *= stealthOpening.defenseMultiplier();
        defense *= defenseControl;
        defenseFloorBase *= defenseControl;
        CombatContext context = new CombatContext(
            attacker,
            target,
            originalDamage,
            stats,
            defense,
            defenseFloorBase,
            armorResponse,
            direction,
            blockType,
            combatBroken(target),
            counterOpening.exposed(),
            0.0D,
            0.0D,
            0,
            combatStamina(target),
            combatMaxStamina(target)
        );
        CombatResult result = CombatCalculator.calculate(context);
        if (zeroPowerContact) {
            result = CombatCalculator.applyZeroPowerContact(context, result);
        }
        result = CombatCalculator.applyFallingThrustDefenseDamageFloor(
            context,
            result,
            fallingAttack,
            resolvedBodyPart == ArmorRegion.HEAD || resolvedBodyPart == ArmorRegion.TORSO
        );
        double hpDamage = result.hpDamage();
        if (!zeroPowerContact) {
            double contactedRegionMultiplier = 1.0D;
            if (weakPointRegion != null) {
                contactedRegionMultiplier = weakPointHit.damageMultiplier();
                hpDamage *= contactedRegionMultiplier;
            }
            double bossDamageMultiplier = BossProfileResolver.damageTakenMultiplier(target);
            hpDamage *= bossDamageMultiplier;
            double counterOpeningRatio = CounterOpeningDamagePolicy.minimumBodyDamageRatio(
                stats.category(),
                armorResponse,
                counterOpening.recovering(),
                counterOpening.perfectRiposte()
            );
            counterOpeningRatio = Math.max(counterOpeningRatio, stealthOpening.minimumDamageRatio());
            double counterOpeningFloor = stats.bodyDamage()
                * counterOpeningRatio
                * contactedRegionMultiplier
                * bossDamageMultiplier;
            hpDamage = Math.max(hpDamage, counterOpeningFloor);
            hpDamage = applySlimeArmorDamageFloor(attacker, target, blockType, defense, stats, hpDamage);
        }
        VulnerabilityRules.Resolution vulnerability = VulnerabilityRules.resolve(
            attacker, target, source, stats, armorResponse, blockType, resolvedBodyPart
        );
        // The vulnerability floor here has only boss scaling, since previews carry no non-armor
        // multiplier.
        double vulnerabilityFloor = vulnerability.floorHp() * BossProfileResolver.damageTakenMultiplier(target);
        hpDamage = Math.max(hpDamage, vulnerabilityFloor);
        // Only stats, HP damage, armor response and effective defense are returned, the inputs for
        // the deflection and knockback decisions.
        return new HitPreview(
            stats,
            PhysicalHpDamagePolicy.apply(hpDamage, zeroPowerContact),
            armorResponse,
            result.effectiveDefense()
        );
    }

    private static void applyHealthOverride(LivingEntity entity, boolean loadedFromDisk) {
        // Players keep their own max health; only other living entities are overridden.
        if (entity instanceof Player) {
            return;
        }
        OptionalDouble maxHealth = configuredMaxHealth(entity);
        AttributeInstance attribute;
        if ((attribute = entity.m_21051_(Attributes.f_22276_)) == null) {
            return;
        }
        // Previous max and health are read before the old curve modifier is removed, so the
        // preserved ratio refers to what the entity actually had.
        double previousMax = Math.max(1.0D, entity.m_21233_());
        double previousHealth = entity.m_21223_();
        // The old curve modifier is removed first so the raw max below is measured without it.
        attribute.m_22120_(CREATURE_HEALTH_CURVE_MODIFIER_ID);
        if (maxHealth.isPresent()) {
            attribute.m_22100_(Math.max(1.0D, maxHealth.getAsDouble()));
        }
        // The max is read again after the base change, floored at 1 to avoid dividing by zero.
        double rawEffectiveMax = Math.max(1.0D, entity.m_21233_());
        double targetMax = rawEffectiveMax;
        // Types tagged for normalized health are not curved; the lesser-dragon tag uses a fixed
        // exponent of 0.43 instead of the config value.
        if (ObviLinConfig.ENABLE_CREATURE_HEALTH_CURVE.get()
            && !entity.m_6095_().m_204039_(ObviLinTags.NORMALIZED_HEALTH_ENTITIES)) {
            double exponent = entity.m_6095_().m_204039_(ObviLinTags.LESSER_DRAGONS)
                ? 0.43D
                : ObviLinConfig.CREATURE_HEALTH_CURVE_EXPONENT.get();
            targetMax = CreatureHealthCurve.scale(
                rawEffectiveMax,
                ObviLinConfig.CREATURE_HEALTH_CURVE_THRESHOLD.get(),
                exponent
            );
        }
        // MULTIPLY_TOTAL with amount target/raw − 1 turns raw into target; raw 200 curved to 120
        // gives −0.4, and 200 × 0.6 = 120.
        double multiplierAmount = targetMax / rawEffectiveMax - 1.0D;
        // No modifier is added when the curve leaves the max unchanged within 1e-6.
        if (Math.abs(multiplierAmount) > 1.0e-6D) {
            attribute.m_22125_(new AttributeModifier(
                CREATURE_HEALTH_CURVE_MODIFIER_ID,
                "ObviLin creature health curve",
                multiplierAmount,
                AttributeModifier.Operation.MULTIPLY_TOTAL
            ));
        }
        // Fresh spawns are healed to the new max; entities loaded from disk keep their health
        // ratio through the policy.
        if (!loadedFromDisk) {
            entity.m_21153_(entity.m_21233_());
        } else {
            entity.m_21153_((float) HealthOverrideReconciliationPolicy.preserveHealthRatio(
                previousHealth,
                previousMax,
                entity.m_21233_()
            ));
        }
    }

    private static OptionalDouble configuredMaxHealth(LivingEntity entity) {
        // Boss profiles take precedence, then data overrides, then core creature defaults by
        // registry id; an unregistered type passes null to the core policy.
        OptionalDouble maxHealth;
        // Boss profile first, then data overrides, then core creature defaults.
        if ((maxHealth = BossProfileResolver.maxHealthOverride(entity)).isPresent()) {
            return maxHealth;
        }
        if ((maxHealth = EntityStatOverrideLoader.maxHealth(entity)).isPresent()) {
            return maxHealth;
        }
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        return CoreCreatureStatPolicy.maxHealth(entityId == null ? null : entityId.toString());
    }

    private static void reconcileCoreCreatureHealth(LivingEntity entity, boolean loadedFromDisk) {
        ResourceLocation entityId = ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_());
        OptionalDouble coreHealth = CoreCreatureStatPolicy.maxHealth(entityId == null ? null : entityId.toString());
        // Only types with a core default are checked, and excluded types never are.
        if (coreHealth.isEmpty() || isObviLinExcluded(entity)) {
            return;
        }
        AttributeInstance attribute = entity.m_21051_(Attributes.f_22276_);
        OptionalDouble configured = configuredMaxHealth(entity);
        if (attribute == null || configured.isEmpty()) {
            return;
        }
        // Already matching within 1e-6 means nothing to do, which keeps this cheap when called
        // every tick.
        if (Math.abs(attribute.m_22115_() - configured.getAsDouble()) <= 1.0e-6D) {
            return;
        }
        double previousBase = attribute.m_22115_();
        // The full override is reapplied, so the curve modifier and health ratio are refreshed
        // too, and the change is logged.
        applyHealthOverride(entity, loadedFromDisk);
        ObviLinMod.LOGGER.info(
            "Corrected core creature health: type={}, base={} -> {}.",
            entityId,
            previousBase,
            attribute.m_22115_()
        );
    }

    private static boolean shouldSuppressKnockback(WeaponStats stats) {
        return !stats.supportsKnockback();
    }

    private static boolean isSlimeContactAgainstPlayer(@Nullable LivingEntity attacker, LivingEntity target) {
        return attacker instanceof Slime && target instanceof Player;
    }

    private static double applySlimeArmorDamageFloor(@Nullable LivingEntity attacker, LivingEntity target, BlockType blockType, double defense, WeaponStats stats, double hpDamage) {
        // The slime floor applies only to slime contact against a player, unblocked and with some
        // defense; otherwise damage passes unchanged.
        if (!isSlimeContactAgainstPlayer(attacker, target)
            || blockType != BlockType.NONE
            || defense <= 0.0D) {
            return hpDamage;
        }
        double floor = stats.bodyDamage() * SLIME_ARMOR_BODY_DAMAGE_FLOOR;
        return Math.max(hpDamage, floor);
    }

    private static void markSlimeContactKnockback(LivingEntity target) {
        SLIME_KNOCKBACK_UNTIL.put(target, target.m_9236_().m_46467_() + 2L);
    }

    private static void applySlimeContactKnockback(LivingEntity attacker, LivingEntity target) {
        // The push vector points from target to attacker on the horizontal plane.
        double ratioX = attacker.m_20185_() - target.m_20185_();
        double ratioZ = attacker.m_20189_() - target.m_20189_();
        // When both are within 0.01 blocks horizontally, the attacker's m_146908_ angle supplies
        // the vector instead, avoiding a zero vector.
        if (ratioX * ratioX + ratioZ * ratioZ < 0.0001D) {
            double yaw = Math.toRadians(attacker.m_146908_());
            ratioX = -Math.sin(yaw);
            ratioZ = Math.cos(yaw);
        }
        target.m_147240_(SLIME_PLAYER_KNOCKBACK_STRENGTH, ratioX, ratioZ);
    }

    private static void markNoKnockback(LivingEntity target) {
        NO_KNOCKBACK_UNTIL.put(target, target.m_9236_().m_46467_() + 2L);
    }

    private static void markNoDamageAttackSound(Player player) {
        NO_DAMAGE_ATTACK_SOUND_SUPPRESS_UNTIL.put(player, player.m_9236_().m_46467_() + 2L);
    }

    private static float estimatePlayerAttackDamage(Player player, LivingEntity target) {
        // Damage follows the cooldown curve base × (0.2 + c² × 0.8) + enchantment × c; base 7 at c
        // = 0.5 gives 7 × 0.4 = 2.8 plus half the enchantment bonus.
        float cooldown = player.m_36403_(0.5F);
        float base = (float) player.m_21133_(Attributes.f_22281_);
        float enchantment = EnchantmentHelper.m_44833_(player.m_21205_(), target.m_6336_());
        return Math.max(0.0F, base * (0.2F + cooldown * cooldown * 0.8F) + enchantment * cooldown);
    }

    private static double directImpactStaminaMultiplier(WeaponStats stats, @Nullable ArmorRegion hitPart) {
        NaturalAttackType natural = stats.naturalAttackType();
        // Both switches cover every enum constant without a default, so a new constant must be
        // added here or the code stops compiling.
        double contactMultiplier = switch (natural) {
            case NONE -> switch (stats.category()) {
                case DAGGER, PIERCING_DAGGER, SPEAR, ARMOR_PIERCING_POLEARM, RAPIER, THRUSTING_SWORD,
                    BOW, CROSSBOW, PISTOL, RIFLE -> 0.35D;
                case SWORD, AXE, TRIDENT, PICKAXE, FALLBACK -> 0.55D;
                case HEAVY_SWORD, HEAVY_AXE, SCYTHE -> 0.90D;
                case HAMMER, STAFF -> 1.20D;
            };
            case LIGHT_CONTACT -> 0.15D;
            case UNARMED -> 0.40D;
            case BITE_CLAW -> 0.50D;
            case GENERIC_NATURAL -> 0.45D;
            case HEAVY_IMPACT -> 1.00D;
            case CRUSHING_BLOW -> 1.45D;
        };
        // The part multiplier is 1.0 without a body part; a sword on the torso gives 0.55 × 1.10 =
        // 0.605.
        double partMultiplier = hitPart == null ? 1.0D : switch (hitPart.category()) {
            case HEAD -> 0.40D;
            case TORSO -> 1.10D;
            case ARM -> 0.65D;
            case LEG -> 0.75D;
        };
        return contactMultiplier * partMultiplier;
    }

    private static boolean isFallingAttack(@Nullable LivingEntity attacker, LivingEntity target) {
        if (!(attacker instanceof Player player)) {
            return false;
        }
        Integer targetId = FALLING_ATTACK_TARGETS.get(player);
        Long expiresGameTime = FALLING_ATTACK_EXPIRES.get(player);
        long now = player.m_9236_().m_46467_();
        // A valid crit record decides on its own: true only for the recorded target, with no
        // fallback check.
        if (targetId != null && expiresGameTime != null && expiresGameTime >= now) {
            return targetId == target.m_19879_();
        }
        // An expired record is cleared, and the airborne check below decides instead.
        if (expiresGameTime != null && expiresGameTime < now) {
            FALLING_ATTACK_TARGETS.remove(player);
            FALLING_ATTACK_EXPIRES.remove(player);
        }
        // The fallback needs the player airborne and with positive f_19789_; any of the m_20096_,
        // m_20159_, m_6147_ or m_20072_ flags rules it out.
        if (player.m_20096_() || player.m_20159_() || player.m_6147_() || player.m_20072_() || player.f_19789_ <= 0.0F) {
            return false;
        }
        // An airborne player counts as falling when the external stamina compat mode is active or
        // the cooldown is at least 0.90.
        return ExternalStaminaCompat.isEpicFightMode(player) || player.m_36403_(0.5F) >= 0.90F;
    }

    private static boolean isDirectMeleeContact(@Nullable LivingEntity attacker, DamageSource source) {
        // Direct melee means the entity delivering the hit is the attacker itself, not a
        // projectile.
        return attacker != null && source != null && source.m_7640_() == attacker;
    }

    private static CounterOpening counterOpening(
        @Nullable LivingEntity attacker,
        LivingEntity target,
        BlockType blockType,
        boolean directMeleeContact
    ) {
        // Openings apply only to unblocked direct melee with both entities present; every other
        // case gets NONE, with multiplier 1.0.
        if (attacker == null || target == null || blockType != BlockType.NONE || !directMeleeContact) {
            return CounterOpening.NONE;
        }
        double riposteDefenseMultiplier = OptionalParryBridge.riposteDefenseMultiplier(attacker, target);
        // A riposte counts as perfect when the parry bridge allows it or cuts defense below 1; a
        // perfect riposte also counts as recovering.
        boolean perfectRiposte = OptionalParryBridge.canRiposte(attacker, target)
            || riposteDefenseMultiplier < 1.0 - 1.0e-6D;
        boolean recovering = OptionalParryBridge.isRecovering(target)
            || OptionalParryBridge.isExposed(target)
            || perfectRiposte;
        return new CounterOpening(recovering, perfectRiposte, riposteDefenseMultiplier);
    }

    private static boolean consumeFallingAttack(@Nullable LivingEntity attacker, LivingEntity target) {
        boolean fallingAttack = isFallingAttack(attacker, target);
        if (fallingAttack && attacker instanceof Player player) {
            FALLING_ATTACK_TARGETS.remove(player);
            FALLING_ATTACK_EXPIRES.remove(player);
        }
        return fallingAttack;
    }

    private static WeaponStats applyFallingAttackStats(WeaponStats stats, boolean fallingAttack) {
        if (!fallingAttack) {
            return stats;
        }
        // Falling attacks raise body damage by 20% and defense damage by 25%; 6 and 4 become 7.2
        // and 5.
        return new WeaponStats(
            stats.bodyDamage() * 1.20D,
            stats.defenseDamage() * 1.25D,
            stats.bleedingCapable(),
            stats.category(),
            stats.bleedingExplicitlyDisabled(),
            stats.staminaDamageMultiplier(),
            stats.stunMultiplier(),
            stats.naturalAttackType()
        );
    }

    private static WeaponStats applyStaminaAttackQuality(@Nullable LivingEntity attacker, WeaponStats stats) {
        // Without an attacker, or for excluded attackers, stats pass unchanged, and without the
        // endurance bridge both qualities stay 1.0.
        if (attacker == null || isObviLinExcluded(attacker)) {
            return stats;
        }
        double bodyDamageQuality = 1.0D;
        double defenseDamageQuality = 1.0D;
        if (OptionalEnduranceBridge.present()) {
            bodyDamageQuality = OptionalEnduranceBridge.bodyDamageQuality(attacker);
            defenseDamageQuality = OptionalEnduranceBridge.defenseDamageQuality(attacker);
        }
        return new WeaponStats(
            stats.bodyDamage() * bodyDamageQuality,
            stats.defenseDamage() * defenseDamageQuality,
            stats.bleedingCapable(),
            stats.category(),
            stats.bleedingExplicitlyDisabled(),
            stats.staminaDamageMultiplier(),
            stats.stunMultiplier(),
            stats.naturalAttackType()
        );
    }

    private static boolean combatBroken(LivingEntity entity) {
        // Without the endurance bridge entities are never broken and stamina is 1 of 1.
        return OptionalEnduranceBridge.present() && OptionalEnduranceBridge.broken(entity);
    }

    private static double combatStamina(LivingEntity entity) {
        return OptionalEnduranceBridge.present() ? OptionalEnduranceBridge.stamina(entity) : 1.0D;
    }

    private static double combatMaxStamina(LivingEntity entity) {
        return OptionalEnduranceBridge.present() ? OptionalEnduranceBridge.maxStamina(entity) : 1.0D;
    }

    private static WeaponStats applyAttackEffectStats(@Nullable LivingEntity attacker, DamageSource source, WeaponStats stats) {
        // Effect multipliers apply only to direct contact, never to projectiles or other indirect
        // hits.
        if (attacker == null || source == null || stats == null || source.m_7640_() != attacker) {
            return stats;
        }
        int weaknessLevel = effectLevel(attacker, MobEffects.f_19613_);
        int strengthLevel = effectLevel(attacker, MobEffects.f_19600_);
        if (weaknessLevel <= 0 && strengthLevel <= 0) {
            return stats;
        }
        // Weakness and Strength multiply; with a step of 0.1, Weakness II (0.8) and Strength I
        // (1.1) give 0.88.
        double damageMultiplier = weaknessMultiplier(weaknessLevel) * strengthMultiplier(strengthLevel);
        // A non-finite or non-positive product becomes Double.MIN_NORMAL so stats stay positive
        // and finite.
        if (!Double.isFinite(damageMultiplier) || damageMultiplier <= 0.0D) {
            damageMultiplier = Double.MIN_NORMAL;
        }
        // Defense damage uses the same multiplier raised to the configured exponent; 0.88 with
        // exponent 0.5 gives about 0.938.
        double defenseDamageMultiplier = Math.pow(
            damageMultiplier,
            ObviLinConfig.ATTACK_EFFECT_DEFENSE_DAMAGE_EXPONENT.get()
        );
        if (!Double.isFinite(defenseDamageMultiplier) || defenseDamageMultiplier <= 0.0D) {
            defenseDamageMultiplier = Double.MIN_NORMAL;
        }
        return new WeaponStats(
            stats.bodyDamage() * damageMultiplier,
            stats.defenseDamage() * defenseDamageMultiplier,
            stats.bleedingCapable(),
            stats.category(),
            stats.bleedingExplicitlyDisabled(),
            stats.staminaDamageMultiplier(),
            stats.stunMultiplier(),
            stats.naturalAttackType()
        );
    }

    private static int effectLevel(LivingEntity entity, MobEffect effect) {
        MobEffectInstance instance = entity.m_21124_(effect);
        // Levels count from 1 for amplifier 0, with a lower bound of 1 for any present effect.
        return instance == null ? 0 : Math.max(1, instance.m_19564_() + 1);
    }

    private static double weaknessMultiplier(int level) {
        if (level <= 0) {
            return 1.0D;
        }
        double step = ObviLinConfig.ATTACK_EFFECT_LINEAR_STEP.get();
        // Levels 1–3 lose one step each, floored above zero; higher levels multiply the
        // level-three value by the configured high-level factor per extra level.
        double levelThree = Math.max(Double.MIN_NORMAL, 1.0D - step * 3.0D);
        if (level <= 3) {
            return Math.max(Double.MIN_NORMAL, 1.0D - step * level);
        }
        return levelThree * Math.pow(ObviLinConfig.WEAKNESS_HIGH_LEVEL_MULTIPLIER.get(), level - 3);
    }

    private static double strengthMultiplier(int level) {
        if (level <= 0) {
            return 1.0D;
        }
        double step = ObviLinConfig.ATTACK_EFFECT_LINEAR_STEP.get();
        // Strength grows linearly by one step per level up to 3, then geometrically; step 0.1 with
        // high factor 1.2 gives level 5 = 1.3 × 1.44 = 1.872.
        double levelThree = 1.0D + step * 3.0D;
        if (level <= 3) {
            return 1.0D + step * level;
        }
        return levelThree * Math.pow(ObviLinConfig.STRENGTH_HIGH_LEVEL_MULTIPLIER.get(), level - 3);
    }

    private static void stripActiveVanillaAttackEffectModifiers(LivingEntity entity) {
        // The vanilla attack modifiers are removed because applyAttackEffectStats applies these
        // effects itself, so they are not counted twice.
        if (MobDamageRules.usesVanillaDamage(entity)) {
            return;
        }
        // Remove the vanilla attack damage modifiers of active Weakness and Strength.
        if (entity.m_21023_(MobEffects.f_19613_)) {
            stripVanillaAttackEffectModifier(entity, MobEffects.f_19613_);
        }
        if (entity.m_21023_(MobEffects.f_19600_)) {
            stripVanillaAttackEffectModifier(entity, MobEffects.f_19600_);
        }
    }

    private static void stripVanillaAttackEffectModifier(LivingEntity entity, MobEffect effect) {
        if (entity == null || effect == null || MobDamageRules.usesVanillaDamage(entity)) {
            return;
        }
        // With the body-damage formula off, vanilla effect modifiers stay in place.
        if (!ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()) {
            return;
        }
        AttributeInstance attackDamage = entity.m_21051_(Attributes.f_22281_);
        // The modifier the effect maps to the attack-damage attribute is removed by its id;
        // nothing happens if either is missing.
        AttributeModifier modifier = effect.m_19485_().get(Attributes.f_22281_);
        if (attackDamage == null || modifier == null) {
            return;
        }
        attackDamage.m_22120_(modifier.m_22209_());
    }

    private static WeaponStats scaleStatsForAttacker(@Nullable LivingEntity attacker, DamageSource source, WeaponStats stats) {
        // Players, excluded attackers and natural mob attacks are not scaled; only non-player
        // attackers using items go through the foes bridge multipliers.
        if (attacker == null || attacker instanceof Player || isObviLinExcluded(attacker)) {
            return stats;
        }
        if (WeaponStatsResolver.isNaturalMobAttack(attacker, source.m_7640_())) {
            return stats;
        }
        return new WeaponStats(
            stats.bodyDamage() * OptionalFoesBridge.bodyDamageMultiplier(attacker),
            stats.defenseDamage() * OptionalFoesBridge.defenseDamageMultiplier(attacker),
            stats.bleedingCapable(),
            stats.category(),
            stats.bleedingExplicitlyDisabled(),
            stats.staminaDamageMultiplier(),
            stats.stunMultiplier(),
            stats.naturalAttackType()
        );
    }

    private static void playAttackerImpactFeedback(@Nullable LivingEntity attacker, LivingEntity target, DamageSource source, ObviLinDamageEvent event, WeaponStats stats) {
        Entity directEntity = source.m_7640_();
        Entity sourceEntity = source.m_7639_();
        // Skip hits delivered through another entity, such as projectiles.
        if (directEntity != null && directEntity != sourceEntity) {
            return;
        }
        ServerPlayer attackingPlayer = resolveAttackingPlayer(attacker, source);
        if (attackingPlayer == null || attackingPlayer == target) {
            return;
        }
        ArmorResponse eventResponse = event.getArmorResponse() == null ? ArmorResponse.NONE : event.getArmorResponse();
        boolean deflected = ArmorDeflectionPolicy.isArmorDeflection(
            event.getHpDamage(),
            event.getBlockType() == BlockType.NONE,
            eventResponse != ArmorResponse.NONE,
            event.getEffectiveDefense()
        );
        boolean damaged = event.getHpDamage() > 0.0D;
        // Any armor sign counts as contact: a response, worn pieces, effective defense or base
        // defense.
        boolean armorContact = DefenseResolver.resolveArmorResponse(target) != ArmorResponse.NONE
            || hasWornArmor(target)
            || event.getEffectiveDefense() > 0.0D
            || DefenseResolver.resolveBaseDefense(target) > 0.0D;
        if (!deflected && !damaged && !armorContact) {
            return;
        }

        float amplitudeMultiplier;
        float durationScale = 1.0F;
        float strengthScale = 1.0F;
        // Armored damage shakes at amplitude 5 with shorter duration; armored no-damage at 3.7;
        // unarmored damage at 4 with longer duration; plain contact at 3.
        if (armorContact) {
            amplitudeMultiplier = 5.0F;
            if (damaged) {
                durationScale = 0.60F;
                strengthScale = 0.80F;
            } else {
                amplitudeMultiplier = 3.7F;
                durationScale = 0.30F;
                strengthScale = 0.60F;
            }
        } else if (damaged) {
            amplitudeMultiplier = 4.0F;
            durationScale = 1.60F;
            strengthScale = 0.50F;
        } else {
            amplitudeMultiplier = 3.0F;
        }
        boolean weaponAttack = isWeaponImpactAttack(attackingPlayer, attacker, source);
        // Weapons double the amplitude on damaging hits and triple it on non-damaging ones; a
        // damaging armored sword hit ends at 5 × 2 × 1.0 × 0.6 = 6.0.
        if (weaponAttack) {
            amplitudeMultiplier *= damaged ? 2.0F : 3.0F;
        } else if (!damaged) {
            // Keep unarmed contact visible, but below armed armour feedback.
            amplitudeMultiplier *= 1.3F;
        }
        amplitudeMultiplier *= weaponImpactFeedbackMultiplier(stats.category());
        amplitudeMultiplier *= ATTACK_SHAKE_MULTIPLIER;
        CombatFeedbackDispatcher.attack(attackingPlayer, amplitudeMultiplier, durationScale, strengthScale, stats.category());
    }

    private static boolean isWeaponImpactAttack(
        ServerPlayer attackingPlayer,
        @Nullable LivingEntity attacker,
        DamageSource source
    ) {
        // The source's living owner fills in a missing attacker, and the player is the last
        // fallback.
        LivingEntity sourceAttacker = attacker;
        if (sourceAttacker == null && source.m_7639_() instanceof LivingEntity living) {
            sourceAttacker = living;
        }
        if (sourceAttacker == null) {
            sourceAttacker = attackingPlayer;
        }
        // Arrows count as weapon hits when a bow, crossbow, pistol or rifle is held in either
        // hand; thrown tridents when a trident is held.
        if (source.m_7640_() instanceof AbstractArrow) {
            return !projectileWeapon(sourceAttacker, WeaponCategory.BOW).m_41619_()
                || !projectileWeapon(sourceAttacker, WeaponCategory.CROSSBOW).m_41619_()
                || !projectileWeapon(sourceAttacker, WeaponCategory.PISTOL).m_41619_()
                || !projectileWeapon(sourceAttacker, WeaponCategory.RIFLE).m_41619_();
        }
        if (source.m_7640_() instanceof ThrownTrident) {
            return !projectileWeapon(sourceAttacker, WeaponCategory.TRIDENT).m_41619_();
        }
        return isImpactWeapon(sourceAttacker.m_21205_());
    }

    private static boolean isImpactWeapon(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        // Any resolved category other than FALLBACK counts as a weapon; a FALLBACK item counts
        // only with a positive main-hand attack-damage modifier.
        if (WeaponStatsResolver.resolveCategory(stack) != WeaponCategory.FALLBACK) {
            return true;
        }
        return stack.m_41638_(EquipmentSlot.MAINHAND).get(Attributes.f_22281_).stream()
            .anyMatch(modifier -> modifier.m_22218_() > 0.0D);
    }

    @Nullable
    private static ServerPlayer resolveAttackingPlayer(@Nullable LivingEntity attacker, DamageSource source) {
        // The attacker comes first, then the source's owner, then the direct entity; the first
        // server player found wins.
        if (attacker instanceof ServerPlayer player) {
            return player;
        }
        Entity entity = source.m_7639_();
        if (entity instanceof ServerPlayer sourcePlayer) {
            return sourcePlayer;
        }
        entity = source.m_7640_();
        if (entity instanceof ServerPlayer directPlayer) {
            return directPlayer;
        }
        return null;
    }

    private static boolean shouldProcessDirectDamage(DamageSource source) {
        // Bypass and known magic sources never take the direct path, while explosions always do.
        if (shouldBypassObviLinFormula(source)) {
            return false;
        }
        if (MagicArmorBypassRules.isKnownMagicDamage(source)) {
            return false;
        }
        if (isExplosionDamage(source)) {
            return true;
        }
        Entity direct = source.m_7640_();
        // Other sources need a living owner or a projectile as the direct entity.
        return source.m_7639_() instanceof LivingEntity || direct instanceof net.minecraft.world.entity.projectile.Projectile;
    }

    private static boolean shouldBypassObviLinFormula(DamageSource source) {
        // Bypass covers the DamageTypeTags.f_268490_ tag, four listed damage types, and an
        // environmental tag plus five environmental types.
        return source.m_269533_(DamageTypeTags.f_268490_)
            || isMagicOrPotionDamage(source)
            || isEnvironmentalDamage(source);
    }

    private static boolean shouldProcessMagicArmorBypass(DamageSource source) {
        return shouldProcessMagicArmorBypass(source, MagicArmorBypassRules.getArmorBypassRatio(source));
    }

    private static boolean shouldProcessMagicArmorBypass(DamageSource source, double armorBypassRatio) {
        // Magic bypass needs a positive ratio and no DamageTypeTags.f_268490_ tag, the same tag
        // that routes sources to the bypass path.
        return armorBypassRatio > 0.0D
            && !source.m_269533_(DamageTypeTags.f_268490_);
    }

    private static boolean isExplosionDamage(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268415_);
    }

    private static boolean isMagicOrPotionDamage(DamageSource source) {
        return source.m_276093_(DamageTypes.f_268515_)
            || source.m_276093_(DamageTypes.f_268530_)
            || source.m_276093_(DamageTypes.f_268493_)
            || source.m_276093_(DamageTypes.f_268482_);
    }

    private static boolean isEnvironmentalDamage(DamageSource source) {
        return source.m_269533_(DamageTypeTags.f_268745_)
            || source.m_276093_(DamageTypes.f_268450_)
            || source.m_276093_(DamageTypes.f_268671_)
            || source.m_276093_(DamageTypes.f_268722_)
            || source.m_276093_(DamageTypes.f_268441_)
            || source.m_276093_(DamageTypes.f_268444_);
    }

    private static int randomizedCount(int originalCount, double multiplier, LivingEntity entity) {
        double exact = originalCount * multiplier;
        int whole = net.minecraft.util.Mth.m_14107_(exact);
        double fraction = exact - whole;
        if (entity.m_217043_().m_188500_() < fraction) {
            whole++;
        }
        return whole;
    }

    private static boolean canGrindstoneMaintain(ItemStack stack) {
        // Maintenance needs a damageable, partly worn item at 60% condition or better; an item at
        // 50% is refused.
        if (stack.m_41619_() || !stack.m_41763_() || DurabilityUtil.condition(stack) < 0.60D || !DurabilityUtil.isBelowFull(stack)) {
            return false;
        }
        WeaponCategory category = WeaponStatsResolver.resolveCategory(stack);
        MaterialProfile material = MaterialProfile.resolve(stack);
        // Wooden items and categories not marked sharpenable are never maintained.
        return category.grindstoneSharpenable() && material != MaterialProfile.WOOD;
    }

    private static boolean isRepairMaterial(ItemStack equipment, ItemStack material) {
        // Shields are checked first, by tool action, before any category or material rule.
        if (equipment.canPerformAction(net.minecraftforge.common.ToolActions.SHIELD_BLOCK)) {
            return material.m_204117_(net.minecraft.tags.ItemTags.f_13168_) || material.m_150930_(Items.f_42416_);
        }
        // Launchers and tridents use fixed items by category; everything else is matched by
        // material profile.
        WeaponCategory category = WeaponStatsResolver.resolveCategory(equipment);
        if (category == WeaponCategory.BOW || category == WeaponCategory.CROSSBOW) {
            return material.m_150930_(Items.f_42401_) || material.m_150930_(Items.f_42398_);
        }
        if (category == WeaponCategory.PISTOL || category == WeaponCategory.RIFLE) {
            return material.m_150930_(Items.f_42416_) || material.m_150930_(Items.f_42749_);
        }
        if (category == WeaponCategory.TRIDENT) {
            return material.m_150930_(Items.f_42695_);
        }
        MaterialProfile profile = MaterialProfile.resolve(equipment);
        if (profile == MaterialProfile.WOOD) {
            return material.m_204117_(net.minecraft.tags.ItemTags.f_13168_) || material.m_150930_(Items.f_42398_);
        }
        if (profile == MaterialProfile.STONE) {
            return material.m_150930_(Items.f_42594_);
        }
        if (profile == MaterialProfile.SANDSTONE) {
            return material.m_150930_(Items.f_41856_) || material.m_150930_(Items.f_42594_);
        }
        if (profile == MaterialProfile.TIN || profile == MaterialProfile.COPPER || profile == MaterialProfile.BRONZE) {
            return material.m_150930_(Items.f_151052_) || material.m_150930_(Items.f_42749_);
        }
        if (profile == MaterialProfile.GOLD) {
            return material.m_150930_(Items.f_42417_);
        }
        if (profile == MaterialProfile.IRON
            || profile == MaterialProfile.STEEL
            || profile == MaterialProfile.BLACK_STEEL
            || profile == MaterialProfile.SILVER
            || profile == MaterialProfile.COBALT
            || profile == MaterialProfile.TITANIUM
            || profile == MaterialProfile.HEMATITE
            || profile == MaterialProfile.EBONY
            || profile == MaterialProfile.NEPTUNIUM
            || profile == MaterialProfile.WULFRUM
            || profile == MaterialProfile.IRONWOOD
            || profile == MaterialProfile.STEELEAF
            || profile == MaterialProfile.KNIGHTMETAL
            || profile == MaterialProfile.FIERY) {
            return material.m_150930_(Items.f_42416_) || material.m_150930_(Items.f_42749_);
        }
        if (profile == MaterialProfile.DIAMOND) {
            return material.m_150930_(Items.f_42415_);
        }
        if (profile == MaterialProfile.JADE) {
            return material.m_150930_(Items.f_42616_);
        }
        if (profile == MaterialProfile.NETHERITE) {
            return material.m_150930_(Items.f_42418_);
        }
        if (profile == MaterialProfile.AMETHYST) {
            return material.m_150930_(Items.f_151049_);
        }
        if (profile == MaterialProfile.CRYSTAL || profile == MaterialProfile.CRYOLITE) {
            return material.m_150930_(Items.f_151049_) || material.m_150930_(Items.f_42692_);
        }
        if (profile == MaterialProfile.OBSIDIAN) {
            return material.m_150930_(Items.f_41999_);
        }
        if (profile == MaterialProfile.BONE || profile == MaterialProfile.DRAGONBONE || profile == MaterialProfile.CHITIN) {
            return material.m_150930_(Items.f_42500_) || material.m_150930_(Items.f_42262_);
        }
        if (profile == MaterialProfile.DRAGONSTEEL) {
            String repairKey = material.m_41720_().toString().toLowerCase(Locale.ROOT);
            // The string check and the two item checks are alternatives: either the item string
            // contains both "dragonsteel" and "ingot", or the material is one of the two listed
            // items.
            return repairKey.contains("dragonsteel") && repairKey.contains("ingot")
                || material.m_150930_(Items.f_42418_)
                || material.m_150930_(Items.f_42416_);
        }
        if (profile == MaterialProfile.CURSIUM || profile == MaterialProfile.IGNITIUM) {
            return material.m_150930_(Items.f_42418_) || material.m_150930_(Items.f_42416_);
        }
        if (profile == MaterialProfile.CRYSTALLIZED_BLOOD) {
            return material.m_150930_(Items.f_42451_) || material.m_150930_(Items.f_42416_);
        }
        // Items with no matching category or profile fall back to the armor item table, which
        // accepts nothing for unknown items.
        return isArmorRepairMaterial(equipment, material);
    }

    private static boolean isArmorRepairMaterial(ItemStack equipment, ItemStack material) {
        if (equipment.m_150930_(Items.f_42407_)
            || equipment.m_150930_(Items.f_42408_)
            || equipment.m_150930_(Items.f_42462_)
            || equipment.m_150930_(Items.f_42463_)) {
            return material.m_150930_(Items.f_42454_);
        }
        if (equipment.m_150930_(Items.f_42464_)
            || equipment.m_150930_(Items.f_42465_)
            || equipment.m_150930_(Items.f_42466_)
            || equipment.m_150930_(Items.f_42467_)) {
            return material.m_150930_(Items.f_42416_) || material.m_150930_(Items.f_42749_);
        }
        if (equipment.m_150930_(Items.f_42354_)) {
            return material.m_150930_(Items.f_42355_);
        }
        return false;
    }

    private static void applyEquipmentWear(@Nullable LivingEntity attacker, LivingEntity target, DamageSource source, WeaponStats stats, ObviLinDamageEvent event, @Nullable ArmorRegion bodyPart) {
        if (attacker != null && ObviLinConfig.ENABLE_EXTRA_WEAPON_WEAR.get()) {
            // Launcher categories wear through the projectile path; other attackers wear the
            // main-hand item by armor response and damage.
            if (stats.category().isRangedLauncher()) {
                applyProjectileWeaponWear(attacker, source, stats.category());
            } else {
                ItemStack weapon = attacker.m_21205_();
                if (!weapon.m_41619_()) {
                    // Shield blocks wear the weapon as SHIELD contact; otherwise the event's armor
                    // response sets the base wear.
                    ArmorResponse response = event.getBlockType() == BlockType.SHIELD
                        ? ArmorResponse.SHIELD
                        : event.getArmorResponse();
                    double multiplier = weaponWearMultiplier(weapon, stats.category(), response, event.getHpDamage());
                    double finalWear = response.baseWeaponWear() * multiplier * ObviLinConfig.WEAPON_WEAR_SCALE.get();
                    DurabilityUtil.applyWear(weapon, finalWear, attacker);
                    // Native durability loss is suppressed only for unblocked damaging hits, where
                    // vanilla would also wear the weapon.
                    if (event.getBlockType() == BlockType.NONE && event.getHpDamage() > 0.0D) {
                        DurabilityUtil.suppressNextNativeWear(weapon);
                    }
                }
            }
        }

        if (event.getBlockType() == BlockType.SHIELD) {
            ItemStack shield = target.m_21211_();
            // Shield wear weights defense damage 70% and body damage 30%, rounded up with a
            // minimum of 1; defense 10 and body 6 give 8.8, so 9. Armor is then skipped.
            int shieldWear = Math.max(1, Mth.m_14165_((stats.defenseDamage() * 0.70D + stats.bodyDamage() * 0.30D) * ObviLinConfig.SHIELD_WEAR_SCALE.get()));
            DurabilityUtil.applyWear(shield, shieldWear, target);
            return;
        }

        // Final HP damage is what the wearer felt; body/defence damage is the formula's pressure.
        double absorptionRatio = clamp01(1.0D - event.getHpDamage() / Math.max(1.0D, stats.bodyDamage()));
        // Pressure weights defense damage more; body 8 and defense 6 give 2.8 + 3.9 = 6.7.
        double armorPressure = stats.bodyDamage() * 0.35D + stats.defenseDamage() * 0.65D;
        EquipmentSlot[] contactedSlots = bodyPartArmorSlots(bodyPart);
        double totalCoverage = 0.0D;
        for (EquipmentSlot slot : contactedSlots) {
            ItemStack armor = target.m_6844_(slot);
            if (!armor.m_41619_()) {
                totalCoverage += armorCoverage(slot);
            }
        }
        // Nothing wears without worn pieces in the contacted slots, without pressure, or when all
        // damage got through.
        if (totalCoverage <= 0.0D || armorPressure <= 0.0D || absorptionRatio <= 0.0D) {
            return;
        }
        for (EquipmentSlot slot : contactedSlots) {
            ItemStack armor = target.m_6844_(slot);
            if (armor.m_41619_()) {
                continue;
            }
            ArmorResponse pieceResponse = DefenseResolver.resolveItemArmorResponse(armor, slot);
            double responseMultiplier = armorResponseWearMultiplier(pieceResponse);
            if (responseMultiplier <= 0.0D) {
                continue;
            }
            // Wear splits by coverage among worn pieces; a torso hit touches only the chest, so it
            // takes the full share.
            double armorWear = armorPressure
                * absorptionRatio
                * responseMultiplier
                * ObviLinConfig.ARMOR_WEAR_SCALE.get()
                * armorCoverage(slot)
                / totalCoverage;
            DurabilityUtil.applyWear(armor, armorWear, target);
        }
    }

    private static EquipmentSlot[] bodyPartArmorSlots(@Nullable ArmorRegion bodyPart) {
        // Unknown parts spread wear over all four armor slots; arms map to the chest, legs to legs
        // and feet.
        if (bodyPart == null) {
            return ARMOR_WEAR_SLOTS;
        }
        return switch (bodyPart.category()) {
            case HEAD -> new EquipmentSlot[] {EquipmentSlot.HEAD};
            case TORSO, ARM -> new EquipmentSlot[] {EquipmentSlot.CHEST};
            case LEG -> new EquipmentSlot[] {EquipmentSlot.LEGS, EquipmentSlot.FEET};
        };
    }

    private static double weaponWearMultiplier(ItemStack weapon, WeaponCategory category, ArmorResponse response, double hpDamage) {
        // Unarmored contact uses flesh wear; armored contact picks effective or ineffective wear
        // by whether damage got through, then applies the material's contact multiplier.
        if (response == ArmorResponse.NONE) {
            return category.fleshWearMultiplier();
        }
        double contactMultiplier = hpDamage > 0.0D
            ? category.effectiveWearMultiplier()
            : category.ineffectiveWearMultiplier();
        MaterialProfile material = MaterialProfile.resolve(weapon);
        if (material != null) {
            contactMultiplier *= material.contactWearMultiplier();
        }
        return contactMultiplier;
    }

    private static double armorResponseWearMultiplier(ArmorResponse response) {
        // Soft, mail and hard armor wear at 0.7, 1.0 and 1.2; any other response gives 0, and
        // those pieces are skipped.
        return switch (response) {
            case SOFT -> 0.70D;
            case MAIL -> 1.00D;
            case HARD -> 1.20D;
            default -> 0.0D;
        };
    }

    private static double armorCoverage(EquipmentSlot slot) {
        // Coverages sum to 1.0 over the four armor slots, so a full set splits wear 18/40/28/14.
        return switch (slot) {
            case HEAD -> 0.18D;
            case CHEST -> 0.40D;
            case LEGS -> 0.28D;
            case FEET -> 0.14D;
            default -> 0.0D;
        };
    }

    private static boolean hasWornArmor(LivingEntity target) {
        for (EquipmentSlot slot : new EquipmentSlot[] {
            EquipmentSlot.HEAD,
            EquipmentSlot.CHEST,
            EquipmentSlot.LEGS,
            EquipmentSlot.FEET
        }) {
            if (!target.m_6844_(slot).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    private static void applyProjectileWeaponWear(LivingEntity attacker, DamageSource source, WeaponCategory category) {
        // Only arrows count, each once; tridents and other projectiles add no launcher wear.
        if (!(source.m_7640_() instanceof AbstractArrow projectile)
            || PROJECTILE_WEAPON_WEAR_APPLIED.containsKey(projectile)) {
            return;
        }
        // Player bows already wore in onArrowLoose, so only non-player archers wear bows here.
        if (category == WeaponCategory.BOW && attacker instanceof Player) {
            return;
        }
        ItemStack weapon = projectileWeapon(attacker, category);
        if (weapon.m_41619_()) {
            return;
        }
        DurabilityUtil.applyWear(
            weapon,
            category.fleshWearMultiplier() * ObviLinConfig.WEAPON_WEAR_SCALE.get(),
            attacker
        );
        PROJECTILE_WEAPON_WEAR_APPLIED.put(projectile, true);
    }

    private static ItemStack projectileWeapon(LivingEntity attacker, WeaponCategory category) {
        // The main hand wins over the off hand; with no match the empty stack is returned and
        // callers treat it as no weapon.
        ItemStack main = attacker.m_21205_();
        if (!main.m_41619_() && WeaponStatsResolver.resolveCategory(main) == category) {
            return main;
        }
        ItemStack offhand = attacker.m_21206_();
        if (!offhand.m_41619_() && WeaponStatsResolver.resolveCategory(offhand) == category) {
            return offhand;
        }
        return ItemStack.f_41583_;
    }

    private static void playImpactFeedback(@Nullable LivingEntity attacker, LivingEntity target, DamageSource source, ObviLinDamageEvent event, WeaponStats stats) {
        if (target.m_9236_().f_46443_) {
            return;
        }
        ArmorResponse response = event.getArmorResponse() == null ? ArmorResponse.NONE : event.getArmorResponse();
        boolean deflected = ArmorDeflectionPolicy.isArmorDeflection(
            event.getHpDamage(),
            event.getBlockType() == BlockType.NONE,
            response != ArmorResponse.NONE,
            event.getEffectiveDefense()
        );
        // Effective defense without an armor response is treated as hard armor for feedback.
        boolean hasArmorContact = response != ArmorResponse.NONE || event.getEffectiveDefense() > 0.0D;
        if (response == ArmorResponse.NONE && hasArmorContact) {
            // Defence without an armour response is treated as hard armour for feedback.
            response = ArmorResponse.HARD;
        }
        ArmorResponse soundResponse = response;
        boolean rigidArmorFeedback = response == ArmorResponse.MAIL || soundResponse == ArmorResponse.HARD;
        boolean unarmed = attacker != null && attacker.m_21205_().m_41619_();
        boolean blunt = attacker != null && (attacker.m_21205_().m_204117_(ObviLinTags.BLUNT)
            || stats.category() == WeaponCategory.HAMMER
            || stats.category() == WeaponCategory.STAFF);
        boolean armored = hasArmorContact;
        boolean armorDamaged = event.getHpDamage() > 0.0D && event.getBlockType() == BlockType.NONE && armored;
        double bodyDamageRatio = event.getHpDamage() / Math.max(1.0e-6D, stats.bodyDamage());
        boolean glancingArmorDamage = armorDamaged && bodyDamageRatio > 0.0D && bodyDamageRatio <= 0.5D;
        boolean hardArmorDeflection = deflected && (
            soundResponse == ArmorResponse.MAIL
                || soundResponse == ArmorResponse.HARD
        );
        boolean defenseBackedPlate = soundResponse == ArmorResponse.HARD
            && DefenseResolver.hasDefenseBackedArmorResponse(target);
        boolean armorParticlesAllowed = !target.m_6095_().m_204039_(ObviLinTags.NO_METAL_ARMOR_PARTICLES);

        if (target instanceof ServerPlayer defendingPlayer) {
            // The defending player's shake is 1.0 with no damage, 3.0 when more than half the body
            // damage got through, and 2.5 otherwise.
            float amplitudeMultiplier = event.getHpDamage() <= 0.0D
                ? 1.0F
                : bodyDamageRatio > 0.5D ? 3.0F : 2.5F;
            amplitudeMultiplier *= weaponImpactFeedbackMultiplier(stats.category());
            amplitudeMultiplier *= ATTACK_SHAKE_MULTIPLIER;
            CombatFeedbackDispatcher.received(defendingPlayer, amplitudeMultiplier, stats.category());
        }
        boolean unarmoredDamage = event.getHpDamage() > 0.0D && !armored;
        // Sounds and sparks follow only for mail or hard armor, and only when the hit was
        // deflected or damaged through armor.
        if (!rigidArmorFeedback) {
            return;
        }
        if (!deflected && !armorDamaged) {
            return;
        }

        boolean unarmedDeflection = deflected && unarmed;
        net.minecraft.sounds.SoundEvent sound;
        float volume;
        float pitch;

        boolean customArmorImpact = false;
        // Sound choice goes in order: armored unarmed or blunt strike, armored deflection glance,
        // armor damage, heavy-weapon sound, then the generic sound.
        if (armored && (unarmed || blunt)) {
            sound = ObviLinSounds.ARMOR_STRIKE.get();
            volume = 0.7F * randomRange(target, 0.75F, 1.25F);
            pitch = randomRange(target, 0.75F, 1.25F);
            customArmorImpact = true;
        } else if (armored && deflected) {
            sound = ObviLinSounds.ARMOR_SWORD_GLANCE.get();
            volume = randomRange(target, 0.7F, 1.3F);
            pitch = randomRange(target, 0.7F, 1.3F);
            customArmorImpact = true;
        } else if (armorDamaged) {
            sound = ObviLinSounds.ARMOR_SWORD_DAMAGE.get();
            volume = randomRange(target, 0.7F, 1.3F);
            pitch = randomRange(target, 0.7F, 1.3F);
            customArmorImpact = true;
        } else if (isHeavyWeapon(stats.category())) {
            sound = SoundEvents.f_11667_;
            volume = 0.65F;
            pitch = 1.05F;
        } else {
            sound = SoundEvents.f_11744_;
            volume = 5.0F;
            pitch = 1.3F;
        }
        // Deflections without a custom armor sound play 50% louder.
        if (deflected && soundResponse != ArmorResponse.NONE && !customArmorImpact) {
            volume *= 1.5F;
        }
        target.m_9236_().m_5594_(null, target.m_20183_(), sound, SoundSource.PLAYERS, volume, pitch);
        // Glancing sparks need hard or mail deflection by a weapon, types not tagged against metal
        // particles, and a server level; the base count is 16 to 24.
        if (armorParticlesAllowed
            && hardArmorDeflection
            && !unarmed
            && target.m_9236_() instanceof ServerLevel serverLevel) {
            int sparkCount = scaledArmorParticleCount(
                target,
                randomInclusive(target, 4, 6) * 4,
                stats.bodyDamage()
            );
            spawnArmorSparks(
                serverLevel,
                target,
                attacker,
                sparkCount,
                ObviLinParticles.ARMOR_GLANCING_SPARK.get(),
                1.0D,
                1.0D
            );
        }
        if (armorDamaged) {
            // On armor damage the attacking player feels a lighter shake when at most half the
            // body damage got through.
            if (isMeleeContact(source)
                && attacker instanceof ServerPlayer attackingPlayer
                && attackingPlayer != target) {
                CombatFeedbackDispatcher.attack(
                    attackingPlayer,
                    (glancingArmorDamage ? 3.0F : 5.5F)
                        * weaponImpactFeedbackMultiplier(stats.category())
                        * ATTACK_SHAKE_MULTIPLIER,
                    glancingArmorDamage ? 0.35F : 0.55F,
                    glancingArmorDamage ? 0.85F : 1.10F,
                    stats.category()
                );
            }
            // Defense-backed hard plate throws deflect sparks on non-glancing damage; glancing
            // damage gets its sparks inside playArmorDefenseDamageFeedback.
            playArmorDefenseDamageFeedback(attacker, target, event, armorParticlesAllowed && glancingArmorDamage);
            if (armorParticlesAllowed && defenseBackedPlate && !glancingArmorDamage && target.m_9236_() instanceof ServerLevel serverLevel) {
                int sparkCount = scaledArmorParticleCount(
                    target,
                    randomInclusive(target, 5, 7),
                    event.getBodyDamage()
                );
                spawnArmorSparks(
                    serverLevel,
                    target,
                    attacker,
                    sparkCount,
                    ObviLinParticles.ARMOR_DEFLECT_SPARK.get(),
                    0.25D,
                    0.5875D
                );
            }
        }
    }

    private static boolean isMeleeContact(DamageSource source) {
        Entity direct = source.m_7640_();
        Entity owner = source.m_7639_();
        // Melee means the direct entity is the living owner itself.
        return direct != null && direct == owner && owner instanceof LivingEntity;
    }

    private static float randomRange(LivingEntity target, float min, float max) {
        // Uniform float in [min, max) from the target's own random source.
        return min + target.m_217043_().m_188501_() * (max - min);
    }

    private static void spawnArmorSparks(
        ServerLevel level,
        LivingEntity target,
        @Nullable LivingEntity attacker,
        int count,
        net.minecraft.core.particles.SimpleParticleType particleType,
        double minimumSpeed,
        double maximumSpeed
    ) {
        // Sparks start at 58% of the height, pushed out from the center by max(0.18, width × 0.52)
        // + 0.04; width 0.6 gives 0.352.
        double centerY = target.m_20186_() + target.m_20206_() * 0.58D;
        Vec3 outward = horizontalDirectionTowardAttacker(target, attacker);
        Vec3 side = new Vec3(-outward.f_82481_, 0.0D, outward.f_82479_).m_82541_();
        double surfaceOffset = Math.max(0.18D, target.m_20205_() * 0.52D) + 0.04D;
        Vec3 base = new Vec3(target.m_20185_(), centerY, target.m_20189_()).m_82549_(outward.m_82490_(surfaceOffset));
        // Each spark jitters sideways within half the width, vertically within 20% of the height,
        // and outward up to 0.06.
        for (int i = 0; i < count; i++) {
            double sideOffset = (target.m_217043_().m_188500_() - 0.5D) * target.m_20205_() * 0.5D;
            double yOffset = (target.m_217043_().m_188500_() - 0.5D) * target.m_20206_() * 0.2D;
            double depthOffset = target.m_217043_().m_188500_() * 0.06D;
            Vec3 position = base
                .m_82549_(side.m_82490_(sideOffset))
                .m_82520_(0.0D, yOffset, 0.0D)
                .m_82549_(outward.m_82490_(depthOffset));
            Vec3 velocity = randomArmorDeflectVelocity(target, outward, minimumSpeed, maximumSpeed);
            level.m_8767_(
                particleType,
                position.f_82479_,
                position.f_82480_,
                position.f_82481_,
                0,
                velocity.f_82479_,
                velocity.f_82480_,
                velocity.f_82481_,
                1.0D
            );
        }
    }

    private static Vec3 randomHorizontalDirection(LivingEntity entity) {
        double yaw = entity.m_217043_().m_188500_() * Math.PI * 2.0D;
        return new Vec3(Math.cos(yaw), 0.0D, Math.sin(yaw));
    }

    private static Vec3 horizontalDirectionTowardAttacker(LivingEntity target, @Nullable LivingEntity attacker) {
        if (attacker == null) {
            return randomHorizontalDirection(target);
        }
        Vec3 direction = new Vec3(
            attacker.m_20185_() - target.m_20185_(),
            0.0D,
            attacker.m_20189_() - target.m_20189_()
        );
        // A missing attacker, or one standing within 1e-4 squared horizontally, gives a random
        // direction instead of normalizing a zero vector.
        return direction.m_82556_() < 1.0e-8D ? randomHorizontalDirection(target) : direction.m_82541_();
    }

    private static Vec3 randomArmorDeflectVelocity(LivingEntity target, Vec3 outward, double minimumSpeed, double maximumSpeed) {
        double yaw = target.m_217043_().m_188500_() * Math.PI * 2.0D;
        // A random direction within ±30° pitch is mirrored across the armor face when it points
        // inward, then nudged 0.2 outward and normalized.
        double pitch = Math.toRadians((target.m_217043_().m_188500_() * 2.0D - 1.0D) * 30.0D);
        double horizontalScale = Math.cos(pitch);
        Vec3 direction = new Vec3(
            Math.cos(yaw) * horizontalScale,
            Math.sin(pitch),
            Math.sin(yaw) * horizontalScale
        ).m_82541_();
        // Bias the initial velocity outward so the spray always leaves the armour face.
        double inwardDot = direction.m_82526_(outward);
        if (inwardDot < 0.0D) {
            direction = direction.m_82546_(outward.m_82490_(2.0D * inwardDot));
        }
        direction = direction.m_82549_(outward.m_82490_(0.2D)).m_82541_();
        // Speed is uniform between the given minimum and maximum.
        double speed = minimumSpeed + target.m_217043_().m_188500_() * (maximumSpeed - minimumSpeed);
        return direction.m_82490_(speed);
    }

    private static void playArmorDefenseDamageFeedback(@Nullable LivingEntity attacker, LivingEntity target, ObviLinDamageEvent event, boolean spawnGlancingParticles) {
        if (!(target.m_9236_() instanceof ServerLevel serverLevel)) {
            return;
        }
        // Glancing particles are optional; side hits always play the sound at volume 0.8 and back
        // hits at 1.2, while frontal hits play none.
        if (spawnGlancingParticles) {
            int count = scaledArmorParticleCount(
                target,
                randomInclusive(target, 5, 7),
                event.getBodyDamage()
            );
            spawnArmorSparks(
                serverLevel,
                target,
                attacker,
                count,
                ObviLinParticles.ARMOR_DEFLECT_SPARK.get(),
                0.25D,
                0.5875D
            );
        }
        if (event.getDirection() == DirectionType.SIDE) {
            target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 0.8F, 1.0F);
        } else if (event.getDirection() == DirectionType.BACK) {
            target.m_9236_().m_5594_(null, target.m_20183_(), SoundEvents.f_12313_, SoundSource.PLAYERS, 1.2F, 1.0F);
        }
    }

    private static int randomInclusive(LivingEntity entity, int min, int max) {
        // Inclusive on both ends: 4 to 6 gives 4 + nextInt(3); an empty range returns min.
        if (max <= min) {
            return min;
        }
        return min + entity.m_217043_().m_188503_(max - min + 1);
    }

    private static int scaledArmorParticleCount(LivingEntity target, int ironSwordBaselineCount, double bodyDamage) {
        if (ironSwordBaselineCount <= 0) {
            return 0;
        }
        // Counts scale with the square root of body damage relative to a sword's base, capped at
        // 3×; four times sword damage doubles the count.
        double ironSwordBodyDamage = Math.max(1.0e-6D, WeaponCategory.SWORD.baseBodyDamage());
        double ratio = Math.max(0.0D, bodyDamage) / ironSwordBodyDamage;
        double multiplier = Math.min(3.0D, Math.sqrt(ratio));
        double exactCount = ironSwordBaselineCount * multiplier;
        int count = (int) Math.floor(exactCount);
        // The fractional part becomes one extra particle with that probability, and the result is
        // at least 1 even for zero damage.
        if (target.m_217043_().m_188500_() < exactCount - count) {
            count++;
        }
        return Math.max(1, count);
    }

    private static boolean isHeavyWeapon(WeaponCategory category) {
        return category == WeaponCategory.HEAVY_SWORD
            || category == WeaponCategory.HEAVY_AXE
            || category == WeaponCategory.HAMMER;
    }

    private static float weaponImpactFeedbackMultiplier(WeaponCategory category) {
        // Null categories are treated as SWORD; heavy weapons shake 35% more and daggers 25% less.
        WeaponCategory resolved = category == null ? WeaponCategory.SWORD : category;
        return switch (resolved) {
            case HAMMER, HEAVY_SWORD, HEAVY_AXE, SCYTHE, PICKAXE -> 1.35F;
            case AXE, TRIDENT, CROSSBOW, RIFLE, SPEAR -> 1.15F;
            case ARMOR_PIERCING_POLEARM -> 1.35F;
            case SWORD, FALLBACK, STAFF -> 1.0F;
            case THRUSTING_SWORD, BOW, PISTOL -> 0.9F;
            case DAGGER, PIERCING_DAGGER, RAPIER -> 0.75F;
        };
    }

    private static int secondsToTicks(double seconds) {
        return Math.max(0, (int) Math.round(seconds * 20.0D));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    @Nullable
    private static WeaponStats consumeProjectileContactStats(LivingEntity target, @Nullable LivingEntity attacker) {
        // The snapshot is removed before the checks, so it is used at most once and a mismatched
        // one is discarded.
        ProjectileContactSnapshot snapshot = PROJECTILE_CONTACT_SNAPSHOTS.remove(target);
        if (snapshot == null
            || target.m_9236_().m_46467_() != snapshot.gameTime()
            || (attacker == null ? -1 : attacker.m_19879_()) != snapshot.attackerId()) {
            return null;
        }
        return snapshot.stats();
    }

    private record ProcessedHit(double hpDamage, double staminaDamage) {
    }

    private record HitPreview(WeaponStats stats, double hpDamage, ArmorResponse armorResponse, double effectiveDefense) {
    }

    /**
     * NONE is the neutral opening: not recovering, no riposte, defense unchanged.
     */
    private record CounterOpening(boolean recovering, boolean perfectRiposte, double riposteDefenseMultiplier) {
        private static final CounterOpening NONE = new CounterOpening(false, false, 1.0D);

        private boolean exposed() {
            return recovering || perfectRiposte;
        }
    }

    /**
     * A snapshot matches only the same game time and the same attacker and direct entity ids, with
     * -1 standing for an absent entity.
     */
    private record DirectAttackSnapshot(
        long gameTime,
        int attackerId,
        int directEntityId,
        float originalAmount,
        boolean vanillaArmorBypassed
    ) {
        private boolean matches(LivingEntity target, DamageSource source) {
            Entity attacker = source.m_7639_();
            Entity direct = source.m_7640_();
            return target.m_9236_().m_46467_() == gameTime
                && (attacker == null ? -1 : attacker.m_19879_()) == attackerId
                && (direct == null ? -1 : direct.m_19879_()) == directEntityId;
        }

        /**
         * Returns a copy with the bypass flag set, since records are immutable.
         */
        private DirectAttackSnapshot withVanillaArmorBypassed() {
            return new DirectAttackSnapshot(gameTime, attackerId, directEntityId, originalAmount, true);
        }
    }

    /**
     * Magic snapshots check only the game time, not the source entities.
     */
    private record MagicDamageSnapshot(long gameTime, float originalAmount, double armorBypassRatio) {
        private boolean isCurrent(LivingEntity entity) {
            return entity.m_9236_().m_46467_() == gameTime;
        }
    }

    /**
     * Same matching rule as DirectAttackSnapshot, storing the resolved standard so onLivingDamage
     * does not resolve it again.
     */
    private record StandardDamageSnapshot(
        long gameTime,
        int attackerId,
        int directEntityId,
        float originalAmount,
        DamageStandardResolver.Standard standard
    ) {
        private boolean matches(LivingEntity target, DamageSource source) {
            Entity attacker = source.m_7639_();
            Entity direct = source.m_7640_();
            return target.m_9236_().m_46467_() == gameTime
                && (attacker == null ? -1 : attacker.m_19879_()) == attackerId
                && (direct == null ? -1 : direct.m_19879_()) == directEntityId;
        }
    }

    /**
     * Matched on game time and attacker id only; the target is the map key.
     */
    private record ProjectileContactSnapshot(long gameTime, int attackerId, WeaponStats stats) {
    }
}
