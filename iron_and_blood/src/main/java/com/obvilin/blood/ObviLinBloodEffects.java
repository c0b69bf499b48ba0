/*
 * Server-side handlers that turn resolved hits, bleeding pulses and entity deaths into blood
 * particles, ground pools, client screen splashes and blood exposure on equipment. resolvedHit
 * computes a visible severity, stains the attacker's main-hand item, sprays droplets that also
 * launch pool landings, and sends splash packets to nearby players, which in turn stains their
 * worn armor. Death blood runs in two stages through two static lists. livingDeath queues a
 * pending record keyed by level and entity UUID. serverTick, at END phase, first promotes records
 * whose ragdoll corpse has been found, then deposits pool rings until each record expires or its
 * corpse disappears. Both lists are emptied on any tick where pools are disabled or ragdoll
 * corpses are not loaded.
 */
package com.obvilin.blood;

import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.combat.BleedingTargetPolicy;
import com.obvilin.combat.BloodSplashBurst;
import com.obvilin.compat.CompatManager;
import com.obvilin.compat.OptionalRagdollCorpseBridge;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.anatomy.HeadImpactType;
import com.obvilin.fleshbone.visual.ArmorBloodStainData;
import com.obvilin.fleshbone.visual.HumanoidBloodVisualPolicy;
import com.obvilin.fleshbone.visual.WeaponBloodStainPolicy;
import com.obvilin.network.BleedingCameraTinglePacket;
import com.obvilin.network.BloodScreenSplashPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.particle.ObviLinParticles;
import com.obvilin.status.ObviLinStatusEffects;
import com.obvilin.status.ObviLinStatusManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.network.PacketDistributor;

/** <p>Server-side blood feedback: hit spray, bleeding drips, screen splashes, equipment stains and corpse pools.</p> */
@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class ObviLinBloodEffects {
  /**
   * Count of splash textures that BloodSplashBurst chooses indices from for each hit.
   */
  private static final int SCREEN_TEXTURES = 7;
  /**
   * Viewers whose eyes are farther than this from the hit origin get no splash; screenAlpha fades
   * between 1.5 and this range.
   */
  private static final double SCREEN_MAX_RANGE = 5.5D;
  private static final double SCREEN_FULL_ALPHA_RANGE = 1.5D;
  /**
   * Minimum dot product between the viewer's look vector and the unit vector toward the hit; 0.35
   * keeps hits within about 69.5 degrees of view.
   */
  private static final double SCREEN_MIN_FACING_DOT = 0.35D;
  /**
   * Bystanders must lie within about 78.5 degrees (dot 0.20) of the line from the hit toward the
   * attacker.
   */
  private static final double BYSTANDER_SPRAY_CONE_DOT = 0.20D;
  private static final float SCREEN_EDGE_ALPHA_FACTOR = 0.30F;
  private static final float BYSTANDER_ALPHA_FACTOR = 0.65F;
  private static final float SELF_HEAD_ALPHA = 0.18F;
  /**
   * livingDeath sets the confirmation deadline to the death tick plus this value, and records are
   * dropped once level time passes it.
   */
  private static final int CORPSE_CONFIRMATION_TICKS = 4;
  /**
   * Age limit passed to the ragdoll bridge when looking up a corpse freshly created for the dead
   * entity.
   */
  private static final int NEW_CORPSE_MAX_AGE_TICKS = 6;
  /**
   * Holds at most one entry per level and source UUID, because livingDeath removes any earlier
   * entry for the same pair before adding.
   */
  private static final List<PendingCorpseBlood> PENDING_CORPSE_BLOOD = new ArrayList<PendingCorpseBlood>();
  /**
   * Active pool growths, advanced and pruned in serverTick; entries leave when expired or when
   * their corpse anchor is gone.
   */
  private static final List<DeathPoolGrowth> DEATH_POOLS = new ArrayList<DeathPoolGrowth>();

  private ObviLinBloodEffects() {
  }

  /** <p>Stains the attacker's weapon, sprays world blood and splashes nearby screens from the resolved hit.</p> */
  public static void resolvedHit(ObviLinDamageEvent event) {
    LivingEntity target = event.getTarget();
    BleedingTargetPolicy.Mode mode = ObviLinStatusManager.bleedingMode(target);
    // The triggered level is clamped to 0..3 before the mode maps it to a visible level; a visible
    // level of 0 stops everything below, weapon staining included.
    int severity = BleedingTargetPolicy.visibleLevel(mode, Mth.m_14045_(event.getTriggeredBleedingLevel(), 0, 3));
    if (!(target.m_9236_() instanceof ServerLevel level) || severity <= 0) {
      return;
    }
    stainAttackerWeapon(event, severity);
    // One origin is shared by the spray and the screen splashes, so both effects start at the same
    // body point.
    Vec3 origin = bodyRegionOrigin(target, event.getHitBodyPart());
    boolean beheading = isLethalBeheading(event);
    spawnHitBlood(level, target, event.getAttacker(), origin, severity, event.getHpDamage(), mode, beheading);
    // Whether the region is the head decides if the victim receives its own faint splash.
    splashNearbyScreens(level, target, event.getAttacker(), origin, severity, "HEAD".equals(normalizeRegion(event.getHitBodyPart())));
  }

  /** <p>Adds blood exposure to the attacker's held item when the attacker dealt the hit directly.</p> */
  private static void stainAttackerWeapon(ObviLinDamageEvent event, int severity) {
    LivingEntity attacker = event.getAttacker();
    // Hits with no attacker, or self-inflicted hits, stain nothing.
    if (attacker == null || attacker == event.getTarget()) {
      return;
    }
    // When a damage source exists, its direct entity must be the attacker itself, so a projectile
    // or other intermediary skips staining; a null source does not.
    if (event.getDamageSource() != null && event.getDamageSource().m_7640_() != attacker) {
      return;
    }
    ItemStack weapon = attacker.m_21205_();
    if (weapon.m_41619_()) {
      return;
    }
    double exposure = com.obvilin.fleshbone.visual.WeaponBloodStainPolicy.gainPercent(event.getHpDamage(), severity);
    if (exposure <= 0.0D) {
      return;
    }
    // The exposure goes onto a copy, and the copy replaces the main-hand item only when
    // addWeaponExposure reports a change.
    ItemStack updated = weapon.m_41777_();
    if (com.obvilin.fleshbone.visual.ArmorBloodStainData.addWeaponExposure(updated, exposure)) {
      attacker.m_8061_(EquipmentSlot.MAINHAND, updated);
    }
  }

  /** <p>Drips blood from a bleeding entity's body and sends the bleeding camera tingle to players.</p> */
  public static void bleedingPulse(LivingEntity entity) {
    // Requires a server level, the combat-status config switch and an active BLEEDING effect.
    if (!(entity.m_9236_() instanceof ServerLevel level) || !hasCanonicalBleeding(entity)) {
      return;
    }
    BleedingTargetPolicy.Mode mode = ObviLinStatusManager.bleedingMode(entity);
    int displaySeverity = BleedingTargetPolicy.visibleLevel(mode, ObviLinStatusManager.bleedingLevel(entity));
    // Even when the mode maps the level to 0, the pulse still drips at severity 1.
    int severity = Math.max(1, displaySeverity);
    boolean particles = ObviLinConfig.ENABLE_BLOOD_PARTICLES.get();
    boolean pools = ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get();
    if (particles || pools) {
      // The drop count comes from severity and maximum health, and is computed once when the loop
      // starts.
      for (int i = 0, drops = BloodSprayPolicy.bleedingDripCount(severity, entity.m_21233_()); i < drops; i++) {
        // Each drop starts at a random point within ±23% of the entity width on X and Z, and
        // between 30% and 68% of its height; for a 0.6 by 1.8 box that is ±0.138 and y 0.54 to
        // 1.224.
        Vec3 origin = entity.m_20182_().m_82520_((entity.m_217043_().m_188500_() - 0.5D) * entity.m_20205_() * 0.46D, entity.m_20206_() * (0.30D + entity.m_217043_().m_188500_() * 0.38D), (entity.m_217043_().m_188500_() - 0.5D) * entity.m_20205_() * 0.46D);
        // Velocity is mostly downward, from -0.045 to -0.10, with at most ±0.0275 of horizontal
        // drift.
        Vec3 velocity = new Vec3((entity.m_217043_().m_188500_() - 0.5D) * 0.055D, -0.045D - entity.m_217043_().m_188500_() * 0.055D, (entity.m_217043_().m_188500_() - 0.5D) * 0.055D);
        if (particles) {
          // With a count of 0, sendParticles treats the offset arguments as this drop's motion,
          // scaled by speed 1.0.
          level.m_8767_(ObviLinParticles.BLOOD_SPRAY.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
        }
        if (pools) {
          // Seeping mode always uses the level-1 bleeding landing style, whatever the severity;
          // every style is then limited by maximum health.
          BloodSprayPolicy.LandingStyle landing = BloodSprayPolicy.limitLandingForHealth(BloodSprayPolicy.bleedingLandingStyle(mode == BleedingTargetPolicy.Mode.SEEPING ? 1 : severity), entity.m_21233_());
          ServerBloodSprayLandings.launch(level, entity, origin, velocity, landing.deposits(), landing.authoredPool(), false, BloodVolumePolicy.maximumPoolDeposits(entity.m_21233_()));
        }
      }
    }
    // The tingle packet goes only to the bleeding player, and it is sent even when particles and
    // pools are both disabled.
    if (entity instanceof ServerPlayer player) {
      ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BleedingCameraTinglePacket());
    }
  }

  /** <p>Queues corpse blood for a dying entity until its ragdoll corpse can be confirmed.</p> */
  @SubscribeEvent
  public static void livingDeath(LivingDeathEvent event) {
    LivingEntity entity = event.getEntity();
    // Corpse blood starts only when shouldStart accepts the pool setting and ragdoll compat, and
    // the entity can bleed.
    if (!(entity.m_9236_() instanceof ServerLevel level)
      || !CorpseBloodPolicy.shouldStart(ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get(), CompatManager.isRagdollCorpsesLoaded())
      || !ObviLinStatusManager.canBleed(entity)) {
      return;
    }
    // The stream count is drawn from the systemic-bleeding flag, the bleeding level and one random
    // roll, then passed through corpseStreams with maximum health.
    int streams = BloodVolumePolicy.corpseStreams(CorpseBloodPolicy.streams(ObviLinStatusManager.hasSystemicBleeding(entity), ObviLinStatusManager.bleedingLevel(entity), level.f_46441_.m_188500_()), entity.m_21233_());
    // Two more random rolls give the pool's horizontal offset from the corpse anchor.
    CorpseBloodPolicy.Offset offset = CorpseBloodPolicy.centerOffset(level.f_46441_.m_188500_(), level.f_46441_.m_188500_());
    long now = level.m_46467_();
    // A repeated death event for the same entity in the same level replaces the earlier pending
    // entry instead of queuing a second one.
    PENDING_CORPSE_BLOOD.removeIf(pending -> pending.level == level && pending.sourceEntityId.equals(entity.m_20148_()));
    // The stream count becomes the growth severity, and more than one stream means a deposit every
    // 10 ticks instead of every 20.
    PENDING_CORPSE_BLOOD.add(new PendingCorpseBlood(level, entity.m_20148_(), offset.x(), offset.z(), streams, BloodVolumePolicy.maximumPoolDeposits(entity.m_21233_()), streams > 1 ? 10 : 20, now + CORPSE_CONFIRMATION_TICKS));
  }

  /** <p>Confirms pending corpses, then advances pool growth around each corpse independently from the source entity.</p> */
  @SubscribeEvent
  public static void serverTick(TickEvent.ServerTickEvent event) {
    // The pre-tick phase is ignored, so pools advance once per server tick.
    if (event.phase != TickEvent.Phase.END) {
      return;
    }
    // Turning pools off, or lacking ragdoll corpses, discards every pending and growing pool, so
    // none of them resume when the feature returns.
    if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get() || !CompatManager.isRagdollCorpsesLoaded()) {
      PENDING_CORPSE_BLOOD.clear();
      DEATH_POOLS.clear();
      return;
    }
    // Confirmation runs first, and a newly confirmed pool has nextTick equal to now, so its first
    // deposit happens on the tick of confirmation.
    confirmCorpseBlood();
    Iterator<DeathPoolGrowth> iterator = DEATH_POOLS.iterator();
    while (iterator.hasNext()) {
      DeathPoolGrowth pool = iterator.next();
      // Each pool reads the time of its own level, since pools can sit in different dimensions.
      long now = pool.level.m_46467_();
      // Removal is strictly after endTick; confirmed at tick 1000 with interval 10, deposits fall
      // at 1000, 1010, and so on through 1100, which is 11 rounds.
      if (now > pool.endTick) {
        iterator.remove();
        continue;
      }
      if (now < pool.nextTick) {
        continue;
      }
      // A false result means the corpse anchor is gone, so the growth ends early.
      if (!spawnPoolDeposits(pool)) {
        iterator.remove();
        continue;
      }
      // The next round is scheduled from the current time, so a late tick shifts later rounds
      // instead of bunching them.
      pool.nextTick = now + pool.intervalTicks;
    }
  }

  /**
   * Each tick, a record is promoted to DEATH_POOLS once the bridge reports a new corpse for the
   * source UUID and that corpse has an anchor; otherwise it is retried on the next tick until its
   * deadline.
   */
  private static void confirmCorpseBlood() {
    Iterator<PendingCorpseBlood> pending = PENDING_CORPSE_BLOOD.iterator();
    while (pending.hasNext()) {
      PendingCorpseBlood blood = pending.next();
      long now = blood.level.m_46467_();
      // Records past the deadline are dropped and produce no pool.
      if (now > blood.confirmationDeadline) {
        pending.remove();
        continue;
      }
      UUID corpseId = OptionalRagdollCorpseBridge.findNewCorpseId(blood.level.m_7654_(), blood.sourceEntityId, NEW_CORPSE_MAX_AGE_TICKS);
      // A corpse ID without an anchor counts as not yet found, and the record is retried on the
      // next tick.
      if (corpseId == null || OptionalRagdollCorpseBridge.findCorpseAnchor(blood.level.m_7654_(), corpseId) == null) {
        continue;
      }
      // Growth runs from now until 100 ticks later, carrying over the pending offsets, severity,
      // cap and interval.
      DEATH_POOLS.add(new DeathPoolGrowth(blood.level, corpseId, blood.offsetX, blood.offsetZ, blood.severity, blood.maximumDeposits, blood.intervalTicks, now, now + 100L));
      pending.remove();
    }
  }

  /**
   * True only when the combat-status config is on and the entity has the BLEEDING effect; the
   * config check comes first.
   */
  private static boolean hasCanonicalBleeding(LivingEntity entity) {
    return ObviLinConfig.ENABLE_COMBAT_STATUS_EFFECTS.get() && entity.m_21023_(ObviLinStatusEffects.BLEEDING.get());
  }

  /** <p>Sprays impact blood away from the attacker, landing it as pools, then adds a mist puff.</p> */
  private static void spawnHitBlood(ServerLevel level, LivingEntity target, LivingEntity attacker, Vec3 origin, int severity, double hpDamage, BleedingTargetPolicy.Mode mode, boolean beheading) {
    // With particles off, hit droplets and their pool landings are both skipped, unlike
    // bleedingPulse, which still lands pools.
    if (!ObviLinConfig.ENABLE_BLOOD_PARTICLES.get()) {
      return;
    }
    // With no attacker, the reference point is one look vector behind the origin, so the spray
    // heads along the target's own look direction.
    Vec3 attackerPosition = attacker == null ? origin.m_82546_(target.m_20154_()) : attacker.m_146892_();
    Vec3 direction = origin.m_82546_(attackerPosition);
    // If the attacker's eye coincides with the origin, the direction falls back to the target's
    // look vector.
    if (direction.m_82556_() <= 1.0E-9D) {
      direction = target.m_20154_();
    }
    direction = direction.m_82541_();
    BloodSprayPolicy.Burst burst = BloodSprayPolicy.resolve(hpDamage, target.m_21233_());
    double lifeScale = BloodSprayPolicy.impactBurstScale(beheading, target.m_21223_(), target.m_21233_());
    double scale = BleedingTargetPolicy.impactVisualScale(mode) * lifeScale;
    int particleCount = BloodSprayPolicy.scaledParticleCount(burst.particles(), scale);
    // The spray axis is flattened; a purely vertical direction falls back to the target's
    // flattened look, then to +X.
    Vec3 horizontal = new Vec3(direction.f_82479_, 0.0D, direction.f_82481_);
    if (horizontal.m_82556_() <= 1.0E-9D) {
      horizontal = new Vec3(target.m_20154_().f_82479_, 0.0D, target.m_20154_().f_82481_);
    }
    if (horizontal.m_82556_() <= 1.0E-9D) {
      horizontal = new Vec3(1.0D, 0.0D, 0.0D);
    }
    horizontal = horizontal.m_82541_();
    // Rotates the axis 90 degrees in the XZ plane, so (1, 0, 0) becomes (0, 0, 1).
    Vec3 lateral = new Vec3(-horizontal.f_82481_, 0.0D, horizontal.f_82479_);
    double turn = target.m_217043_().m_188500_() * Math.PI * 2.0D;
    // The golden angle, about 2.39996 rad, spaces successive droplet angles around the circle
    // without clustering, and the random turn rotates the whole pattern for each hit.
    double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
    // Indices run downward to 0, and each index feeds both the ring angle and reachFraction.
    for (int i = particleCount - 1; i >= 0; i--) {
      BloodSprayPolicy.LandingStyle landing = mode == BleedingTargetPolicy.Mode.SEEPING ? BloodSprayPolicy.bleedingLandingStyle(1) : BloodSprayPolicy.impactLandingStyle(target.m_217043_().m_188500_(), beheading);
      landing = BloodSprayPolicy.limitLandingForHealth(landing, target.m_21233_());
      Vec3 dispersion;
      Vec3 sideDrift;
      // Near-only droplets are thrown at a back-spatter angle offset from the axis, with side
      // drift at 35% of the burst spread.
      if (landing.nearOnly()) {
        double oppositeAngle = BloodSprayPolicy.backSpatterAngleOffset(target.m_217043_().m_188500_());
        dispersion = horizontal.m_82490_(Math.cos(oppositeAngle)).m_82549_(lateral.m_82490_(Math.sin(oppositeAngle))).m_82541_();
        double sideDistance = BloodSprayPolicy.horizontalScatter((target.m_217043_().m_188500_() - 0.5D) * burst.spread() * 0.35D);
        sideDrift = lateral.m_82490_(sideDistance);
      } else {
        double angle = turn + i * goldenAngle + (target.m_217043_().m_188500_() - 0.5D) * 0.52D;
        Vec3 radial = new Vec3(Math.cos(angle), 0.0D, Math.sin(angle));
        // Index 0 and every fifth index, plus random rolls below 0.12, become fine satellites with
        // radial weight 0.40 to 0.72; the others use 0.08 to 0.28.
        boolean fineSatellite = i % 5 == 0 || target.m_217043_().m_188500_() < 0.12D;
        double radialWeight = fineSatellite ? 0.40D + target.m_217043_().m_188500_() * 0.32D : 0.08D + target.m_217043_().m_188500_() * 0.20D;
        // The axis and the radial unit vector are blended by weight and renormalized, so heavier
        // weights fan droplets out around the target.
        dispersion = horizontal.m_82490_(1.0D - radialWeight).m_82549_(radial.m_82490_(radialWeight)).m_82541_();
        sideDrift = new Vec3(BloodSprayPolicy.horizontalScatter((target.m_217043_().m_188500_() - 0.5D) * burst.spread()), 0.0D, BloodSprayPolicy.horizontalScatter((target.m_217043_().m_188500_() - 0.5D) * burst.spread()));
      }
      double pitch = BloodSprayPolicy.pitchRadians(target.m_217043_().m_188500_());
      // The dispersion is horizontal and of unit length, so scaling it by cos(pitch) and adding
      // sin(pitch) upward keeps the vector unit length.
      Vec3 vector = dispersion.m_82490_(Math.cos(pitch)).m_82520_(0.0D, Math.sin(pitch), 0.0D);
      double spreadV = (target.m_217043_().m_188500_() - 0.5D) * burst.spread() * 0.72D;
      // The reach rank is interpolated between the burst's speeds; a rank of 0.5 between 0.2 and
      // 0.6 gives 0.4.
      double rank = BloodSprayPolicy.reachFraction(i, particleCount, target.m_217043_().m_188500_());
      rank = BloodSprayPolicy.landingReachFraction(rank, landing.nearOnly());
      double speed = Mth.m_14139_(rank, burst.minimumSpeed(), burst.maximumSpeed());
      double horizontalSpeed = BloodSprayPolicy.horizontalSpeed(speed);
      // Horizontal parts use the adjusted horizontal speed plus side drift; the vertical part uses
      // raw speed plus up to ±half the upward lift plus spreadV.
      Vec3 velocity = new Vec3(vector.f_82479_ * horizontalSpeed + sideDrift.f_82479_, vector.f_82480_ * speed + (target.m_217043_().m_188500_() - 0.5D) * burst.upwardLift() + spreadV, vector.f_82481_ * horizontalSpeed + sideDrift.f_82481_);
      level.m_8767_(ObviLinParticles.BLOOD_SPRAY.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_, 0, velocity.f_82479_, velocity.f_82480_, velocity.f_82481_, 1.0D);
      // Every sprayed droplet is also launched as a landing, capped by the health-based deposit
      // maximum.
      ServerBloodSprayLandings.launch(level, target, origin, velocity, landing.deposits(), landing.authoredPool(), true, BloodVolumePolicy.maximumPoolDeposits(target.m_21233_()));
    }
    // The mist count starts from the reduced count for severity + 2 and is scaled by the impact
    // scale and the health-based particle scale.
    int mistCount = BloodSprayPolicy.scaledParticleCount(BloodSprayPolicy.reducedParticleCount(severity + 2), scale * BloodVolumePolicy.particleScale(target.m_21233_()));
    if (mistCount > 0) {
      // With a nonzero count, the offsets act as spread: 8% of width on X and Z, 4% of height on
      // Y, speed 0.015.
      level.m_8767_(ObviLinParticles.BLOOD_MIST.get(), origin.f_82479_, origin.f_82480_, origin.f_82481_, mistCount, target.m_20205_() * 0.08D, target.m_20206_() * 0.04D, target.m_20205_() * 0.08D, 0.015D);
    }
  }

  /**
   * Counts only head hits whose damage reaches current health, with 1e-6 tolerance, and that carry
   * a damage source; the head impact classification must then be BEHEADING.
   */
  private static boolean isLethalBeheading(ObviLinDamageEvent event) {
    LivingEntity target = event.getTarget();
    if (!"HEAD".equals(normalizeRegion(event.getHitBodyPart())) || event.getHpDamage() + 1.0E-6D < target.m_21223_() || event.getDamageSource() == null) {
      return false;
    }
    LivingEntity attacker = event.getAttacker();
    Entity direct = event.getDamageSource().m_7640_();
    // A hit is unarmed only when the attacker is the direct entity and its main hand is empty.
    boolean unarmed = attacker != null && direct == attacker && attacker.m_21205_().m_41619_();
    return HeadImpactType.classify(event.getWeaponCategory(), direct instanceof Projectile, unarmed) == HeadImpactType.BEHEADING;
  }

  /** <p>Splashes the screens of nearby players facing the hit; the victim only gets a faint splash on head hits.</p> */
  private static void splashNearbyScreens(ServerLevel level, LivingEntity target, LivingEntity attacker, Vec3 source, int severity, boolean headRegion) {
    if (!ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get()) {
      return;
    }
    // Opposite spatter forms only where an attacker exists; without it, bystanders get no splash.
    Vec3 oppositeLine = backSpatterAxis(source, target, attacker);
    // Textures are chosen once per hit from the target's random source, so every qualifying viewer
    // receives the same set.
    int[] impactTextures = BloodSplashBurst.selectTextureIndices(severity, SCREEN_TEXTURES, bound -> target.m_217043_().m_188503_(bound));
    for (ServerPlayer viewer : level.m_6907_()) {
      // Spectators and dead players are skipped.
      if (viewer.m_5833_() || viewer.m_21224_()) {
        continue;
      }
      // The victim skips the range and facing checks and is only splashed on head hits, with one
      // texture, 2 or 3 by coin flip, at SELF_HEAD_ALPHA.
      if (viewer == target) {
        if (headRegion) {
          sendScreenSplashes(viewer, SELF_HEAD_ALPHA, new int[] {target.m_217043_().m_188499_() ? 2 : 3});
        }
        continue;
      }
      Vec3 toSource = source.m_82546_(viewer.m_146892_());
      double distance = toSource.m_82553_();
      // A viewer is skipped when beyond range, when nearly at the source (this also guards the
      // division), without line of sight to the target, or not facing the hit.
      if (distance > SCREEN_MAX_RANGE || distance <= 1.0E-6D || !viewer.m_142582_(target) || viewer.m_20154_().m_82526_(toSource.m_82490_(1.0D / distance)) < SCREEN_MIN_FACING_DOT) {
        continue;
      }
      float baseAlpha = screenAlpha(severity, distance);
      // The attacker skips the cone test and keeps full alpha; a bystander must lie within the
      // cone toward the attacker side and gets 65% alpha.
      if (viewer != attacker) {
        Vec3 viewerLine = viewer.m_146892_().m_82546_(source);
        if (oppositeLine == null || viewerLine.m_82556_() <= 1.0E-12D || oppositeLine.m_82526_(viewerLine.m_82541_()) < BYSTANDER_SPRAY_CONE_DOT) {
          continue;
        }
        baseAlpha *= BYSTANDER_ALPHA_FACTOR;
      }
      // The alpha can be 0 when closeAlpha yields nothing, and then no packets are sent.
      if (baseAlpha > 0.0F) {
        sendScreenSplashes(viewer, baseAlpha, impactTextures);
      }
    }
  }

  /**
   * Returns the unit vector from the source to the attacker's eye, or null when there is no
   * attacker, the hit is self-inflicted, or the two points coincide.
   */
  private static Vec3 backSpatterAxis(Vec3 source, LivingEntity target, LivingEntity attacker) {
    if (attacker == null || attacker == target) {
      return null;
    }
    Vec3 line = attacker.m_146892_().m_82546_(source);
    return line.m_82556_() <= 1.0E-12D ? null : line.m_82541_();
  }

  /** <p>Full severity alpha up close, fading linearly to the edge factor at maximum range.</p> */
  private static float screenAlpha(int severity, double distance) {
    float close = BloodSplashBurst.closeAlpha(severity);
    // Out-of-range distances return 0 here as well, independent of the caller's own check.
    if (close <= 0.0F || distance > SCREEN_MAX_RANGE) {
      return 0.0F;
    }
    if (distance <= SCREEN_FULL_ALPHA_RANGE) {
      return close;
    }
    // At 3.5 blocks the fade is (3.5 - 1.5) / 4 = 0.5, so alpha becomes close × (1 - 0.5 × 0.7) =
    // close × 0.65; at 5.5 blocks it is close × 0.30.
    double fade = Mth.m_14008_((distance - SCREEN_FULL_ALPHA_RANGE) / (SCREEN_MAX_RANGE - SCREEN_FULL_ALPHA_RANGE), 0.0D, 1.0D);
    return (float) (close * (1.0D - fade * (1.0D - SCREEN_EDGE_ALPHA_FACTOR)));
  }

  /** <p>Sends one splash packet per texture to the viewer, then stains the viewer's worn armor.</p> */
  private static void sendScreenSplashes(ServerPlayer viewer, float baseAlpha, int[] assignedTextures) {
    for (int assignedSplash : assignedTextures) {
      ObviLinNetwork.CHANNEL.send(PacketDistributor.PLAYER.with(() -> viewer), new BloodScreenSplashPacket(assignedSplash, baseAlpha));
    }
    // Armor exposure uses the alpha multiplied by the texture count, so three textures at 0.4
    // count as 1.2.
    stainEquippedArmor(viewer, baseAlpha * assignedTextures.length);
  }

  /** <p>Converts the combined splash alpha into exposure on each worn armor piece's body parts.</p> */
  private static void stainEquippedArmor(ServerPlayer viewer, double compositeSplashAlpha) {
    double baseGain = HumanoidBloodVisualPolicy.sprayExposureGainPercent(compositeSplashAlpha);
    if (baseGain <= 0.0D) {
      return;
    }
    // The chest piece covers the torso and both arms, while leggings and boots each take exposure
    // for both legs on their own.
    stainArmorSlot(viewer, EquipmentSlot.HEAD, baseGain, BodyPart.HEAD);
    stainArmorSlot(viewer, EquipmentSlot.CHEST, baseGain, BodyPart.TORSO, BodyPart.LEFT_ARM, BodyPart.RIGHT_ARM);
    stainArmorSlot(viewer, EquipmentSlot.LEGS, baseGain, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG);
    stainArmorSlot(viewer, EquipmentSlot.FEET, baseGain, BodyPart.LEFT_LEG, BodyPart.RIGHT_LEG);
  }

  /**
   * Only stacks whose ArmorItem slot matches the slot being checked are stained, with each part's
   * gain scaled by its spray multiplier; the non-short-circuit |= makes every part get applied.
   */
  private static void stainArmorSlot(ServerPlayer viewer, EquipmentSlot slot, double baseGain, BodyPart... parts) {
    ItemStack stack = viewer.m_6844_(slot);
    if (!(stack.m_41720_() instanceof ArmorItem armor) || armor.m_40402_() != slot) {
      return;
    }
    ItemStack updated = stack.m_41777_();
    boolean changed = false;
    for (BodyPart part : parts) {
      changed |= ArmorBloodStainData.addExposure(updated, part, baseGain * HumanoidBloodVisualPolicy.sprayPartMultiplier(part));
    }
    if (changed) {
      viewer.m_8061_(slot, updated);
    }
  }

  /** <p>Deposits a ring of pool drops slightly above the corpse anchor; returns false once the corpse is gone.</p> */
  private static boolean spawnPoolDeposits(DeathPoolGrowth pool) {
    // The anchor is looked up again every round, so deposits follow the corpse as it moves.
    Vec3 corpse = OptionalRagdollCorpseBridge.findCorpseAnchor(pool.level.m_7654_(), pool.corpseId);
    if (corpse == null) {
      return false;
    }
    double anchorX = corpse.f_82479_ + pool.offsetX;
    double anchorY = corpse.f_82480_ + 0.03D;
    double anchorZ = corpse.f_82481_ + pool.offsetZ;
    // Each of the 1 to 3 slots may be skipped by a random density roll, so a round can deposit
    // nothing.
    for (int i = 0; i < pool.severity; i++) {
      if (!BloodSprayPolicy.emitsReducedDensityVisual(pool.level.f_46441_.m_188500_())) {
        continue;
      }
      // Slots are evenly spaced from the pool's random anchor angle: 120 degrees apart at severity
      // 3 on a 0.36 ring, or one 0.06 ring for a single stream.
      double angle = pool.anchorAngle + i * Math.PI * 2.0D / pool.severity;
      double ring = pool.severity == 1 ? 0.06D : 0.36D;
      double jitterX = (pool.level.f_46441_.m_188500_() - 0.5D) * 0.035D;
      double jitterZ = (pool.level.f_46441_.m_188500_() - 0.5D) * 0.035D;
      double x = anchorX + Math.cos(angle) * ring + jitterX;
      double y = anchorY + (pool.level.f_46441_.m_188500_() - 0.5D) * 0.004D;
      double z = anchorZ + Math.sin(angle) * ring + jitterZ;
      // A single stream puts 8 per deposit in one spot, while several streams put 4 at each ring
      // position.
      int amount = pool.severity == 1 ? 8 : 4;
      ServerBloodPools.deposit(pool.level, x, y, z, amount, 1.0F, true, Direction.UP, Float.NaN, pool.maximumDeposits);
    }
    return true;
  }

  /** <p>Maps a hit region to a point on the target's body, offset sideways for limbs.</p> */
  private static Vec3 bodyRegionOrigin(LivingEntity target, String rawRegion) {
    // Heights are fractions of the bounding-box height; unknown regions, null included, use the
    // torso height of 0.58.
    String region = normalizeRegion(rawRegion);
    double height = switch (region) {
      case "HEAD" -> 0.86D;
      case "LEFT_ARM", "RIGHT_ARM" -> 0.60D;
      case "LEFT_LEG", "RIGHT_LEG" -> 0.30D;
      default -> 0.58D;
    };
    double side = switch (region) {
      case "LEFT_ARM", "LEFT_LEG" -> -1.0D;
      case "RIGHT_ARM", "RIGHT_LEG" -> 1.0D;
      default -> 0.0D;
    };
    double yaw = Math.toRadians(target.m_146908_());
    // Yaw 0 gives a right vector of (-1, 0, 0); limbs move 34% of width sideways, so 0.204 for a
    // 0.6-wide target.
    Vec3 right = new Vec3(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
    return target.m_20182_().m_82520_(right.f_82479_ * side * target.m_20205_() * 0.34D, target.m_20206_() * height, right.f_82481_ * side * target.m_20205_() * 0.34D);
  }

  private static String normalizeRegion(String region) {
    // Null maps to TORSO, and trimming plus root-locale uppercasing lets " head " match HEAD under
    // any default locale.
    return region == null ? "TORSO" : region.trim().toUpperCase(Locale.ROOT);
  }

  /**
   * Carries what confirmCorpseBlood needs to build a growth; severity holds the corpse stream
   * count.
   */
  private record PendingCorpseBlood(ServerLevel level, java.util.UUID sourceEntityId, double offsetX, double offsetZ, int severity, int maximumDeposits, int intervalTicks, long confirmationDeadline) {
  }

  /**
   * Per-corpse growth state; only nextTick changes after construction.
   */
  private static final class DeathPoolGrowth {
    private final ServerLevel level;
    private final java.util.UUID corpseId;
    private final double offsetX;
    private final double offsetZ;
    private final int severity;
    private final int maximumDeposits;
    private final int intervalTicks;
    private long nextTick;
    private final long endTick;
    private final double anchorAngle;

    private DeathPoolGrowth(ServerLevel level, java.util.UUID corpseId, double offsetX, double offsetZ, int severity, int maximumDeposits, int intervalTicks, long nextTick, long endTick) {
      this.level = level;
      this.corpseId = corpseId;
      this.offsetX = offsetX;
      this.offsetZ = offsetZ;
      // Clamping to 1..3 bounds the ring loop and keeps the angle divisor nonzero.
      this.severity = Mth.m_14045_(severity, 1, 3);
      this.maximumDeposits = Mth.m_14045_(maximumDeposits, 1, BloodVolumePolicy.UNRESTRICTED_POOL_DEPOSITS);
      // An interval of at least 1 keeps each round scheduled strictly later than the previous one.
      this.intervalTicks = Math.max(1, intervalTicks);
      this.nextTick = nextTick;
      this.endTick = endTick;
      // The ring's starting angle is drawn once per pool from the level's random source.
      this.anchorAngle = level.f_46441_.m_188500_() * Math.PI * 2.0D;
    }
  }
}
