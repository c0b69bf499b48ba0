/*
 * Forge event handlers that run server-side damage, healing, sleep, respawn, death and tick events
 * for living entities through a per-part body model stored in a capability attached to every
 * living entity. Damage is sorted into branches in a fixed order: toxin, internal bleeding or
 * physiological, void, mobs using vanilla damage, systemic external, then bridge-resolved. Any hit
 * left after that is resolved to a part, reduced by localized armor and the head cap, and spread
 * over parts. The event amount is then replaced by what the body took, or raised above current
 * health when the body is spent. Each tick refreshes the body, runs recovery and impairments, and
 * sends state to clients at fixed tick intervals. Two static maps carry state between events:
 * sleep start times per player, and pending lethal head hits per UUID, which are written during
 * damage and read on death to choose a beheading sound.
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

import java.util.List;
import java.util.Locale;
import java.util.Map;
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
     * Records the game time at which each eligible player started sleeping. Weak keys let a player
     * object be collected without an explicit removal, and playerWake removes the entry whether or
     * not recovery is granted.
     */
    private static final Map<Player, Long> SLEEP_STARTED_GAME_TIME = new WeakHashMap<>();
    /**
     * Holds head hits that took the head from below to at least 99.999999% injury, keyed by target
     * UUID. A later hit on the same target replaces the earlier record. Entries are removed on
     * death, or on logout for players.
     */
    private static final Map<UUID, PendingHeadAttack> PENDING_LETHAL_HEAD_ATTACKS = new ConcurrentHashMap<>();
    /**
     * Entity type tags named iron_and_blood:virtual_weapon_<category>. A non-player attacker whose
     * type is in any of these tags counts as armed even with an empty main hand, so its head hits
     * are not capped.
     */
    private static final List<TagKey<EntityType<?>>> VIRTUAL_WEAPON_TAGS = List.of(
            virtualWeaponTag("sword"), virtualWeaponTag("heavy_sword"), virtualWeaponTag("axe"),
            virtualWeaponTag("heavy_axe"), virtualWeaponTag("spear"), virtualWeaponTag("hammer"),
            virtualWeaponTag("staff"));

    private FleshBoneEvents() {}

    @SubscribeEvent
    public static void attachCapabilities(AttachCapabilitiesEvent<Entity> event) {
        // Every living entity gets the body capability regardless of eligibility. Eligibility is
        // checked per event, so an entity that later becomes ineligible still has data that can be
        // reset.
        if (event.getObject() instanceof LivingEntity) {
            event.addCapability(BodyCapabilities.ID, new BodyDataProvider());
        }
    }

    @SubscribeEvent
    public static void entityJoin(EntityJoinLevelEvent event) {
        // Runs only on the server side; client levels skip all body bookkeeping here.
        if (!(event.getEntity() instanceof LivingEntity entity) || event.getLevel().m_5776_()) {
            return;
        }
        BodyCapabilities.get(entity).ifPresent(data -> {
            // An ineligible player has its body data reset against current max health and is taken
            // out of the downed state. Ineligible non-player entities keep their data untouched.
            if (!eligible(entity)) {
                if (entity instanceof ServerPlayer) {
                    data.reset(entity.m_21233_());
                    BodyDownedManager.disable(entity, data);
                }
                return;
            }
            // The legacy import runs before the vital check, so imported data with a destroyed
            // vital part is also caught below.
            LegacyBodyImporters.tryImport(entity, data);
            // A player who joins with a vital part already destroyed gets a fresh body and loses
            // the legacy bleeding keys. Non-player entities keep destroyed vitals as stored.
            if (entity instanceof ServerPlayer && data.vitalDestroyed()) {
                data.reset(entity.m_21233_());
                clearLegacyBleedingTimer(entity);
            }
        });
    }

    @SubscribeEvent
    public static void startTracking(PlayerEvent.StartTracking event) {
        if (!(event.getEntity() instanceof ServerPlayer observer) || !(event.getTarget() instanceof LivingEntity target)) {
            return;
        }
        // A newly tracked target has its current visual body state sent at once, instead of
        // waiting for the change-based sync in livingTick.
        EntityBodyVisualSyncTracker.sendCurrent(observer, target);
        if (target instanceof Player playerTarget) {
            // Observers also need the downed flag of a tracked player. An ineligible player, or
            // one without data, is reported as not downed.
            boolean downed = eligible(playerTarget)
                    && BodyCapabilities.get(playerTarget).map(data -> {
                return BodyDownedManager.isDowned(playerTarget, data);
            }).orElse(false);
            FleshBoneNetwork.send(observer, new DownedStateSyncPacket(playerTarget.m_20148_(), downed));
        }
    }

    @SubscribeEvent
    public static void entityLeave(EntityLeaveLevelEvent event) {
        if (event.getLevel().m_5776_() || !(event.getEntity() instanceof LivingEntity living)) {
            return;
        }
        // 实体离开世界时释放其视觉同步缓存。
        EntityBodyVisualSyncTracker.forget(living);
    }

    /**
     * LOWEST priority runs this after higher-priority listeners have adjusted the amount, and the
     * handler then replaces that amount with what the body model absorbed. Every exit that does
     * not call StandaloneLocalizedArmor.resolve first calls discard for the target.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Toxin damage takes its own route and never resolves a hit part. Its amount stays as
        // given unless the toxin's lethal stage is reached and the body is spent or a fatal vital
        // is destroyed.
        if (ObviLinToxinDamage.is(event.getSource())) {
            StandaloneLocalizedArmor.discard(target);
            if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0f || !eligible(target)) return;
            BodyCapabilities.get(target).ifPresent(data -> {
                data.refresh(target.m_21233_());
                // The active dose tier, and whether torso injury is at or above the configured
                // percent, decide how toxin damage is split. When anatomy damage is disabled,
                // every fraction is zero and the spread flag is false.
                int tier = ToxinDoseManager.activeTier(target);
                boolean severeTorso = data.part(BodyPart.TORSO).injuryPercent()
                        >= ObviLinConfig.TOXIN_HEAD_SPREAD_TORSO_INJURY_PERCENT.get();
                ToxinAnatomyModel.Distribution distribution =
                        ObviLinConfig.ENABLE_TOXIN_ANATOMY_DAMAGE.get()
                                ? ToxinAnatomyModel.distribution(tier, severeTorso,
                                ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_3.get(),
                                ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_4.get(),
                                ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_5.get(),
                                ObviLinConfig.TOXIN_TORSO_DAMAGE_FRACTION_6.get(),
                                ObviLinConfig.TOXIN_HEAD_DAMAGE_FRACTION_5.get(),
                                ObviLinConfig.TOXIN_HEAD_DAMAGE_FRACTION_6.get())
                                : ToxinAnatomyModel.distribution(tier, false, 0, 0, 0, 0, 0, 0);
                // The last flag passed to ToxinAnatomyDamage.apply is true only when vital
                // destruction is configured fatal and the target is not a player.
                boolean lethalStage = ToxinDoseManager.lethalStageReached(target);
                boolean fatalVitals = FleshBoneServerConfig.VITAL_DESTRUCTION_FATAL.get();
                ToxinAnatomyDamage.Result result = ToxinAnatomyDamage.apply(
                        data, event.getAmount(), distribution, lethalStage, fatalVitals,
                        fatalVitals && !(target instanceof Player));
                data.markCombat(target.m_9236_().m_46467_());
                if (lethalStage
                        && (result.wholeBodyExhausted() || result.fatalVitalDestroyed())) {
                    // Raising the amount to current health plus one makes this hit lethal. For
                    // example, at 7.5 health an incoming 2.0 becomes 8.5, while a larger amount is
                    // kept by max.
                    event.setAmount(Math.max(event.getAmount(), target.m_21223_() + 1.0f));
                }
            });
            return;
        }
        // 内部流血/生理伤害不转换成命中部位，也不再经过局部护甲结算。
        if (ObviLinBleedingDamage.is(event.getSource())
                || ObviLinPhysiologicalDamage.is(event.getSource())) {
            StandaloneLocalizedArmor.discard(target);
            return;
        }

        // 虚空伤害不被任何部位吸收，直接致死。
        if (!target.m_9236_().f_46443_ && event.getSource()
                .m_276093_(DamageTypes.f_286979_)) {
            StandaloneLocalizedArmor.discard(target);
            // Float.MAX_VALUE exceeds any health, so no part absorption can soften this hit. The
            // branch is server-only; on the client a void hit continues into the later checks.
            event.setAmount(Float.MAX_VALUE);
            return;
        }

        Entity sourceEntity = event.getSource().m_7639_();
        if (sourceEntity instanceof LivingEntity sourceLiving
                && MobDamageRules.usesVanillaDamage(sourceLiving)) {
            // 使用原版扣血的生物不进入部位模型。
            StandaloneLocalizedArmor.discard(target);
            return;
        }

        // The external standard is resolved once per event. Its systemic flag only matters when
        // external damage normalization is enabled in config.
        DamageStandardResolver.Standard externalStandard =
                DamageStandardResolver.resolve(event.getSource());

        if (ObviLinConfig.ENABLE_EXTERNAL_DAMAGE_NORMALIZATION.get()
                && externalStandard.systemicBodyDamage()) {
            StandaloneLocalizedArmor.discard(target);
            if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0f
                    || !eligible(target)) {
                return;
            }
            // 全身性的外部伤害只计入系统冲击池，不写入任何单个部位。
            BodyCapabilities.get(target).ifPresent(data -> {
                // The body is refreshed against current max health before the shock pool is
                // charged. Every damage path in this handler follows the same refresh-then-write
                // order.
                data.refresh(target.m_21233_());
                data.addSystemicShockHp(event.getAmount(), target.m_21233_());
                data.markCombat(target.m_9236_().m_46467_());
                // 1.0e-6 is the tolerance for an empty body. Once no part health remains, the hit
                // is forced lethal in the same way as in the toxin branch.
                if (data.totalRemainingHealth() <= 1.0e-6) {
                    event.setAmount(Math.max(event.getAmount(),
                            target.m_21223_() + 1.0f));
                }
            });
            return;
        }

        if (FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()) {
            // A hit that the body damage bridge has already resolved is consumed here and keeps
            // its amount unchanged.
            if (ObviLinBodyDamageBridge.consumeResolved(target, event.getSource())) {
                StandaloneLocalizedArmor.discard(target);
                return;
            }
            // 有攻击来源且不绕过无敌的伤害不在此处做部位结算。
            if ((event.getSource().m_7639_() instanceof LivingEntity
                    || event.getSource().m_7640_() != null)
                    && !event.getSource().m_269533_(DamageTypeTags.f_268415_)) {
                StandaloneLocalizedArmor.discard(target);
                return;
            }
        }

        // Past this point, only positive, eligible, server-side hits reach the part model. All
        // other hits have their armor entry discarded.
        if (target.m_9236_().f_46443_ || event.getAmount() <= 0.0f || !eligible(target)) {
            StandaloneLocalizedArmor.discard(target);
            return;
        }
        // The part is resolved before armor because localized armor takes the hit part as input.
        // The armor result replaces the amount only when it differs by more than 1.0e-6.
        BodyPart hit = HitLocationResolvers.resolve(target, event.getSource());
        float armorLocalizedDamage = StandaloneLocalizedArmor.resolve(event, hit);
        if (Math.abs(armorLocalizedDamage - event.getAmount()) > 1.0e-6f) {
            event.setAmount(armorLocalizedDamage);
        }
        // The head cap applies after armor, so it limits the already reduced amount. For example,
        // with a configured cap of 3.0, a 5.0 hit that armor reduced to 4.0 becomes 3.0.
        float localizedDamage = capImpreciseNaturalHeadDamage(hit, event.getSource(), event.getAmount());
        if (localizedDamage != event.getAmount()) {
            event.setAmount(localizedDamage);
        }
        // Fall damage ignores the resolved part; injureFall spreads it over both legs and possibly
        // the torso. Every other hit goes through BodyDamageDistribution, starting at the resolved
        // part.
        boolean fall = event.getSource().m_276093_(DamageTypes.f_268671_);
        BodyCapabilities.get(target).ifPresent(data -> {
            data.refresh(target.m_21233_());
            // Head injury is captured before the hit, so threshold effects and the lethal head
            // record trigger only on the hit that crosses a threshold.
            double previousHead = data.part(BodyPart.HEAD).injuryPercent();
            if (fall) {
                event.setAmount((float) injureFall(target, data, event.getAmount()));
            } else {
                double previousHitPart = data.part(hit).injuryPercent();
                double requested = event.getAmount();
                BodyDamageDistribution.Allocation allocation =
                        BodyDamageDistribution.allocate(target, data, hit, requested,
                                event.getSource());
                // The amount becomes the HP the parts actually took. This replaces the requested
                // amount whether it is smaller or larger.
                event.setAmount((float) allocation.totalAppliedHp());
                // Horse effects receive the hit part's injury before and after the hit, plus the
                // HP that this part alone received.
                HorseInjuryEffects.onLocalizedHit(target, hit, previousHitPart,
                        data.part(hit).injuryPercent(), allocation.appliedHp(hit),
                        event.getSource());
            }
            data.markCombat(target.m_9236_().m_46467_());
            applyHeadThresholdEffects(target, previousHead, data.part(BodyPart.HEAD).injuryPercent());
            // The weapon category is resolved from the amount after distribution, not from the
            // original amount.
            recordLethalHeadAttack(target, event.getSource(),
                    WeaponStatsResolver.resolve(event.getSource(), event.getAmount()).category(),
                    previousHead, data.part(BodyPart.HEAD).injuryPercent());
            boolean wholeBodyExhausted = data.totalRemainingHealth() <= 1.0e-6;
            boolean fatalVital = FleshBoneServerConfig.VITAL_DESTRUCTION_FATAL.get()
                    && fatalVitalDestroyed(target, data);
            // When neither fatal case applies, a player whose torso is destroyed but whose head is
            // intact keeps at least 0.5 health. For example, at 4.0 health a 6.0 hit is cut to
            // 3.5. A non-player in the same state dies through fatalVital whenever vital
            // destruction is fatal.
            if (wholeBodyExhausted || fatalVital) {
                event.setAmount(Math.max(event.getAmount(),
                        target.m_21223_() + 1.0f));
            } else if (target instanceof Player && data.part(BodyPart.TORSO).destroyed()
                    && !data.part(BodyPart.HEAD).destroyed()) {
                // 玩家躯干被毁但头部完好时保留少量生命值。
                event.setAmount(Math.min(event.getAmount(),
                        Math.max(0.0f, target.m_21223_() - 0.5f)));
            }
        });
    }

    /**
     * At HIGHEST priority, cancels any melee attack started by an eligible player who is downed.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attackEntity(AttackEntityEvent event) {
        Player player = event.getEntity();
        if (!eligible(player)) return;
        boolean downed = BodyCapabilities.get(player).map(data -> {
            return BodyDownedManager.isDowned(player, data);
        }).orElse(false);
        if (downed) event.setCanceled(true);
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void preventDownedAttack(LivingAttackEvent event) {
        // Only direct attacks count here, since the causing entity must also be the direct entity.
        // A projectile shot by a downed mob is therefore not blocked.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)
                || event.getSource().m_7640_() != attacker) return;
        if (!eligible(attacker)) return;
        boolean downed = BodyCapabilities.get(attacker).map(data -> {
            return BodyDownedManager.isDowned(attacker, data);
        }).orElse(false);
        if (downed) {
            event.setCanceled(true);
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void projectileImpact(ProjectileImpactEvent event) {
        // Only server-side entity hits are handled; block hits and ineligible targets are ignored.
        if (event.getProjectile().m_9236_().f_46443_
                || !(event.getRayTraceResult() instanceof EntityHitResult hit)) {
            return;
        }
        // The hit entity is mapped to a living damage target for the eligibility check. The record
        // itself keeps the hit entity and the exact impact position.
        LivingEntity target = ExactHitLocation.resolveLivingDamageTarget(hit.m_82443_());
        if (target != null && eligible(target)) {
            // 记录弹道命中瞬间的坐标，供之后的部位判定使用。
            ExactHitLocation.recordProjectileImpact(event.getProjectile(), hit.m_82443_(),
                    hit.m_82450_());
        }
    }

    /** 限制不精确的空手或自然攻击对头部造成的伤害。 */
    private static float capImpreciseNaturalHeadDamage(BodyPart hit, DamageSource source, float damage) {
        // Only positive damage to the head is capped; other parts and zero damage pass through
        // unchanged.
        if (hit != BodyPart.HEAD || damage <= 0.0f) return damage;

        // A player striking directly with an empty main hand is capped by the unarmed policy
        // instead of the config value. A player holding an item, or attacking through another
        // entity, reaches the next check and stays uncapped.
        if (source.m_7639_() instanceof Player player
                && source.m_7640_() == player && player.m_21205_().m_41619_()) {
            return (float) UnarmedAttackPolicy.capDirectHeadDamage(damage);
        }

        // All of these cases stay uncapped: no living attacker, a player attacker, an indirect
        // attack, a held item, or a virtual weapon tag.
        if (!(source.m_7639_() instanceof LivingEntity attacker)
                || attacker instanceof Player
                || source.m_7640_() != attacker
                || !attacker.m_21205_().m_41619_()
                || carriesVirtualWeapon(attacker)) {
            return damage;
        }

        // 空手且没有虚拟武器标签的非玩家直接攻击者受头部伤害上限限制。
        return Math.min(damage,
                FleshBoneServerConfig.IMPRECISE_NATURAL_HEAD_DAMAGE_CAP.get().floatValue());
    }

    private static boolean carriesVirtualWeapon(LivingEntity attacker) {
        // The stream stops at the first tag that contains the attacker's type.
        return VIRTUAL_WEAPON_TAGS.stream().anyMatch(attacker.m_6095_()::m_204039_);
    }

    private static TagKey<EntityType<?>> virtualWeaponTag(String category) {
        // Builds a tag key in the entity type registry. A tag that no data defines matches no
        // entity types.
        return TagKey.m_203882_(Registries.f_256939_,
                new ResourceLocation("iron_and_blood", "virtual_weapon_" + category));
    }

    @SubscribeEvent
    public static void livingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_) return;
        // For an ineligible entity, the visual tracking entry is dropped every 10th tick. An
        // ineligible player is also reset and taken out of the downed state every tick, and the
        // disabled-anatomy packet is repeated every 10th tick.
        if (!eligible(entity)) {
            if (entity.f_19797_ % 10 == 0) {
                EntityBodyVisualSyncTracker.remove(entity);
            }
            if (entity instanceof ServerPlayer player) {
                // 不适用的玩家重置身体状态，并定期同步禁用状态。
                BodyCapabilities.get(player).ifPresent(data -> {
                    data.reset(player.m_21233_());
                    BodyDownedManager.disable(player, data);
                });
                if (entity.f_19797_ % 10 == 0) {
                    FleshBoneNetwork.send(player, BodyStateSyncPacket.disabledAnatomy());
                }
            }
            return;
        }
        // An eligible entity runs tickBody every tick. Visual state is checked for changes every
        // 2nd tick, and the full body packet goes to the owning player every 10th tick, for
        // example at tick counts 0, 10 and 20.
        BodyCapabilities.get(entity).ifPresent(data -> {
            tickBody(entity, data);
            if (entity.f_19797_ % 2 == 0) {
                EntityBodyVisualSyncTracker.syncIfChanged(entity, data);
            }
            if (entity instanceof ServerPlayer player && entity.f_19797_ % 10 == 0) {
                FleshBoneNetwork.send(player, BodyStateSyncPacket.from(data));
            }
        });
    }

    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        LivingEntity entity = event.getEntity();
        if (!eligible(entity)) return;
        // Horses skip the leg check, so only being downed can stop them jumping. Other entities
        // also lose the jump when LegMobility forbids it.
        boolean jumpForbidden = BodyCapabilities.get(entity).map(data -> {
            return BodyDownedManager.isDowned(entity, data)
                    || !(entity instanceof AbstractHorse)
                    && LegMobility.jumpForbidden(data);
        }).orElse(false);
        if (jumpForbidden) {
            // 倒地或腿部受限时吸收跳跃产生的向上速度。
            Vec3 movement = entity.m_20184_();
            // Only upward speed is removed: a positive vertical velocity becomes 0, while a
            // falling velocity stays. Horizontal velocity is kept, sprinting is stopped, and the
            // impulse flag is set.
            entity.m_20334_(movement.f_82479_,
                    Math.min(0.0, movement.f_82480_), movement.f_82481_);
            entity.m_6858_(false);
            entity.f_19812_ = true;
        }
    }

    /**
     * LOWEST priority makes this scaling act on the amount left by other listeners. The steps run
     * in order: natural regeneration slowdown, then the external multiplier, then
     * BodyHealingPolicy.synchronize decides the final amount.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void livingHeal(LivingHealEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.m_9236_().f_46443_ || event.getAmount() <= 0.0f) {
            return;
        }
        if (!eligible(entity)) {
            return;
        }

        boolean naturalPulse = NaturalRegenerationContext.active();
        if (naturalPulse && !FleshBoneServerConfig.NATURAL_REGEN_ENABLED.get()) {
            // 自然恢复关闭时取消本次恢复，并抑制其带来的饥饿消耗。
            if (entity instanceof ServerPlayer player) {
                RecoveryFoodBridge.suppressNaturalRegenerationExhaustion(player);
            }
            event.setCanceled(true);
            return;
        }
        if (naturalPulse && FleshBoneServerConfig.NATURAL_REGEN_SLOWED.get()) {
            // 按伤势等级放慢自然恢复。
            int wounded = BodyCapabilities.get(entity)
                    .map(FleshBoneEvents::woundedLevel).orElse(0);
            // For example, at wounded level 2 a natural pulse of 1.0 becomes 0.30 before the
            // external multiplier is applied. Level 3 or above keeps only 5%.
            float multiplier = wounded >= 3 ? 0.05f
                    : wounded == 2 ? 0.30f : wounded == 1 ? 0.60f : 1.0f;
            event.setAmount(event.getAmount() * multiplier);
        }
        // The external multiplier applies to every heal, natural or not. A result of zero or below
        // cancels the event.
        event.setAmount((float) (event.getAmount() * FleshBoneServerConfig.EXTERNAL_HEALING_MULTIPLIER.get()));
        if (event.getAmount() <= 0.0f) {
            event.setCanceled(true);
            return;
        }
        // The body policy sets the final amount from this allowed value. Without body data, the
        // scaled amount stands.
        double allowed = event.getAmount();
        BodyCapabilities.get(entity).ifPresent(data -> {
            event.setAmount((float) BodyHealingPolicy.synchronize(data, allowed));
        });
    }

    @SubscribeEvent
    public static void playerTickStart(TickEvent.PlayerTickEvent event) {
        // Takes a RecoveryFoodBridge snapshot at the START of each server player tick. Together
        // with finishTick in the END phase of serverTick, this brackets every tick.
        if (event.phase == TickEvent.Phase.START
                && event.player instanceof ServerPlayer player
                && !player.m_9236_().f_46443_) {
            RecoveryFoodBridge.snapshot(player);
        }
    }

    @SubscribeEvent
    public static void playerSleep(PlayerSleepInBedEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_ || !eligible(player)) return;
        // Only sleep started by an eligible player on the server is timed. A player who goes to
        // bed again overwrites the earlier start time.
        SLEEP_STARTED_GAME_TIME.put(player, player.m_9236_().m_46467_());
    }

    @SubscribeEvent
    public static void playerWake(PlayerWakeUpEvent event) {
        Player player = event.getEntity();
        if (player.m_9236_().f_46443_) return;
        // The entry is removed first, so it never lingers even when this wake does not qualify for
        // recovery.
        Long started = SLEEP_STARTED_GAME_TIME.remove(player);
        // Recovery needs a recorded start, eligibility, at least 100 game ticks in bed and daytime
        // on waking. For example, a start at 12000 and a wake at 12099 gives 99 ticks and is
        // rejected.
        if (started == null || !eligible(player)
                || player.m_9236_().m_46467_() - started < 100L
                || !player.m_9236_().m_46461_()) {
            return;
        }
        BodyCapabilities.get(player).ifPresent(data -> {
            applyCompletedSleepRecovery(player, data);
        });
    }

    @SubscribeEvent
    public static void clone(PlayerEvent.Clone event) {
        // An ineligible new player gets a reset body and the disabled-anatomy packet; nothing is
        // copied from the old player.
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
            // 死亡重生时重置身体状态与遗留的流血计时。
            BodyCapabilities.get(event.getEntity()).ifPresent(newData -> {
                newData.reset(event.getEntity().m_21233_());
                clearLegacyBleedingTimer(event.getEntity());
                // Core status wounded and bleeding levels are set to 0 at once, instead of waiting
                // for the next body tick.
                if (CoreStatusBridge.available()) CoreStatusBridge.refresh(event.getEntity(), 0, 0);
                if (event.getEntity() instanceof ServerPlayer player) {
                    FleshBoneNetwork.send(player, BodyStateSyncPacket.from(newData));
                }
                EntityBodyVisualSyncTracker.force(event.getEntity(), newData);
            });
            return;
        }
        // On a non-death clone, the old player's capabilities are revived so its data can be read.
        // The finally block invalidates them again even if the copy throws.
        event.getOriginal().reviveCaps();
        try {
            BodyCapabilities.get(event.getOriginal()).ifPresent(oldData -> {
                BodyCapabilities.get(event.getEntity()).ifPresent(newData -> {
                    newData.copyFrom(oldData);
                    if (event.getEntity() instanceof ServerPlayer player) {
                        FleshBoneNetwork.send(player, BodyStateSyncPacket.from(newData));
                    }
                    EntityBodyVisualSyncTracker.force(event.getEntity(), newData);
                });
            });
        } finally {
            event.getOriginal().invalidateCaps();
        }
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        LivingEntity entity = event.getEntity();
        // Runs only in a server level and for eligible entities. The visual state is force-sent so
        // that trackers receive the injuries present at death.
        if (!(entity.m_9236_() instanceof ServerLevel level) || !eligible(entity)) return;
        BodyCapabilities.get(entity).ifPresent(data -> {
            EntityBodyVisualSyncTracker.force(entity, data);
        });
        // The pending head record is consumed on every such death, so it cannot match a later
        // death. Only a BEHEADING result plays the sound, at the vertical middle of the bounding
        // box.
        if (consumeLethalHeadAttack(entity, event.getSource()) == HeadImpactType.BEHEADING) {
            level.m_6263_(null, entity.m_20185_(), (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) * 0.5,
                    entity.m_20189_(), beheadingSoundFor(entity), SoundSource.PLAYERS, 0.8f, 1.0f);
        }
    }

    @SubscribeEvent
    public static void serverTick(TickEvent.ServerTickEvent event) {
        // Only the END phase is handled. finishTick runs for every online player, eligible or not.
        if (event.phase != TickEvent.Phase.END) return;
        for (ServerPlayer player : event.getServer().m_6846_().m_11314_()) {
            RecoveryFoodBridge.finishTick(player);
        }
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Drops any pending head record for a player who logs out. Records for non-player
            // targets are removed only on death.
            PENDING_LETHAL_HEAD_ATTACKS.remove(player.m_20148_());
        }
    }

    /**
     * The order matters here. Refresh runs first, then the downed state updates and dressings tick
     * before recovery reads the dressing ticks. Impairments are computed after recovery, so they
     * see healed values.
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

    /** 清除旧版本遗留在持久数据中的流血计时。 */
    private static void clearLegacyBleedingTimer(LivingEntity entity) {
        // Removing an absent key does nothing, so this can be called on join, on respawn and on
        // every body tick.
        CompoundTag persistent = entity.getPersistentData();
        persistent.m_128473_("FleshBoneBleedingDamageTimer");
        persistent.m_128473_("FleshBoneBleedingDamageLevel");
        persistent.m_128473_("FleshBoneBleedingDamageInterval");
    }

    private static void tickRealisticRecovery(Player player, IBodyData data, long gameTime) {
        // Per-tick recovery requires: config enabled, not creative or spectator, not sprinting,
        // not downed, and a food level of at least 18.
        if (!FleshBoneServerConfig.REALISTIC_NATURAL_RECOVERY_ENABLED.get()
                || player.m_7500_() || player.m_5833_()
                || player.m_20142_()
                || BodyDownedManager.isDowned(player, data)
                || player.m_36324_().m_38702_() < 18) {
            return;
        }
        // 流血期间不进行自然恢复。
        if (hasEffectiveBleeding(data)) {
            return;
        }
        // 最近一次战斗后 1 分钟内不恢复。
        long lastCombat = data.lastCombatGameTime();
        // A last combat time of 0 means no combat has been recorded. A recorded time ahead of the
        // current game time also blocks recovery.
        if (lastCombat > 0L && (gameTime < lastCombat || gameTime - lastCombat < 1_200L)) {
            return;
        }
        double restored = 0.0;
        // 每分钟恢复一次系统冲击与失血。
        if (gameTime % 1_200L == 0L) {
            double shock = data.restoreSystemicShockHp(0.1);
            double blood = data.restoreSystemicBloodLossHp(
                    Math.max(0.0, 0.1 - shock));
            restored += shock + blood;
        }
        for (BodyPartState state : data.parts().values()) {
            // 只恢复已有损伤且未被摧毁的部位。
            if (state.damage() <= 1.0e-6 || state.injuryPercent() >= 99.999999) {
                continue;
            }
            boolean treated = state.dressing() == DressingType.TREATED
                    && state.dressingTicks() != 0;
            boolean bandaged = state.dressing() == DressingType.LINEN_BANDAGE
                    && state.dressingTicks() != 0;
            double injury = state.injuryPercent();
            // An untreated part at 65% or more never heals naturally, and one at 35% or more needs
            // at least a linen bandage. For example, a 50% part heals only if treated or bandaged,
            // and a 70% part only if treated.
            if (injury >= 65.0 && !treated || injury >= 35.0 && !treated && !bandaged) {
                continue;
            }
            // 处理过的伤口恢复最快，包扎次之，未处理最慢。
            long interval = treated ? 2_400L : bandaged ? 3_600L : 6_000L;
            // The intervals are 2, 3 and 5 minutes of game time. A part heals the configured
            // per-minute amount once per interval, so an untreated part gains that amount every
            // 6000 ticks.
            if (gameTime % interval == 0L) {
                restored += state.heal(
                        FleshBoneServerConfig.NATURAL_RECOVERY_PER_MINUTE.get());
            }
        }
        // Restored HP costs food exhaustion at 6 per HP, and the same HP is added straight to
        // vanilla health. For example, 0.3 HP queues 1.8 exhaustion.
        if (restored > 0.0) {
            if (player instanceof ServerPlayer serverPlayer)
                RecoveryFoodBridge.queueRecoveryExhaustion(serverPlayer, (float) (restored * 6.0));
            syncDirectBodyHealing(player, restored);
        }
    }

    /**
     * Sleep restores up to 0.2 HP combined from the shock and blood-loss pools. It then adds 0.2
     * HP to each damaged, undestroyed part that has a TREATED dressing with ticks remaining;
     * bandaged or untreated parts get nothing. Unlike the per-tick path, it ignores combat time,
     * game mode and the downed state.
     */
    private static double applyCompletedSleepRecovery(Player player, IBodyData data) {
        if (!FleshBoneServerConfig.REALISTIC_NATURAL_RECOVERY_ENABLED.get()
                || player.m_36324_().m_38702_() < 18
                || hasEffectiveBleeding(data)) {
            return 0.0;
        }
        // 完整睡眠恢复系统池，并治疗已处理过的部位。
        double restored = data.restoreSystemicShockHp(0.2);
        restored += data.restoreSystemicBloodLossHp(
                Math.max(0.0, 0.2 - restored));
        for (BodyPartState state : data.parts().values()) {
            if (state.damage() <= 0.0 || state.injuryPercent() >= 99.999999
                    || state.dressing() != DressingType.TREATED
                    || state.dressingTicks() == 0) {
                continue;
            }
            restored += state.heal(0.2);
        }
        if (restored > 0.0) {
            if (player instanceof ServerPlayer serverPlayer)
                RecoveryFoodBridge.queueRecoveryExhaustion(serverPlayer, (float) (restored * 6.0));
            syncDirectBodyHealing(player, restored);
        }
        return restored;
    }

    private static boolean hasEffectiveBleeding(IBodyData data) {
        // Bleeding below 0.001 does not block recovery, and null data counts as not bleeding.
        return data != null && data.totalBleeding() > 0.001;
    }

    private static int bleedingLevel(IBodyData data) {
        double effective = data == null ? 0.0 : data.totalBleeding();
        // A total of up to 3.000001 is level 0. Above that, the total is divided by 10, rounded up
        // and clamped to 0..10; 10 gives level 3, 5 to 9 give level 2, and lower values give level
        // 1. For example, 47 gives 5 and level 2, 12 gives 2 and level 1, 95 gives 10 and level 3.
        if (effective <= 3.000001) return 0;
        int pressure = Math.max(0, Math.min(10, (int) Math.ceil(effective / 10.0)));
        return pressure >= 10 ? 3 : pressure >= 5 ? 2 : 1;
    }

    /**
     * Combines three measures: the worse of head and torso, the worst other part, and a
     * health-ratio weighted sum over all parts. The highest level whose rule is met wins. For
     * example, head 60, arm 40 and a weighted sum of 50 give level 2 from the head alone.
     */
    private static int woundedLevel(IBodyData data) {
        double head = data.part(BodyPart.HEAD).injuryPercent();
        double torso = data.part(BodyPart.TORSO).injuryPercent();
        double other = data.parts().entrySet().stream()
                .filter(entry -> entry.getKey() != BodyPart.HEAD && entry.getKey() != BodyPart.TORSO)
                .mapToDouble(entry -> entry.getValue().injuryPercent()).max().orElse(0.0);
        double totalLoad = data.parts().entrySet().stream()
                .mapToDouble(entry -> entry.getValue().injuryPercent() * entry.getKey().healthRatio()).sum();

        // 头部与躯干的伤势阈值低于其他部位。
        double vital = Math.max(head, torso);
        if (vital >= 80.0 || totalLoad >= 85.0) return 3;
        if (vital >= 55.0 || other >= 80.0 || totalLoad >= 60.0) return 2;
        if (vital >= 28.0 || other >= 55.0 || totalLoad >= 35.0) return 1;
        return 0;
    }

    /**
     * Worked example with damage 10 and max health 20. The quantized damage is 10.0, the
     * multiplier is min(1, 0.66), so the total is 6.6. 6.6/20 = 0.33 is not above 0.45, so the
     * torso gets 0. The legs take 6.6: secondary is 2.0 (1.98 rounded) and primary is 4.6. The
     * minimum transmission is 0.799, so at least 5.3 must land, and any shortfall goes to systemic
     * shock.
     */
    private static double injureFall(LivingEntity target, IBodyData data, double damage) {
        double vanillaDamage = quantizedHp(damage);
        double fallEnergyMultiplier = Math.min(1.0, 0.6 + vanillaDamage * 0.006);
        double totalDamage = quantizedHp(vanillaDamage * fallEnergyMultiplier);
        // 相对最大生命值足够重的坠落才会波及躯干。
        double torso = totalDamage / Math.max(1.0, target.m_21233_()) > 0.45
                ? Math.max(0.1, quantizedHp(totalDamage * 0.25)) : 0.0;
        double legs = Math.max(0.0, totalDamage - torso);
        double secondary = legs >= 0.2 ? Math.max(0.1, quantizedHp(legs * 0.30)) : 0.0;
        double primary = quantizedHp(legs - secondary);
        // The sum of tick count and entity id decides which leg takes the larger share: an even
        // sum means the left leg comes first.
        boolean leftFirst = (target.f_19797_ + target.m_19879_() & 1) == 0;
        BodyPart first = leftFirst ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        BodyPart second = leftFirst ? BodyPart.RIGHT_LEG : BodyPart.LEFT_LEG;
        double applied = data.injure(first, primary, 0.0)
                + data.injure(second, secondary, 0.0) + data.injure(BodyPart.TORSO, torso, 0.0);
        double overflow = Math.max(0.0, totalDamage - applied);
        // 将未能施加的剩余伤害在各部位间重复分配，直到无法再转移。
        BodyPart[] order = {first, second, BodyPart.TORSO};
        // Each pass offers each part a third of the overflow remaining at that moment. The loop
        // ends when the overflow is gone or a pass moves 1.0e-6 or less, so it stops once all
        // three parts are saturated.
        while (overflow > 1.0e-6) {
            double before = overflow;
            for (BodyPart part : order) {
                double share = overflow / order.length;
                double transferred = data.injure(part, share, 0.0);
                overflow -= transferred;
                applied += transferred;
            }
            if (before - overflow <= 1.0e-6) break;
        }
        double minimumTransmission =
                Math.max(0.7, Math.min(1.0, 0.7 + totalDamage * 0.015));
        double minimumApplied = quantizedHp(totalDamage * minimumTransmission);
        // 部位无法承受的部分转为系统冲击，保证最低传递量。
        if (applied < minimumApplied) {
            applied += data.addSystemicShockHp(
                    minimumApplied - applied, target.m_21233_());
        }
        return quantizedHp(applied);
    }

    private static double quantizedHp(double amount) {
        // Rounds to one decimal, with 0.1 as the smallest nonzero result; non-finite or near-zero
        // input gives 0. For example, 0.04 becomes 0.1, 2.46 becomes 2.5, and NaN becomes 0.
        if (!Double.isFinite(amount) || amount <= 1.0e-6) return 0.0;
        return Math.max(0.1, Math.round(amount * 10.0) / 10.0);
    }

    private static void applyImpairments(LivingEntity entity, IBodyData data) {
        // The wounded level is sent for every eligible entity, but only humanoids report a
        // bleeding level.
        int wounded = woundedLevel(data);
        int bleeding = BodyEligibility.humanoid(entity) ? bleedingLevel(data) : 0;
        if (CoreStatusBridge.available()) {
            CoreStatusBridge.refresh(entity, wounded, bleeding);
        }
        // 马类的伤势效果由 HorseInjuryEffects 单独处理。
        if (entity instanceof AbstractHorse) return;
        double legSeverity = Math.max(data.part(BodyPart.LEFT_LEG).injuryPercent(), data.part(BodyPart.RIGHT_LEG).injuryPercent());
        double armSeverity = Math.max(data.part(BodyPart.LEFT_ARM).injuryPercent(), data.part(BodyPart.RIGHT_ARM).injuryPercent());
        double torsoSeverity = data.part(BodyPart.TORSO).injuryPercent();
        // Sprinting is switched off every tick while the legs forbid it, so it cannot persist.
        if (LegMobility.sprintForbidden(data)) entity.m_6858_(false);

        // Each effect lasts 10 ticks and is reapplied every tick while the part stays at or above
        // the configured threshold. At 95% or more, the amplifier goes up by one.
        if (legSeverity >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19597_, 10, legSeverity >= 95.0 ? 2 : 1, true, false, true));
        }
        if (armSeverity >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, 10, armSeverity >= 95.0 ? 1 : 0, true, false, true));
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19599_, 10, armSeverity >= 95.0 ? 2 : 1, true, false, true));
        }
        if (torsoSeverity >= FleshBoneServerConfig.DISABLED_THRESHOLD.get()) {
            entity.m_7292_(new MobEffectInstance(
                    MobEffects.f_19613_, 10, torsoSeverity >= 95.0 ? 2 : 1, true, false, true));
        }
    }

    private static boolean eligible(LivingEntity entity) {
        return BodyEligibility.eligible(entity);
    }

    /**
     * livingDamage calls this only when vital destruction is configured fatal. A player with a
     * destroyed torso is instead held at 0.5 health there.
     */
    public static boolean fatalVitalDestroyed(LivingEntity entity, IBodyData data) {
        // 头部被毁总是致命；躯干被毁只对非玩家致命。
        return data.part(BodyPart.HEAD).destroyed()
                || !(entity instanceof Player) && data.part(BodyPart.TORSO).destroyed();
    }

    public static void applyHeadThresholdEffects(LivingEntity target, double previousInjury, double currentInjury) {
        // Effects fire only on the hit that crosses a threshold. Crossing 80, even straight from
        // below 55, gives the stronger pair and skips the 55 branch.
        if (previousInjury < 80.0 && currentInjury >= 80.0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 60, 0, false, false, true));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 160, 1, false, false, true));
        } else if (previousInjury < 55.0 && currentInjury >= 55.0) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 100, 0, false, false, true));
        }
    }

    /** 记录首次击穿头部的攻击，供死亡时判断是否播放斩首音效。 */
    public static void recordLethalHeadAttack(
            LivingEntity target, DamageSource source, WeaponCategory category,
            double previousInjury, double currentInjury) {
        // Skips the client side, targets without headshot audio, heads already destroyed before
        // this hit, and hits that leave the head below destroyed.
        if (target.m_9236_().f_46443_
                || !BodyEligibility.supportsHeadshotAudio(target)
                || previousInjury >= 99.999999 || currentInjury < 99.999999 || source == null) {
            return;
        }
        Entity attacker = source.m_7639_();
        Entity direct = source.m_7640_();
        // A source with neither an attacker nor a direct entity could never match at death, so it
        // is not recorded.
        if (attacker == null && direct == null) return;
        // A missing id is stored as -1. Classification receives the weapon category, whether the
        // direct entity is a projectile, and whether a player struck directly with an empty hand.
        PENDING_LETHAL_HEAD_ATTACKS.put(target.m_20148_(), new PendingHeadAttack(
                target.m_9236_().m_46467_(), attacker == null ? -1 : attacker.m_19879_(),
                direct == null ? -1 : direct.m_19879_(), HeadImpactType.classify(category,
                direct instanceof Projectile,
                attacker instanceof Player player && direct == player && player.m_21205_().m_41619_())));
    }

    private static HeadImpactType consumeLethalHeadAttack(LivingEntity target, DamageSource deathSource) {
        // The record is removed before any check, so it is used at most once. It matches when the
        // death comes in the same or the next game tick; for example, a record made at 500 returns
        // null for a death at 502.
        PendingHeadAttack pending = PENDING_LETHAL_HEAD_ATTACKS.remove(target.m_20148_());
        if (!BodyEligibility.supportsHeadshotAudio(target) || pending == null || !pending.matches(deathSource)) return null;
        long age = target.m_9236_().m_46467_() - pending.gameTime();
        return age >= 0 && age <= 1 ? pending.impactType() : null;
    }

    private static SoundEvent beheadingSoundFor(LivingEntity target) {
        // Skeletons are recognized by class, by an entity type tag, or by a class simple name
        // containing "skeleton" in any case. Types that pass none of these get the general
        // beheading sound.
        return target instanceof AbstractSkeleton || target.m_6095_().m_204039_(EntityTypeTags.f_13120_)
                || target.getClass().getSimpleName().toLowerCase(Locale.ROOT).contains("skeleton")
                ? FleshBoneSounds.SKELETON_BEHEADING.get() : FleshBoneSounds.BEHEADING.get();
    }

    public static double totalLocalizedDamage(IBodyData data) {
        // Sums the raw damage of all parts, with no weighting by health ratio.
        return data.parts().values().stream().mapToDouble(BodyPartState::damage).sum();
    }

    /** 将身体部位的恢复量同步到实体的原版生命值。 */
    public static void syncDirectBodyHealing(LivingEntity entity, double restored) {
        // Does nothing for a null or dead entity, or for amounts at or below 1.0e-6. Health is
        // clamped to max; for example, 18.5 of 20 plus 3.0 gives 20.
        if (entity == null || restored <= 1.0e-6 || !entity.m_6084_()) return;
        entity.m_21153_((float) Math.min(entity.m_21233_(), entity.m_21223_() + restored));
    }

    /**
     * Entity ids are stored instead of references, so a record keeps no entity object alive; -1
     * marks a missing attacker or direct entity.
     */
    private record PendingHeadAttack(long gameTime, int attackerId, int directEntityId,
                                     HeadImpactType impactType) {
        /**
         * A match on either id is enough. A stored -1 never matches, because both comparisons
         * require a non-negative stored id.
         */
        private boolean matches(DamageSource source) {
            if (source == null) return false;
            int sourceAttackerId = source.m_7639_() == null ? -1 : source.m_7639_().m_19879_();
            int sourceDirectId = source.m_7640_() == null ? -1 : source.m_7640_().m_19879_();
            return attackerId >= 0 && attackerId == sourceAttackerId
                    || directEntityId >= 0 && directEntityId == sourceDirectId;
        }
    }
}
