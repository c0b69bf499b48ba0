/*
 * Three Forge handlers route ObviLin combat into per-part body data. At HIGHEST priority, the
 * hit-location query stores an exact BodyPart name on the event. At LOWEST priority, the damage
 * handler first records the hit's DamageSource and tick in a shared weak map. It then spreads the
 * HP damage over body parts, adds wound bleeding, and rewrites the event's HP damage and its
 * wounded and bleeding levels from the resulting body state. The bleeding pulse adds to systemic
 * blood loss, and consumeResolved lets other code check a recorded source and clear it.
 */
package com.obvilin.fleshbone.integration.iab;

import com.obvilin.api.BlockType;
import com.obvilin.api.ObviLinBleedingPulseEvent;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.api.ObviLinHitLocationQueryEvent;
import com.obvilin.combat.ArmorRegion;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.CombatCalculator;
import com.obvilin.combat.CombatContext;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.StatusCombatImpairment;
import com.obvilin.combat.UnarmedAttackPolicy;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.anatomy.BodyEligibility;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.anatomy.HorseInjuryEffects;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.damage.BodyDamageDistribution;
import com.obvilin.fleshbone.damage.ExactHitLocation;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.event.FleshBoneEvents;
import com.obvilin.fleshbone.integration.CoreStatusBridge;
import com.obvilin.status.ObviLinStatusManager;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/**
 * Forge listener that moves ObviLin damage and bleeding into per-part body data. Every handler
 * exits early when f_46443_ is set on the target's m_9236_().
 */
public final class ObviLinBodyDamageBridge {
    /**
     * Holds at most one entry per target, so a later hit overwrites an earlier one; weak keys let
     * entries go once the entity is otherwise unreferenced.
     */
    private static final Map<LivingEntity, ResolvedSource> RESOLVED = new WeakHashMap<>();

    /**
     * HIGHEST priority means the part is set before lower-priority listeners on the same event
     * run.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public void resolveHitLocation(ObviLinHitLocationQueryEvent event) {
        LivingEntity target = event.getTarget();
        if (target.m_9236_().f_46443_ || !FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()
                || !eligible(target)) return;
        BodyPart part = ExactHitLocation.resolve(target, event.getAttacker(), event.getDirectEntity(),
                event.getDirection().name(), event.getWeaponCategory().name());
        event.setHitBodyPart(part.name());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void resolvedHit(ObviLinDamageEvent event) {
        LivingEntity target = event.getTarget();
        // The source is recorded before the config, damage and eligibility checks, so
        // consumeResolved can match it even when body damage is disabled or the hit deals no HP.
        if (!target.m_9236_().f_46443_ && event.getDamageSource() != null)
            RESOLVED.put(target, new ResolvedSource(event.getDamageSource(), target.m_9236_().m_46467_()));
        if (target.m_9236_().f_46443_ || !FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()
                || event.getHpDamage() <= 0 || !eligible(target)) return;
        // A missing or unknown part name yields null, and the event is then left unchanged.
        BodyPart part = BodyPart.fromName(event.getHitBodyPart(), null);
        if (part == null) return;
        // Single-element arrays let the lambda pass results out; if no capability is present they
        // stay 0, and the max calls at the end leave the event's levels as they were.
        int[] localizedWounded = {0};
        int[] localizedBleeding = {0};
        BodyCapabilities.get(target).ifPresent(data -> {
            data.refresh(target.m_21233_());
            // Head and hit-part percentages are captured before allocation so the horse and
            // head-threshold effects can compare before and after.
            double previousHead = data.part(BodyPart.HEAD).injuryPercent();
            double previousHitPart = data.part(part).injuryPercent();
            double requestedHpDamage = isDirectPlayerFist(event.getDamageSource(), part)
                    ? UnarmedAttackPolicy.capDirectHeadDamage(event.getHpDamage()) : event.getHpDamage();
            // localizedFullHitDamage is passed as a per-part callback that recomputes the whole
            // hit against that part's own armor and defense.
            BodyDamageDistribution.Allocation allocation = BodyDamageDistribution.allocate(target, data, part,
                    requestedHpDamage, event.getDamageSource(), event.getVulnerabilityFloorHp(),
                    hitPart -> localizedFullHitDamage(event, hitPart));
            HorseInjuryEffects.onLocalizedHit(target, part, previousHitPart, data.part(part).injuryPercent(),
                    allocation.appliedHp(part), event.getDamageSource());
            // Only parts that actually received HP get a wound; the hit part also gains 0.75 per
            // triggered bleeding level, with negative levels counted as 0, so level 2 adds 1.5.
            // data.injure is called with 0.0 damage, so this step adds bleeding only.
            if (CoreStatusBridge.available() && ObviLinStatusManager.hitCanOpenWound(event)) {
                for (BodyPart woundedPart : BodyPart.values()) {
                    double applied = allocation.appliedHp(woundedPart);
                    if (applied <= 0.0) continue;
                    double wound = resolvedBleeding(event, woundedPart, applied);
                    if (woundedPart == part)
                        wound += Math.max(0, event.getTriggeredBleedingLevel()) * 0.75;
                    data.injure(woundedPart, 0.0, wound);
                }
            }
            localizedWounded[0] = woundedLevel(data);
            localizedBleeding[0] = BodyEligibility.humanoid(target) ? bleedingLevel(data) : 0;
            // The event's HP damage is replaced by the total actually applied across all parts.
            event.setHpDamage(allocation.totalAppliedHp());
            data.markCombat(target.m_9236_().m_46467_());
            FleshBoneEvents.applyHeadThresholdEffects(target, previousHead, data.part(BodyPart.HEAD).injuryPercent());
            FleshBoneEvents.recordLethalHeadAttack(target, event.getDamageSource(), event.getWeaponCategory(),
                    previousHead, data.part(BodyPart.HEAD).injuryPercent());
            // A fatal vital destruction raises the damage to at least m_21223_() plus 1.
            // Otherwise, a player whose torso is destroyed but whose head is not is capped to
            // leave 0.5: with m_21223_() at 6, a damage of 9 becomes 5.5, and the cap never goes
            // below 0.
            if (FleshBoneServerConfig.VITAL_DESTRUCTION_FATAL.get() && FleshBoneEvents.fatalVitalDestroyed(target, data))
                event.setHpDamage(Math.max(event.getHpDamage(), target.m_21223_() + 1.0F));
            else if (target instanceof Player && data.part(BodyPart.TORSO).destroyed()
                    && !data.part(BodyPart.HEAD).destroyed())
                event.setHpDamage(Math.min(event.getHpDamage(), Math.max(0.0F, target.m_21223_() - 0.5F)));
        });
        // The localized level can only raise the event's wounded level, never lower it.
        event.setTriggeredWoundedLevel(Math.max(event.getTriggeredWoundedLevel(), localizedWounded[0]));
        if (BodyEligibility.humanoid(target))
            event.setTriggeredBleedingLevel(Math.max(event.getTriggeredBleedingLevel(), localizedBleeding[0]));
    }

    /**
     * True only when the hit part is HEAD, the source's m_7639_() is a Player that is also its
     * m_7640_(), and that player's m_21205_() reports m_41619_().
     */
    private static boolean isDirectPlayerFist(DamageSource source, BodyPart part) {
        return part == BodyPart.HEAD && source != null && source.m_7639_() instanceof Player player
                && source.m_7640_() == player
                && player.m_21205_().m_41619_();
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public void bleedingPulse(ObviLinBleedingPulseEvent event) {
        LivingEntity target = event.getTarget();
        // Unlike the damage handlers, this one does not check USE_IRON_BLOOD_DAMAGE, and every
        // pulse amount is added as systemic blood loss.
        if (target.m_9236_().f_46443_ || !eligible(target)) return;
        BodyCapabilities.get(target).ifPresent(data -> {
            data.refresh(target.m_21233_());
            data.addSystemicBloodLossHp(event.getAmount(), target.m_21233_());
            data.markCombat(target.m_9236_().m_46467_());
        });
    }

    /**
     * The entry is removed whether or not it matches, so a second call for the same hit returns
     * false. A match needs the same DamageSource instance and the current m_46467_() tick.
     */
    public static boolean consumeResolved(LivingEntity target, DamageSource source) {
        ResolvedSource resolved = RESOLVED.remove(target);
        return resolved != null && resolved.source == source
                && resolved.gameTick == target.m_9236_().m_46467_();
    }

    private record ResolvedSource(DamageSource source, long gameTick) {}

    /**
     * Example: partDamage 4 against m_21233_() 20 gives a health ratio of 0.2. An AXE (1.25) with
     * no armor (1.0) on LEFT_ARM (1.08), with defense damage equal to local defense, gives quality
     * 0.5 and a factor of 0.925, for about 21.98. ArmorRegion must have a constant with each
     * BodyPart's name.
     */
    private static double resolvedBleeding(ObviLinDamageEvent event, BodyPart part, double partDamage) {
        ArmorRegion region = ArmorRegion.valueOf(part.name());
        ArmorResponse localArmor = DefenseResolver.resolveBodyPartArmorResponse(event.getTarget(), region);
        double localDefense = effectiveDefenseForPart(event, part, localArmor);
        // Zero local defense makes the ratio infinite and the quality 1, and negative defense
        // damage gives quality 0. Otherwise the quality ratio/(1+ratio) always stays below 1.
        double ratio = localDefense <= 0 ? Double.POSITIVE_INFINITY : Math.max(0, event.getDefenseDamage()) / localDefense;
        double defenseDamageQuality = Double.isInfinite(ratio) ? 1.0 : Math.max(0, Math.min(1, ratio / (1 + ratio)));
        WeaponCategory category = event.getWeaponCategory() == null ? WeaponCategory.FALLBACK : event.getWeaponCategory();
        double healthRatio = partDamage / Math.max(1.0, event.getTarget().m_21233_());
        return Math.max(0, healthRatio * 88.0 * categoryBleedingMultiplier(category)
                * armorBleedingMultiplier(localArmor, defenseDamageQuality)
                * partBleedingMultiplier(part) * (0.70 + defenseDamageQuality * 0.45));
    }

    /**
     * Rebuilds the hit as a fresh CombatContext with no block, using the event's broken, exposed
     * and shaken state. Region defense and floor base are both scaled by the status defense
     * multiplier, and the result is clamped at 0.
     */
    private static double localizedFullHitDamage(ObviLinDamageEvent event, BodyPart part) {
        ArmorRegion region = ArmorRegion.valueOf(part.name());
        WeaponCategory category = event.getWeaponCategory() == null ? WeaponCategory.FALLBACK : event.getWeaponCategory();
        WeaponStats stats = new WeaponStats(event.getBodyDamage(), event.getDefenseDamage(), event.isBleedingCapable(), category);
        ArmorResponse response = DefenseResolver.resolveBodyPartArmorResponse(event.getTarget(), region);
        double defenseControl = StatusCombatImpairment.effectiveDefenseMultiplier(event.getTarget(), category, response);
        double defense = DefenseResolver.resolveBodyPartDefense(event.getTarget(), region) * defenseControl;
        double floorBase = DefenseResolver.resolveBodyPartDefenseFloorBase(event.getTarget(), region) * defenseControl;
        CombatContext context = new CombatContext(event.getAttacker(), event.getTarget(), event.getOriginalDamage(),
                stats, defense, floorBase, response, event.getDirection(), BlockType.NONE,
                event.isBroken(), event.isExposed(), 0.0, 0.0, event.getTriggeredShakenLevel(), 1.0, 1.0);
        return Math.max(0.0, CombatCalculator.calculate(context).hpDamage());
    }

    /**
     * Directional scaling applies only when ENABLE_DIRECTIONAL_DEFENSE is on, and the floor base
     * is never below base. For example, base 10, directional 0.5, floor base 12 and
     * DEFENSE_FLOOR_DEFAULT 0.6 give max(5, 7.2) = 7.2.
     */
    private static double effectiveDefenseForPart(ObviLinDamageEvent event, BodyPart part, ArmorResponse response) {
        ArmorRegion region = ArmorRegion.valueOf(part.name());
        WeaponCategory category = event.getWeaponCategory() == null ? WeaponCategory.FALLBACK : event.getWeaponCategory();
        double control = StatusCombatImpairment.effectiveDefenseMultiplier(event.getTarget(), category, response);
        double armorMultiplier = category.armorDefenseMultiplier(response);
        double base = Math.max(0.0, DefenseResolver.resolveBodyPartDefense(event.getTarget(), region) * control * armorMultiplier);
        if (base <= 0.0) return 0.0;
        double directional = ObviLinConfig.ENABLE_DIRECTIONAL_DEFENSE.get() ? event.getDirection().defenseMultiplier() : 1.0;
        double floorBase = Math.max(base, DefenseResolver.resolveBodyPartDefenseFloorBase(event.getTarget(), region)
                * control * armorMultiplier);
        return Math.max(base * directional, floorBase * ObviLinConfig.DEFENSE_FLOOR_DEFAULT.get());
    }

    /**
     * Categories not listed, including FALLBACK, use 1.0. HAMMER and STAFF cut bleeding the most.
     */
    private static double categoryBleedingMultiplier(WeaponCategory category) {
        return switch (category) {
            case SCYTHE -> 1.32;
            case HEAVY_AXE -> 1.40;
            case AXE -> 1.25;
            case RAPIER, DAGGER -> 1.12;
            case THRUSTING_SWORD, PIERCING_DAGGER, ARMOR_PIERCING_POLEARM -> 1.20;
            case PISTOL -> 1.12;
            case BOW -> 0.82;
            case CROSSBOW -> 1.05;
            case RIFLE -> 1.25;
            case HAMMER, STAFF -> 0.15;
            default -> 1.0;
        };
    }

    /**
     * SHIELD removes bleeding entirely. MAIL scales from 0.45 at quality 0 to 0.87 at quality 1,
     * and HARD from 0.16 to 0.82.
     */
    private static double armorBleedingMultiplier(ArmorResponse armor, double defenseDamageQuality) {
        return switch (armor) {
            case NONE -> 1.0;
            case SOFT -> 0.88;
            case MAIL -> 0.45 + defenseDamageQuality * 0.42;
            case HARD -> 0.16 + defenseDamageQuality * 0.66;
            case SHIELD -> 0.0;
        };
    }

    /**
     * The switch has no default, so each new BodyPart constant needs a case here to compile.
     */
    private static double partBleedingMultiplier(BodyPart part) {
        return switch (part) {
            case HEAD -> 0.92;
            case TORSO -> 1.0;
            case LEFT_ARM, RIGHT_ARM -> 1.08;
            case LEFT_LEG, RIGHT_LEG -> 1.10;
        };
    }

    private static boolean eligible(LivingEntity entity) {
        return BodyEligibility.eligible(entity);
    }

    /**
     * Totals up to about 3 give 0. Above that, ceil(total/10) is clamped to 0..10 and mapped to
     * levels: a total of 3.5 gives 1, 45 gives 5 and so level 2, and 95 or more gives 3.
     */
    private static int bleedingLevel(IBodyData data) {
        double effective = data == null ? 0.0 : data.totalBleeding();
        if (effective <= 3.000001) return 0;
        int pressure = Math.max(0, Math.min(10,
                (int) Math.ceil(effective / 10.0)));
        return pressure >= 10 ? 3 : pressure >= 5 ? 2 : 1;
    }

    /**
     * The total weights each part's injury percentage by its healthRatio(). The worst of head and
     * torso counts as vital, so a head at 30 alone gives at least 1, and a torso at 60 gives 2.
     */
    private static int woundedLevel(IBodyData data) {
        double head = data.part(BodyPart.HEAD).injuryPercent();
        double torso = data.part(BodyPart.TORSO).injuryPercent();
        double other = data.parts().entrySet().stream()
                .filter(entry -> entry.getKey() != BodyPart.HEAD && entry.getKey() != BodyPart.TORSO)
                .mapToDouble(entry -> entry.getValue().injuryPercent()).max().orElse(0.0);
        double total = data.parts().entrySet().stream()
                .mapToDouble(entry -> entry.getValue().injuryPercent() * entry.getKey().healthRatio()).sum();
        double vital = Math.max(head, torso);
        if (vital >= 80.0 || total >= 85.0) return 3;
        if (vital >= 55.0 || other >= 80.0 || total >= 60.0) return 2;
        return vital >= 28.0 || other >= 55.0 || total >= 35.0 ? 1 : 0;
    }
}
