/*
 * Forge event handlers that attach a body-data capability to every living entity and run damage,
 * healing, jumping, attacks, sleep, respawn and death through a localized body model for entities
 * that BodyEligibility accepts. Damage enters livingDamage at the lowest priority, where special
 * damage kinds leave early and the rest is mapped to a body part, adjusted by localized armor and
 * a head cap, spread over the parts, and written back as the vanilla amount. livingTick advances
 * body state, applies impairments and sends sync packets, while ineligible entities are reset
 * instead. Static state is shared between handlers: sleep start times, a weak set of
 * expected-damage entities, and pending lethal head attacks that livingDamage records and death
 * consumes within one tick to choose a beheading sound.
 */
package com.obvilin.fleshbone.event;

import com.obvilin.combat.MobDamageRules;
import com.obvilin.combat.ToxinDoseManager;
import com.obvilin.combat.UnarmedAttackPolicy;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.compat.DamageStandardResolver;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.anatomy.BodyDownedManager;
import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.anatomy.HeadImpactType;
import com.obvilin.fleshbone.anatomy.HorseInjuryEffects;
import com.obvilin.fleshbone.anatomy.LegMobility;
import com.obvilin.fleshbone.anatomy.ToxinAnatomyDamage;
import com.obvilin.fleshbone.anatomy.ToxinAnatomyModel;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.damage.BodyDamageDistribution;
import com.obvilin.fleshbone.damage.ExactHitLocation;
import com.obvilin.fleshbone.damage.HitLocationResolvers;
import com.obvilin.fleshbone.damage.StandaloneLocalizedArmor;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.BodyDataProvider;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.integration.CoreStatusBridge;
import com.obvilin.fleshbone.integration.LegacyBodyImporters;
import com.obvilin.fleshbone.integration.iab.ObviLinBodyDamageBridge;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.network.BodyStateSyncPacket;
import com.obvilin.fleshbone.network.DownedStateSyncPacket;
import com.obvilin.fleshbone.network.EntityBodyVisualSyncTracker;
import com.obvilin.fleshbone.network.FleshBoneNetwork;
import com.obvilin.fleshbone.recovery.BodyHealingPolicy;
import com.obvilin.fleshbone.recovery.RecoveryFoodBridge;
import com.obvilin.fleshbone.sound.FleshBoneSounds;
import com.obvilin.status.ObviLinBleedingDamage;
import com.obvilin.status.ObviLinPhysiologicalDamage;
import com.obvilin.status.ObviLinToxinDamage;
import com.obvilin.status.NaturalRegenerationContext;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class FleshBoneEvents {
  /**
   * Game time at which each eligible player began sleeping, written by playerSleep and removed by
   * playerWake. Weak keys mean an entry does not keep a Player object reachable on its own.
   */
  private static final Map<Player, Long> SLEEP_STARTED_GAME_TIME = new WeakHashMap<>();
  /**
   * Weak-keyed set of ineligible entities whose body data has already been reset for expected
   * damage. Because add returns true only for a new member, livingTick resets each entity once on
   * entry rather than on every tick.
   */
  private static final Set<LivingEntity> EXPECTED_DAMAGE_TARGETS =
      Collections.newSetFromMap(new WeakHashMap<>());
  /**
   * At most one pending lethal head attack per target UUID, so a later record replaces an earlier
   * one. Entries are removed when death consumes them or when a player logs out.
   */
  private static final Map<UUID, PendingHeadAttack> PENDING_LETHAL_HEAD_ATTACKS =
      new ConcurrentHashMap<>();
  /**
   * Seven entity-type tags named iron_and_blood:virtual_weapon_<category>. A mob whose type
   * carries any of them counts as armed, and its head hits are not capped.
   */
  private static final List<TagKey<EntityType<?>>> VIRTUAL_WEAPON_TAGS =
      List.of(virtualWeaponTag("sword"), virtualWeaponTag("heavy_sword"),
          virtualWeaponTag("axe"), virtualWeaponTag("heavy_axe"), virtualWeaponTag("spear"),
          virtualWeaponTag("hammer"), virtualWeaponTag("staff"));

  /**
   * Holds only static handlers that the annotation registers, so no instances are created.
   */
  private FleshBoneEvents() {
  }

  /**
   * Adds the provider to every living entity, eligible or not, so later BodyCapabilities.get calls
   * also find data on ineligible entities and can reset it.
   */
  @SubscribeEvent
  public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
    if (event.getObject() instanceof LivingEntity)
      event.addCapability(BodyCapabilities.ID, new BodyDataProvider());
  }

  /**
   * Returns at once when the level's m_5776_ is true. Ineligible entities are reset for expected
   * damage if they use it, and server players are also reset and taken out of the downed state.
   * Eligible entities first get legacy data imported.
   */
  @SubscribeEvent
  public static void entityJoin(EntityJoinLevelEvent event) {
    if (!(event.getEntity() instanceof LivingEntity entity) || event.getLevel().m_5776_())
      return;
    BodyCapabilities.get(entity).ifPresent(data -> {
      if (!eligible(entity)) {
        if (BodyEligibility.usesExpectedDamage(entity)) enterExpectedDamage(entity, data);
        if (entity instanceof ServerPlayer) {
          data.reset(entity.m_21233_());
          BodyDownedManager.disable(entity, data);
        }
        return;
      }
      // Import comes before the vital check so that imported state is tested as well. A player who
      // would join with a destroyed vital part starts fresh and loses the legacy bleeding keys.
      LegacyBodyImporters.tryImport(entity, data);
      if (entity instanceof ServerPlayer && data.vitalDestroyed()) {
        data.reset(entity.m_21233_());
        clearLegacyBleedingTimer(entity);
      }
    });
  }

  /**
   * When an observer begins tracking a living entity, it receives the current visual body state.
   * For a tracked player it also receives the downed flag, which is false when the player is
   * ineligible or has no body data.
   */
  @SubscribeEvent
  public static void startTracking(PlayerEvent.StartTracking event) {
    if (!(event.getEntity() instanceof ServerPlayer observer)
        || !(event.getTarget() instanceof LivingEntity target))
      return;
    EntityBodyVisualSyncTracker.sendCurrent(observer, target);
    if (target instanceof Player targetPlayer) {
      boolean downed = eligible(targetPlayer) && BodyCapabilities.get(targetPlayer)
          .map(data -> BodyDownedManager.isDowned(targetPlayer, data)).orElse(false);
      FleshBoneNetwork.send(observer,
          new DownedStateSyncPacket(targetPlayer.m_20148_(), downed));
    }
  }

  /**
   * Drops the leaving entity from the expected-damage set and from the visual sync tracker, so a
   * returning entity is handled as new.
   */
  @SubscribeEvent
  public static void entityLeave(EntityLeaveLevelEvent event) {
    if (event.getLevel().m_5776_()) return;
    if (event.getEntity() instanceof LivingEntity living) {
      EXPECTED_DAMAGE_TARGETS.remove(living);
      EntityBodyVisualSyncTracker.forget(living);
    }
  }

  /**
   * Runs at the lowest priority so it sees the amount after other handlers have changed it. The
   * branches are checked in a fixed order: toxin, bleeding or physiological, type f_286979_,
   * attackers on vanilla rules, systemic external damage, Iron & Blood damage, then the local
   * pipeline. Every path touches StandaloneLocalizedArmor exactly once for the target, either with
   * discard or with resolve.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void livingDamage(LivingDamageEvent event) {
    LivingEntity target = event.getEntity();
    if (ObviLinToxinDamage.is(event.getSource())) {
      StandaloneLocalizedArmor.discard(target);
      if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0F || !eligible(target))
        return;
      // Toxin damage is spread by the active dose tier. With anatomy damage turned off, every
      // fraction is zero and head spread is false, though the distribution is still built from the
      // tier.
      BodyCapabilities.get(target).ifPresent(data -> {
        data.refresh(target.m_21233_());
        int activeTier = ToxinDoseManager.activeTier(target);
        // Example: with a torso at 60% injury and a configured threshold of 50, head spread is
        // true and the head fractions for tiers 5 and 6 apply.
        boolean headSpread = data.part(BodyPart.TORSO).injuryPercent()
            >= ObviLinConfig.TOXIN_HEAD_SPREAD_TORSO_INJURY_PERCENT.get();
        ToxinAnatomyModel.Distribution distribution =
            ObviLinConfig.ENABLE_TOXIN_ANATOMY_DAMAGE.get()
                ? ToxinAnatomyModel.distribution(activeTier, headSpread,
                    ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_3.get(),
                    ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_4.get(),
                    ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_5.get(),
                    ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_6.get(),
                    ObviLinConfig.TOXIN_HEAD_DAMAGE_FRACTION_5.get(),
                    ObviLinConfig.TOXIN_HEAD_DAMAGE_FRACTION_6.get())
                : ToxinAnatomyModel.distribution(activeTier, false,
                    0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        boolean lethalStage = ToxinDoseManager.lethalStageReached(target);
        boolean killOnVitalDestruction = FleshBoneServerConfig.VITAL_DESTRUCTION_FATAL.get();
        // The last two flags both require VITAL_DESTRUCTION_FATAL, and the last one is further
        // limited to non-players.
        ToxinAnatomyDamage.Result result = ToxinAnatomyDamage.apply(data, event.getAmount(),
            distribution, lethalStage, killOnVitalDestruction,
            killOnVitalDestruction && !(target instanceof Player));
        data.markCombat(target.m_9236_().m_46467_());
        // The amount is raised to at least m_21223_() + 1 so that it exceeds that value. Example:
        // amount 2 and m_21223_ 7 give 8, while amount 10 stays 10.
        if (lethalStage
            && (result.wholeBodyExhausted() || result.fatalVitalDestroyed())) {
          event.setAmount(Math.max(event.getAmount(), target.m_21223_() + 1.0F));
        }
      });
      return;
    }
    if (ObviLinBleedingDamage.is(event.getSource())
        || ObviLinPhysiologicalDamage.is(event.getSource())) {
      StandaloneLocalizedArmor.discard(target);
      return;
    }
    // On a server level, damage of type f_286979_ becomes Float.MAX_VALUE and skips the body model
    // entirely.
    if (!target.m_9236_().f_46443_
        && event.getSource().m_276093_(DamageTypes.f_286979_)) {
      StandaloneLocalizedArmor.discard(target);
      event.setAmount(Float.MAX_VALUE);
      return;
    }
    // Attackers that keep vanilla damage rules bypass the body model.
    if (event.getSource().m_7639_() instanceof LivingEntity && (
        MobDamageRules.usesVanillaDamage(
            (LivingEntity) event.getSource().m_7639_()))) {
      StandaloneLocalizedArmor.discard(target);
      return;
    }
    DamageStandardResolver.Standard externalStandard =
        DamageStandardResolver.resolve(event.getSource());
    // Systemic external damage goes straight into systemic shock with no hit part. If the summed
    // remaining health of all parts drops to about zero, the amount is raised past m_21223_.
    if (ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get()
        && externalStandard.systemicBodyDamage()) {
      StandaloneLocalizedArmor.discard(target);
      if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0F
          || !eligible(target)) return;
      BodyCapabilities.get(target).ifPresent(data -> {
        data.refresh(target.m_21233_());
        data.addSystemicShockHp(event.getAmount(), target.m_21233_());
        data.markCombat(target.m_9236_().m_46467_());
        if (data.totalRemainingHealth() <= 1.0E-6)
          event.setAmount(Math.max(event.getAmount(), target.m_21223_() + 1.0F));
      });
      return;
    }

    // consumeResolved is called first on every pass through this branch, so its entry is used up
    // even when the second condition alone would also skip. Damage with a living causing entity or
    // any direct entity is skipped unless it carries the tag DamageTypeTags.f_268415_.
    if (FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()) {
      if (ObviLinBodyDamageBridge.consumeResolved(target, event.getSource())
          || ((event.getSource().m_7639_() instanceof LivingEntity
              || event.getSource().m_7640_() != null)
              && !event.getSource().m_269533_(DamageTypeTags.f_268415_))) {
        // Iron & Blood handles this damage itself; skip the local body pipeline
        // so it is not charged twice.
        StandaloneLocalizedArmor.discard(target);
        return;
      }
    }
    // The local pipeline needs a server level, a positive amount and an eligible target.
    if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0F || !eligible(target)) {
      StandaloneLocalizedArmor.discard(target);
      return;
    }

    // The part is resolved before localized armor, because armor is applied per part. The amount
    // is replaced only when it changes by more than 1e-6.
    BodyPart hit = HitLocationResolvers.resolve(target, event.getSource());
    float localizedArmorDamage = StandaloneLocalizedArmor.resolve(event, hit);
    if (Math.abs(localizedArmorDamage - event.getAmount()) > 1.0E-6F) {
      event.setAmount(localizedArmorDamage);
    }

    // The head cap runs after armor, so it limits the armored amount.
    float naturalHeadDamage = capImpreciseNaturalHeadDamage(hit, event.getSource(),
        event.getAmount());
    if (naturalHeadDamage != event.getAmount()) {
      event.setAmount(naturalHeadDamage);
    }

    // Fall damage of type f_268671_ ignores the resolved part and is spread over legs and torso by
    // injureFall.
    boolean fall = event.getSource().m_276093_(DamageTypes.f_268671_);
    BodyCapabilities.get(target).ifPresent(data -> {
      data.refresh(target.m_21233_());
      // Head injury is read before any injury is applied so that threshold crossings and a lethal
      // head hit can be detected afterwards.
      double previousHeadInjury = data.part(BodyPart.HEAD).injuryPercent();
      if (fall) {
        event.setAmount((float) injureFall(target, data, event.getAmount()));
      } else {
        double previousHitInjury = data.part(hit).injuryPercent();
        double incomingDamage = event.getAmount();
        // The vanilla amount becomes the HP that the allocation reports as applied, not the
        // incoming value. HorseInjuryEffects receives the hit part's injury before and after.
        BodyDamageDistribution.Allocation allocation =
            BodyDamageDistribution.allocate(target, data, hit, incomingDamage,
            event.getSource());
        event.setAmount((float) allocation.totalAppliedHp());
        HorseInjuryEffects.onLocalizedHit(target, hit, previousHitInjury,
            data.part(hit).injuryPercent(), allocation.appliedHp(hit), event.getSource());
      }
      data.markCombat(target.m_9236_().m_46467_());
      applyHeadThresholdEffects(target, previousHeadInjury,
          data.part(BodyPart.HEAD).injuryPercent());
      // The weapon category is resolved from the amount already rewritten by the body model.
      recordLethalHeadAttack(target, event.getSource(),
          WeaponStatsResolver
              .resolve(event.getSource(), event.getAmount()).category(),
          previousHeadInjury, data.part(BodyPart.HEAD).injuryPercent());
      // 1e-6 absorbs floating-point residue when deciding that the whole body is spent.
      boolean wholeBodyExhausted = data.totalRemainingHealth() <= 1.0E-6;
      boolean fatalVitalDestroyed = FleshBoneServerConfig.VITAL_DESTRUCTION_FATAL.get()
          && fatalVitalDestroyed(target, data);
      if (wholeBodyExhausted || fatalVitalDestroyed) {
        // A player with a destroyed torso and an intact head is kept just below lethal. Example:
        // m_21223_ 3 and amount 10 give 2.5, and m_21223_ 0.3 gives 0.
        event.setAmount(Math.max(event.getAmount(), target.m_21223_() + 1.0F));
      } else if (target instanceof Player
              && data.part(BodyPart.TORSO).destroyed()
              && !data.part(BodyPart.HEAD).destroyed()) {
        event.setAmount(Math.min(event.getAmount(), Math.max(0.0F, target.m_21223_() - 0.5F)));
      }
    });

  }

  /**
   * Cancels player-initiated attacks by eligible players who are downed, at highest priority so
   * that later handlers do not act on them.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void attackEntity(AttackEntityEvent event) {
    Player player = event.getEntity();
    if (!eligible(player)) return;
    boolean downed = BodyCapabilities.get(player).map(data -> BodyDownedManager.isDowned(player, data)).orElse(false);
    if (downed) event.setCanceled(true);
  }

  /**
   * Applies only when the causing entity is also the direct entity. Projectiles from a downed
   * shooter, whose direct entity is the projectile, are not blocked here.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void preventDownedAttack(LivingAttackEvent event) {
    if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
    if (event.getSource().m_7640_() != attacker) return;
    if (!eligible(attacker)) return;
    boolean downed = BodyCapabilities.get(attacker).map(data -> BodyDownedManager.isDowned(attacker, data)).orElse(false);
    if (downed) event.setCanceled(true);
  }

  /**
   * Stores the exact impact point for projectiles hitting an eligible living target, so the hit
   * location can later be resolved from it. resolveLivingDamageTarget may return null, and then
   * nothing is recorded.
   */
  @SubscribeEvent(priority = EventPriority.HIGHEST)
  public static void projectileImpact(ProjectileImpactEvent event) {
    if (event.getProjectile().m_9236_().f_46443_) return;
    if (!(event.getRayTraceResult() instanceof EntityHitResult entityHit)) return;
    LivingEntity target = ExactHitLocation.resolveLivingDamageTarget(entityHit.m_82443_());
    if (target != null && eligible(target)) {
      ExactHitLocation.recordProjectileImpact(
          event.getProjectile(), entityHit.m_82443_(), entityHit.m_82450_());
    }
  }

  /**
   * Changes only positive head damage. A player hitting directly with m_21205_().m_41619_() true
   * goes through UnarmedAttackPolicy, and any other player hit is unchanged. A mob is capped only
   * when it is also the direct entity, m_41619_ is true for its held item, and it has no virtual
   * weapon tag. Sources with no living cause pass through. Example: with a cap of 4, a mob's 7
   * becomes 4 and its 3 stays 3.
   */
  private static float capImpreciseNaturalHeadDamage(
      BodyPart hit, DamageSource source, float amount) {
    if (hit != BodyPart.HEAD || amount <= 0.0F) return amount;
    if (source.m_7639_() instanceof Player player) {
      return source.m_7640_() == player
              && player.m_21205_().m_41619_()
          ? (float) UnarmedAttackPolicy.capDirectHeadDamage(amount)
          : amount;
    }
    if (!(source.m_7639_() instanceof LivingEntity natural)
        || natural instanceof Player) return amount;
    // Mobs tagged as carrying a virtual weapon are not capped.
    if (source.m_7640_() != natural
        || !natural.m_21205_().m_41619_()
        || carriesVirtualWeapon(natural)) return amount;
    // Direct, empty-handed mob attacks to the head are capped.
    return Math.min(amount, FleshBoneServerConfig.IMPRECISE_NATURAL_HEAD_DAMAGE_CAP.get().floatValue());
  }

  private static boolean carriesVirtualWeapon(LivingEntity natural) {
    // True as soon as the entity's type is in any one of the seven tags.
    return VIRTUAL_WEAPON_TAGS.stream().anyMatch(natural.m_6095_()::m_204039_);
  }

  private static TagKey<EntityType<?>> virtualWeaponTag(String category) {
    // Example: "axe" gives the key iron_and_blood:virtual_weapon_axe.
    return TagKey.m_203882_(Registries.f_256939_,
        new ResourceLocation("iron_and_blood", "virtual_weapon_" + category));
  }

  /**
   * Does nothing when f_46443_ is set. Ineligible entities are reset once for expected damage and,
   * every 10 ticks of f_19797_, dropped from visual tracking. Ineligible server players are reset
   * and undowned on every tick and sent the disabled-anatomy packet every 10 ticks.
   */
  @SubscribeEvent
  public static void livingTick(LivingEvent.LivingTickEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.m_9236_().f_46443_) return;
    if (!eligible(entity)) {
      // The short-circuit means the reset runs only when add inserts a new member. The second add
      // inside enterExpectedDamage then has no effect.
      if (BodyEligibility.usesExpectedDamage(entity) && EXPECTED_DAMAGE_TARGETS.add(entity)) {
        BodyCapabilities.get(entity).ifPresent(data -> enterExpectedDamage(entity, data));
      }
      // Leaves the set when the entity stops using expected damage, so re-entering triggers a
      // fresh reset.
      if (!BodyEligibility.usesExpectedDamage(entity)) EXPECTED_DAMAGE_TARGETS.remove(entity);
      if (entity.f_19797_ % 10 == 0) EntityBodyVisualSyncTracker.remove(entity);
      if (entity instanceof ServerPlayer player) {
        BodyCapabilities.get(player).ifPresent(data -> {
          data.reset(player.m_21233_());
          BodyDownedManager.disable(player, data);
        });
        if (entity.f_19797_ % 10 == 0)
          FleshBoneNetwork.send(player, BodyStateSyncPacket.disabledAnatomy());
      }
      return;
    }
    // An eligible entity leaves the expected-damage set and is ticked every tick. Visual sync
    // checks for changes every 2 ticks, and a full body packet goes to the player itself every 10
    // ticks.
    EXPECTED_DAMAGE_TARGETS.remove(entity);
    BodyCapabilities.get(entity).ifPresent(data -> {
      tickBody(entity, data);
      if (entity.f_19797_ % 2 == 0) EntityBodyVisualSyncTracker.syncIfChanged(entity, data);
      if (entity instanceof ServerPlayer player && entity.f_19797_ % 10 == 0) {
        FleshBoneNetwork.send(player, BodyStateSyncPacket.from(data));
      }
    });
  }

  /**
   * Blocks the jump of a downed entity, or of a non-horse whose legs forbid jumping. The vertical
   * motion is clamped to at most zero, m_6858_ is set false and f_19812_ is set true, while the
   * horizontal motion is kept.
   */
  @SubscribeEvent
  public static void jump(LivingEvent.LivingJumpEvent event) {
    LivingEntity entity = event.getEntity();
    if (!eligible(entity)) return;
    boolean blocked = BodyCapabilities.get(entity).map(data -> {
      // Horses are exempt from the leg-based jump block.
      return BodyDownedManager.isDowned(entity, data)
          || (!(entity instanceof AbstractHorse) && LegMobility.jumpForbidden(data));
    }).orElse(false);
    if (blocked) {
      Vec3 motion = entity.m_20184_();
      entity.m_20334_(motion.f_82479_, Math.min(0.0, motion.f_82480_), motion.f_82481_);
      entity.m_6858_(false);
      entity.f_19812_ = true;
    }
  }

  /**
   * Runs at the lowest priority, after other changes to the heal amount. Natural regeneration may
   * be cancelled or scaled by wound level. Every heal, natural or not, is then multiplied by
   * EXTERNAL_HEALING_MULTIPLIER. A result of zero or less cancels the heal, and otherwise
   * BodyHealingPolicy decides the final amount against the body data.
   */
  @SubscribeEvent(priority = EventPriority.LOWEST)
  public static void livingHeal(LivingHealEvent event) {
    LivingEntity entity = event.getEntity();
    if (entity.m_9236_().f_46443_ || event.getAmount() <= 0.0F || !eligible(entity)) return;
    boolean naturalRegeneration = NaturalRegenerationContext.active();
    if (naturalRegeneration) {
      // Suffocating or air-starved entities get no natural regeneration.
      boolean exhaustedHypoxic = ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get()
          && (entity.m_5830_() || (entity.m_20146_() <= 0
              && !entity.m_6040_() && !entity.m_21023_(MobEffects.f_19608_)
              && !entity.m_21023_(MobEffects.f_19592_)));
      if (!FleshBoneServerConfig.NATURAL_REGEN_ENABLED.get() || exhaustedHypoxic) {
        // For a player, a cancelled natural heal also suppresses its food exhaustion through
        // RecoveryFoodBridge.
        if (entity instanceof ServerPlayer player) {
          RecoveryFoodBridge.suppressNaturalRegenerationExhaustion(player);
        }
        event.setCanceled(true);
        return;
      }
      if (FleshBoneServerConfig.NATURAL_REGEN_SLOWED.get()) {
        int regenerationWounded = BodyCapabilities.get(entity)
            .map(FleshBoneEvents::woundedLevel).orElse(0);
        // Wound levels 0, 1, 2 and 3 or more map to multipliers 1.0, 0.60, 0.30 and 0.05. Example:
        // a heal of 1.0 at level 2 becomes 0.3, and a healing multiplier of 1.5 then makes it
        // 0.45.
        float regenerationMultiplier = regenerationWounded >= 3 ? 0.05F
            : regenerationWounded == 2 ? 0.30F : regenerationWounded == 1 ? 0.60F : 1.0F;
        event.setAmount(event.getAmount() * regenerationMultiplier);
      }
    }
    event.setAmount((float) (event.getAmount()
        * FleshBoneServerConfig.EXTERNAL_HEALING_MULTIPLIER.get()));
    if (event.getAmount() <= 0.0F) {
      event.setCanceled(true);
      return;
    }
    // The request is copied into a local so the lambda reads the amount from before the policy
    // rewrites it.
    double healingRequest = event.getAmount();
    BodyCapabilities.get(entity).ifPresent(data ->
        event.setAmount((float) BodyHealingPolicy.synchronize(data, healingRequest)));
  }

  /**
   * Takes the per-player snapshot in the START phase. serverTick calls finishTick in the END
   * phase, so each server tick pairs snapshot and finish for every player.
   */
  @SubscribeEvent
  public static void playerTickStart(TickEvent.PlayerTickEvent event) {
    if (event.phase != TickEvent.Phase.START
        || !(event.player instanceof ServerPlayer player)
        || player.m_9236_().f_46443_) return;
    RecoveryFoodBridge.snapshot(player);
  }

  @SubscribeEvent
  public static void playerSleep(PlayerSleepInBedEvent event) {
    Player player = event.getEntity();
    // Only eligible players on a level without f_46443_ get a start time, so waking with no entry
    // gives no recovery.
    if (player.m_9236_().f_46443_ || !eligible(player)) return;
    SLEEP_STARTED_GAME_TIME.put(player, player.m_9236_().m_46467_());
  }

  @SubscribeEvent
  public static void playerWake(PlayerWakeUpEvent event) {
    Player player = event.getEntity();
    if (player.m_9236_().f_46443_) return;
    // The entry is removed before the eligibility check, so a player who became ineligible while
    // asleep leaves no stale entry.
    Long startedAt = SLEEP_STARTED_GAME_TIME.remove(player);
    if (startedAt == null || !eligible(player)) return;
    // Example: start 1000 and wake 1080 give 80 ticks, which is too short, while 1000 and 1200
    // qualify if m_46461_ is true.
    long slept = player.m_9236_().m_46467_() - startedAt;
    // Only sleep of at least 100 ticks that ends in daytime grants recovery.
    if (slept < 100L || !player.m_9236_().m_46461_()) return;
    BodyCapabilities.get(player).ifPresent(data -> applyCompletedSleepRecovery(player, data));
  }

  /**
   * Three cases. An ineligible new player is reset and sent the disabled-anatomy packet. A clone
   * after death gets fresh data, no legacy bleeding keys, core status 0/0 and a full sync. Any
   * other clone copies the old player's body data.
   */
  @SubscribeEvent
  public static void clone(PlayerEvent.Clone event) {
    if (!eligible(event.getEntity())) {
      BodyCapabilities.get(event.getEntity()).ifPresent(data -> {
        data.reset(event.getEntity().m_21233_());
        if (event.getEntity() instanceof ServerPlayer player) {
          FleshBoneNetwork.send(player, BodyStateSyncPacket.disabledAnatomy());
        }
      });
      return;
    }
    if (event.isWasDeath()) {
      BodyCapabilities.get(event.getEntity()).ifPresent(data -> {
        data.reset(event.getEntity().m_21233_());
        clearLegacyBleedingTimer(event.getEntity());
        if (CoreStatusBridge.available()) {
          CoreStatusBridge.refresh(event.getEntity(), 0, 0);
        }
        if (event.getEntity() instanceof ServerPlayer player) {
          FleshBoneNetwork.send(player, BodyStateSyncPacket.from(data));
        }
        EntityBodyVisualSyncTracker.force(event.getEntity(), data);
      });
      return;
    }
    // The original's capabilities are revived only for the copy. finally invalidates them again
    // even if copying or sending throws.
    event.getOriginal().reviveCaps();
    try {
      BodyCapabilities.get(event.getOriginal()).ifPresent(oldData ->
        BodyCapabilities.get(event.getEntity()).ifPresent(newData -> {
          newData.copyFrom(oldData);
          if (event.getEntity() instanceof ServerPlayer player) {
            FleshBoneNetwork.send(player, BodyStateSyncPacket.from(newData));
          }
          EntityBodyVisualSyncTracker.force(event.getEntity(), newData);
        }));
    } finally {
      event.getOriginal().invalidateCaps();
    }
  }

  /**
   * Only eligible entities on a ServerLevel are handled. The visual state is forced first, so
   * observers see the final body state.
   */
  @SubscribeEvent
  public static void death(LivingDeathEvent event) {
    LivingEntity entity = event.getEntity();
    if (!(entity.m_9236_() instanceof ServerLevel level) || !eligible(entity)) return;
    BodyCapabilities.get(entity).ifPresent(data ->
        EntityBodyVisualSyncTracker.force(entity, data));

    // Play the beheading sound only when the killing blow matches a fresh
    // lethal head attack classified as a beheading.
    HeadImpactType consumedHeadImpact = consumeLethalHeadAttack(entity, event.getSource());
    if (consumedHeadImpact == HeadImpactType.BEHEADING) {
      // The sound plays at the entity's x and z, halfway between f_82289_ and f_82292_ of
      // m_20191_(), on SoundSource.PLAYERS at volume 0.8 and pitch 1.0.
      level.m_6263_(null, entity.m_20185_(),
          (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) * 0.5,
          entity.m_20189_(), beheadingSoundFor(entity), SoundSource.PLAYERS, 0.8F, 1.0F);
    }
  }

  @SubscribeEvent
  public static void serverTick(TickEvent.ServerTickEvent event) {
    if (event.phase != TickEvent.Phase.END) return;
    // Runs in the END phase over every listed player, closing the food accounting begun by
    // playerTickStart.
    for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
      RecoveryFoodBridge.finishTick(player);
    }
  }

  @SubscribeEvent
  public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
    if (!(event.getEntity() instanceof ServerPlayer player)) return;
    // Stops entries for departed players from lingering, since their death event will not consume
    // them.
    PENDING_LETHAL_HEAD_ATTACKS.remove(player.m_20148_());
  }

  /**
   * refresh runs first so that every later step sees data scaled to the current m_21233_(). Legacy
   * bleeding keys are cleared on every tick. Only players get natural recovery, and impairments
   * and horse effects come last.
   */
  private static void tickBody(LivingEntity entity, IBodyData data) {
    data.refresh(entity.m_21233_());
    BodyDownedManager.tickServer(entity, data);
    data.tickDressings();
    long gameTime = entity.m_9236_().m_46467_();
    clearLegacyBleedingTimer(entity);
    if (entity instanceof Player player) tickRealisticRecovery(player, data, gameTime);
    applyImpairments(entity, data);
    HorseInjuryEffects.tick(entity, data);
  }

  /**
   * Adds the entity to the set itself, so a call from entityJoin also keeps the later livingTick
   * pass from resetting it again.
   */
  private static void enterExpectedDamage(LivingEntity entity, IBodyData data) {
    EXPECTED_DAMAGE_TARGETS.add(entity);
    data.reset(entity.m_21233_());
    HorseInjuryEffects.clear(entity);
  }

  /**
   * Removes the three legacy bleeding keys from the entity's persistent data.
   */
  private static void clearLegacyBleedingTimer(LivingEntity entity) {
    CompoundTag tag = entity.getPersistentData();
    tag.m_128473_("FleshBoneBleedingDamageTimer");
    tag.m_128473_("FleshBoneBleedingDamageLevel");
    tag.m_128473_("FleshBoneBleedingDamageInterval");
  }

  /**
   * Recovery needs the feature enabled, no m_7500_, m_5833_ or m_20142_, no downed state,
   * m_36324_().m_38702_() of at least 18 and no bleeding above 0.001. A lastCombat of 0 means no
   * recorded combat. Otherwise 1200 ticks must have passed, and a game time earlier than
   * lastCombat also blocks. Example: lastCombat 5000 and gameTime 6100 give 1100 ticks, so nothing
   * heals.
   */
  private static void tickRealisticRecovery(Player player, IBodyData data, long gameTime) {
    if (!FleshBoneServerConfig.REALISTIC_NATURAL_RECOVERY_ENABLED.get()
        || player.m_7500_() || player.m_5833_()
        || player.m_20142_() || BodyDownedManager.isDowned(player, data)
        || player.m_36324_().m_38702_() < 18
        || hasEffectiveBleeding(data))
      return;
    long lastCombat = data.lastCombatGameTime();
    if (lastCombat > 0L && (gameTime < lastCombat || gameTime - lastCombat < 20L * 60L)) return;

    double systemicRestored = 0.0;
    // Runs only on game times that are exact multiples of 1200. A budget of 0.10 HP goes to shock
    // first, and what is left goes to blood loss. Example: if shock gives back 0.04, blood loss is
    // asked for 0.06.
    if (gameTime % (20L * 60L) == 0L) {
      // Once a minute, restore a little systemic shock, then blood loss.
      double shockRestored = data.restoreSystemicShockHp(0.10);
      systemicRestored += shockRestored
          + data.restoreSystemicBloodLossHp(Math.max(0.0, 0.10 - shockRestored));
    }

    for (BodyPartState state : data.parts().values()) {
      // Parts at 99.999999% or more are skipped as beyond natural recovery.
      if (state.damage() <= 1.0E-6 || state.injuryPercent() >= 99.999999) continue;
      boolean dressed = state.dressing() == DressingType.TREATED
          && state.dressingTicks() != 0;
      boolean bandaged = state.dressing() == DressingType.LINEN_BANDAGE
          && state.dressingTicks() != 0;
      double injury = state.injuryPercent();
      // At 65% injury or more a part needs a TREATED dressing. From 35% it needs TREATED or
      // LINEN_BANDAGE, and below 35% it always heals.
      if (injury >= 65.0 && !dressed) continue;
      if (injury >= 35.0 && !dressed && !bandaged) continue;
      // Heals every 2400 ticks with a treated dressing, every 3600 with a bandage and every 6000
      // otherwise. Example: a bandaged part at 20% heals only on multiples of 3600.
      long interval = dressed ? 20L * 60L * 2L : bandaged ? 20L * 60L * 3L : 20L * 60L * 5L;
      if (gameTime % interval != 0L) continue;
      systemicRestored += state.heal(FleshBoneServerConfig.NATURAL_RECOVERY_PER_MINUTE.get());
    }
    if (systemicRestored > 0.0) {
      if (player instanceof ServerPlayer serverPlayer) {
        // Exhaustion is six times the HP restored, so 0.5 HP queues 3.0. The same HP is then added
        // to m_21223_.
        RecoveryFoodBridge.queueRecoveryExhaustion(
            serverPlayer, (float) (systemicRestored * 6.0));
      }
      syncDirectBodyHealing(player, systemicRestored);
    }
  }

  /**
   * Sleep restores up to 0.2 HP shared between shock and blood loss, shock first. Only parts under
   * a TREATED dressing with nonzero ticks heal, each by 0.2. The returned total is the sum of all
   * restored HP.
   */
  private static double applyCompletedSleepRecovery(Player player, IBodyData data) {
    if (!FleshBoneServerConfig.REALISTIC_NATURAL_RECOVERY_ENABLED.get()
        || player.m_36324_().m_38702_() < 18 || hasEffectiveBleeding(data))
      return 0.0;
    double systemicRestored = data.restoreSystemicShockHp(0.2);
    systemicRestored += data.restoreSystemicBloodLossHp(
        Math.max(0.0, 0.2 - systemicRestored));
    for (BodyPartState state : data.parts().values()) {
      if (state.damage() > 0.0 && state.injuryPercent() < 99.999999
          && (state.dressing() == DressingType.TREATED && state.dressingTicks() != 0)) {
        systemicRestored += state.heal(0.2);
      }
    }
    if (systemicRestored > 0.0) {
      if (player instanceof ServerPlayer serverPlayer) {
        RecoveryFoodBridge.queueRecoveryExhaustion(
            serverPlayer, (float) (systemicRestored * 6.0));
      }
      syncDirectBodyHealing(player, systemicRestored);
    }
    return systemicRestored;
  }

  private static boolean hasEffectiveBleeding(IBodyData data) {
    return data != null && data.totalBleeding() > 0.001;
  }

  private static int bleedingLevel(IBodyData data) {
    double bleeding = data == null ? 0.0 : data.totalBleeding();
    // Bleeding up to 3.000001 counts as none. Above that, pressure is ceil(bleeding / 10) clamped
    // to 0..10: 10 gives level 3, 5 to 9 give level 2, and 1 to 4 give level 1.
    if (bleeding <= 3.000001) return 0;
    int pressure = Math.max(0, Math.min(10, (int) Math.ceil(bleeding / 10.0)));
    // Examples: 4 gives pressure 1 and level 1, 45 gives 5 and level 2, and 91 gives ceil(9.1) =
    // 10 and level 3.
    return pressure >= 10 ? 3 : pressure >= 5 ? 2 : 1;
  }

  /**
   * Combines three measures: vital is the larger of head and torso injury, worstLimb is the
   * largest injury among all other parts, and totalLoad weights each part's injury by its
   * healthRatio. Level 3 needs vital at least 80 or load at least 85, and limbs alone never reach
   * it. Example: head 30, torso 10, limbs 20 and load 20 give level 1.
   */
  private static int woundedLevel(IBodyData data) {
    double head = data.part(BodyPart.HEAD).injuryPercent();
    double torso = data.part(BodyPart.TORSO).injuryPercent();
    double worstLimb = data.parts().entrySet().stream()
        .filter(entry -> entry.getKey() != BodyPart.HEAD && entry.getKey() != BodyPart.TORSO)
        .mapToDouble(entry -> entry.getValue().injuryPercent()).max().orElse(0.0);
    double totalLoad = data.parts().entrySet().stream()
        .mapToDouble(entry -> entry.getValue().injuryPercent() * entry.getKey().healthRatio())
        .sum();
    double vital = Math.max(head, torso);
    if (vital >= 80.0 || totalLoad >= 85.0) return 3;
    if (vital >= 55.0 || worstLimb >= 80.0 || totalLoad >= 60.0) return 2;
    if (vital >= 28.0 || worstLimb >= 55.0 || totalLoad >= 35.0) return 1;
    return 0;
  }

  /**
   * Spread fall damage over both legs and, for heavy falls, the torso; whatever
   * the parts cannot absorb becomes systemic shock.
   */
  private static double injureFall(LivingEntity entity, IBodyData data, double amount) {
    // Example with m_21233_ 20 and amount 12: 12 / 20 = 0.6 > 0.45, so the torso takes 3.0,
    // leaving 9.0 split into 2.7 and 6.3 between the legs. With amount 5 the ratio is 0.25, so the
    // torso takes nothing and the legs take 1.5 and 3.5. Dividing by max(1.0, ...) keeps tiny or
    // zero values from inflating the ratio.
    double totalDamage = quantizedHp(amount);
    double torso = totalDamage
        / Math.max(1.0, entity.m_21233_()) > 0.45
            ? Math.max(0.1, quantizedHp(totalDamage * 0.25))
            : 0.0;
    double remaining = Math.max(0.0, totalDamage - torso);

    // A remainder below 0.2 goes entirely to the primary leg.
    double secondaryLeg = remaining >= 0.2 ? Math.max(0.1, quantizedHp(remaining * 0.3)) : 0.0;
    double primaryLeg = quantizedHp(remaining - secondaryLeg);

    // Alternate which leg takes the larger share.
    boolean leftFirst = ((entity.f_19797_ + entity.m_19879_()) & 1) == 0;
    BodyPart firstLeg = leftFirst ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
    BodyPart secondLeg = leftFirst ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
    double applied = data.injure(firstLeg, primaryLeg, 0.0)
        + data.injure(secondLeg, secondaryLeg, 0.0)
        + data.injure(BodyPart.TORSO, torso, 0.0);
    // Whatever the parts did not accept is offered again in rounds, a third of the current excess
    // per part. Because excess shrinks within a round, later parts are offered less. The loop
    // stops once a round moves 1e-6 or less.
    double excess = Math.max(0.0, totalDamage - applied);
    BodyPart[] order = {firstLeg, secondLeg, BodyPart.TORSO};
    while (excess > 1.0E-6) {
      double before = excess;
      for (BodyPart part : order) {
        double share = excess / order.length;
        double partApplied = data.injure(part, share, 0.0);
        excess -= partApplied;
        applied += partApplied;
      }
      if (before - excess <= 1.0E-6) break;
    }
    // The rest becomes systemic shock, and only the amount that call reports as accepted counts
    // toward the applied total.
    if (applied < totalDamage) applied += data.addSystemicShockHp(totalDamage - applied, entity.m_21233_());
    return quantizedHp(applied);
  }

  private static double quantizedHp(double value) {
    // Non-finite values and values up to 1e-6 become 0. Others are rounded to 0.1 with a floor of
    // 0.1, so 0.04 gives 0.1 and 2.66 gives 2.7.
    if (!Double.isFinite(value) || value <= 1.0E-6) return 0.0;
    return Math.max(0.1, Math.round(value * 10.0) / 10.0);
  }

  private static void applyImpairments(LivingEntity entity, IBodyData data) {
    // Bleeding feeds the core status only for humanoids, and is 0 for every other entity.
    int woundedLevel = woundedLevel(data);
    int bleedingLevel = BodyEligibility.humanoid(entity) ? bleedingLevel(data) : 0;
    if (CoreStatusBridge.available()) CoreStatusBridge.refresh(entity, woundedLevel, bleedingLevel);
    // Horses get no limb or torso movement penalties.
    if (entity instanceof AbstractHorse) return;
    double legInjury = Math.max(data.part(BodyPart.LEFT_LEG).injuryPercent(), data.part(BodyPart.RIGHT_LEG).injuryPercent());
    double armInjury = Math.max(data.part(BodyPart.LEFT_ARM).injuryPercent(), data.part(BodyPart.RIGHT_ARM).injuryPercent());
    double torsoInjury = data.part(BodyPart.TORSO).injuryPercent();
    // The effects last 10 ticks and are re-applied on every tick while the injury stays. Each
    // amplifier steps up once the worse part reaches 95%.
    if (LegMobility.sprintForbidden(data)) entity.m_6858_(false);
    if (legInjury >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 10, legInjury >= 95.0 ? 2 : 1, true, false, true));
    }
    if (armInjury >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 10, armInjury >= 95.0 ? 1 : 0, true, false, true));
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 10, armInjury >= 95.0 ? 2 : 1, true, false, true));
    }
    if (torsoInjury >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
      entity.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 10, torsoInjury >= 95.0 ? 2 : 1, true, false, true));
    }
  }

  private static boolean eligible(LivingEntity entity) {
    return BodyEligibility.eligible(entity);
  }

  /** A destroyed head is fatal; a destroyed torso is fatal for non-players. */
  public static boolean fatalVitalDestroyed(LivingEntity entity, IBodyData data) {
    // && binds tighter than ||, so a destroyed head is enough for any entity.
    return data.part(BodyPart.HEAD).destroyed() || !(entity instanceof Player)
        && data.part(BodyPart.TORSO).destroyed();
  }

  /** Blindness and stronger nausea at 80% head injury, mild nausea at 55%. */
  public static void applyHeadThresholdEffects(
      LivingEntity target, double previous, double current) {
    // else-if means a jump across both thresholds, such as 40 to 85, applies only the 80% effects.
    if (previous < 80.0 && current >= 80.0) {
      target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
      target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 1, false, false, true));
    } else if (previous < 55.0 && current >= 55.0) {
      target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false, true));
    }
  }

  /** Remember a just-completed head attack so death can distinguish beheading. */
  public static void recordLethalHeadAttack(LivingEntity target, DamageSource source,
      WeaponCategory category, double previousHeadInjury, double currentHeadInjury) {
    // Records only the hit that takes head injury from below 99.999999 to at least that, on a
    // target that supports headshot audio. Missing attacker or direct ids are stored as -1, and
    // the classification gets the category, whether the direct entity is a Projectile, and whether
    // a player struck directly with m_41619_ true.
    if (target.m_9236_().f_46443_ || !BodyEligibility.supportsHeadshotAudio(target)
        || previousHeadInjury >= 99.999999 || currentHeadInjury < 99.999999
        || source == null)
      return;
    Entity attacker = source.m_7639_();
    Entity direct = source.m_7640_();
    if (attacker == null && direct == null) return;
    PENDING_LETHAL_HEAD_ATTACKS.put(target.m_20148_(), new PendingHeadAttack(
        target.m_9236_().m_46467_(), attacker == null ? -1 : attacker.m_19879_(),
        direct == null ? -1 : direct.m_19879_(),
        HeadImpactType.classify(category, direct instanceof Projectile,
            attacker instanceof Player player && direct == player
                && player.m_21205_().m_41619_())));
  }

  private static HeadImpactType consumeLethalHeadAttack(LivingEntity target, DamageSource death) {
    // The entry is removed before any check, so a death that fails to match still clears it.
    PendingHeadAttack pending = PENDING_LETHAL_HEAD_ATTACKS.remove(target.m_20148_());
    if (!BodyEligibility.supportsHeadshotAudio(target) || pending == null
        || !pending.matches(death))
      return null;
    long age = target.m_9236_().m_46467_() - pending.gameTime();
    // Example: recorded at game time 500, a death at 500 or 501 matches, and one at 502 does not.
    if (age < 0L || age > 1L) return null;
    return pending.impactType();
  }

  private static SoundEvent beheadingSoundFor(LivingEntity target) {
    // Skeleton sound for AbstractSkeleton instances, types tagged EntityTypeTags.f_13120_, or any
    // class whose simple name contains "skeleton" ignoring case.
    if (target instanceof AbstractSkeleton || target.m_6095_().m_204039_(EntityTypeTags.f_13120_)
        || target.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("skeleton")) {
      return FleshBoneSounds.SKELETON_BEHEADING.get();
    }
    return FleshBoneSounds.BEHEADING.get();
  }

  /** Sum of the damage held by all body parts. */
  public static double totalLocalizedDamage(IBodyData data) {
    return data.parts().values().stream().mapToDouble(BodyPartState::damage).sum();
  }

  /** Raise vanilla health by the HP restored to the body, capped at max health. */
  public static void syncDirectBodyHealing(LivingEntity entity, double healedHp) {
    // Returns without change for null, near-zero healing or m_6084_ false. Example: m_21233_ 20,
    // m_21223_ 19.5 and 1.0 healed give 20.
    if (entity == null || healedHp <= 1.0E-6 || !entity.m_6084_()) return;
    entity.m_21153_((float) Math.min(entity.m_21233_(), entity.m_21223_() + healedHp));
  }

  /** A lethal head attack waiting for the matching death event. */
  private record PendingHeadAttack(long gameTime, int attackerId, int directEntityId,
      HeadImpactType impactType) {
    /**
     * Matches on either id. -1 never matches because each id must be at least 0. Example: a
     * shooter with id 12 records an arrow with id 40, and a death caused by the same shooter
     * through another arrow still matches through the attacker id.
     */
    private boolean matches(DamageSource death) {
      if (death == null) return false;
      int deathAttacker = death.m_7639_() == null ? -1 : death.m_7639_().m_19879_();
      int deathDirect = death.m_7640_() == null ? -1 : death.m_7640_().m_19879_();
      return attackerId >= 0 && attackerId == deathAttacker
          || directEntityId >= 0 && directEntityId == deathDirect;
    }
  }
}
