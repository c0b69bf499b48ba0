/*
 * Turns Irons Artifice bullet hits into armor and wound inputs by storing each bullet's gun,
 * damage, pellet count, launch speed and spawn point in its persistent data, then reading that
 * record back when damage arrives. capture writes the record, and recordImpact and handles (with
 * resolve through it) call capture first so a record exists. The mod's classes are reached only by
 * reflection, with the lookups cached per class. Blunderbuss pellets whose shot record gives the
 * same fire id share one StoppedShotBudget, found through a per-level table, so armor-stopped
 * trauma comes from one pool per shot.
 */
package com.obvilin.compat;

import com.obvilin.ObviLinMod;
import com.obvilin.api.BlockType;
import com.obvilin.api.EffectiveHitType;
import com.obvilin.combat.ArmorRegion;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.ArtificeBallisticsPolicy;
import com.obvilin.combat.CombatCalculator;
import com.obvilin.combat.CombatContext;
import com.obvilin.combat.CombatResult;
import com.obvilin.combat.StoppedShotBudget;
import com.obvilin.combat.WeaponStats;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.damage.ExactHitLocation;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Maps Irons Artifice bullet hits onto the armor and wound model.
 */
public final class IronsArtificeBallistics {
	/**
	 * Matched by exact runtime class name, so subclasses of the bullet are never handled.
	 */
	private static final String BULLET = "io.redspace.irons_artifice.entity.Bullet";
	/**
	 * Key of the record compound in the bullet's persistent data; its presence marks a bullet as
	 * already captured.
	 */
	private static final String SHOT = "IronBloodArtificeShotV1";
	private static final AtomicBoolean WARNED = new AtomicBoolean();
	/**
	 * Bullet to shared budget; the weak keys drop entries once a pellet entity is collected, and
	 * these strong values are what keep a budget reachable.
	 */
	private static final Map<Entity, StoppedShotBudget> PELLET_BUDGETS = new WeakHashMap<>();
	/**
	 * Per level, fire id to budget; a reference clears once no pellet in PELLET_BUDGETS holds that
	 * budget, and cleared entries are purged only when a new budget is created.
	 */
	private static final Map<Level, Map<UUID, WeakReference<StoppedShotBudget>>> SHOTS = new WeakHashMap<>();
	/**
	 * If getShotRecord or fireId is missing, the cached access holds nulls, which turns budgets
	 * off rather than failing capture.
	 */
	private static final ClassValue<ShotAccess> SHOT_ACCESS = new ClassValue<>() {
		@Override
		protected ShotAccess computeValue(Class<?> type) {
			try {
				Method record = type.getMethod("getShotRecord");
				return new ShotAccess(record, record.getReturnType().getMethod("fireId"));
			} catch (ReflectiveOperationException e) {
				return new ShotAccess(null, null);
			}
		}
	};

	private IronsArtificeBallistics() {}

	/**
	 * Runs on the server side only and writes the record once per bullet; it returns quietly for
	 * other classes, non-Artifice items, guns the policy does not know, negative or non-finite
	 * damage, a non-finite count, or a speed that is not positive.
	 */
	public static void capture(Entity bullet) {
		// 10 is the compound tag type
		if (bullet == null || bullet.m_9236_().f_46443_ || !BULLET.equals(bullet.getClass().getName()) ||
				bullet.getPersistentData().m_128425_(SHOT, 10)) return;
		try {
			// Throws IllegalStateException when the Artifice data classes cannot be reached, which
			// lands in the catch below.
			Access api = ACCESS.get(bullet.getClass());
			Object profile = api.profile.invoke(bullet);
			ItemStack item = (ItemStack) api.item.invoke(profile);
			ResourceLocation id = ForgeRegistries.ITEMS.getKey(item.m_41720_());
			if (id == null || !"irons_artifice".equals(id.m_135827_()) ||
					ArtificeBallisticsPolicy.gun(id.m_135815_()) == null) return;
			double damage = ((Number) api.value.invoke(profile, api.damage)).doubleValue();
			double count = ((Number) api.value.invoke(profile, api.count)).doubleValue();
			// Uses the bullet's current motion length as launch speed, falling back to the profile
			// speed when the bullet is not yet moving.
			double speed = bullet.m_20184_().m_82553_();
			if (speed <= 0.0) speed = ((Number) api.value.invoke(profile, api.speed)).doubleValue();
			if (!Double.isFinite(damage) || damage < 0.0 || !Double.isFinite(count) ||
					!Double.isFinite(speed) || speed <= 0.0) return;
			CompoundTag shot = new CompoundTag();
			shot.m_128359_("gun", id.m_135815_());
			shot.m_128347_("damage", damage);
			// Floored at 1 so later per-pellet divisions never divide by zero or a fraction; a
			// profile count of 0 or 0.5 is stored as 1.
			shot.m_128347_("count", Math.max(1.0, count));
			shot.m_128347_("speed", speed);
			// The spawn position is the origin used later to measure travel distance for the speed
			// envelope.
			shot.m_128347_("x", bullet.m_20185_());
			shot.m_128347_("y", bullet.m_20186_());
			shot.m_128347_("z", bullet.m_20189_());
			bullet.getPersistentData().m_128365_(SHOT, shot);
			captureStoppedShotBudget(bullet, id.m_135815_());
		} catch (ReflectiveOperationException | RuntimeException e) {
			// A failure leaves this bullet without a record, and only the first failure is logged.
			if (WARNED.compareAndSet(false, true))
				ObviLinMod.LOGGER.warn("Artifice ballistics API unavailable; retaining ordinary damage handling", e);
		}
	}

	/**
	 * Only blunderbuss pellets get a budget, at most once per pellet.
	 */
	private static void captureStoppedShotBudget(Entity bullet, String gun) {
		if (!"blunderbuss".equals(gun) || PELLET_BUDGETS.containsKey(bullet)) return;
		try {
			ShotAccess api = SHOT_ACCESS.get(bullet.getClass());
			if (api.record == null) return;
			Object record = api.record.invoke(bullet);
			if (record == null || !(api.id.invoke(record) instanceof UUID fireId)) return;
			Map<UUID, WeakReference<StoppedShotBudget>> shots = SHOTS.computeIfAbsent(
					bullet.m_9236_(), ignored -> new HashMap<>());
			WeakReference<StoppedShotBudget> reference = shots.get(fireId);
			StoppedShotBudget budget = reference == null ? null : reference.get();
			if (budget == null) {
				shots.entrySet().removeIf(entry -> entry.getValue().get() == null);
				// Caps each level's table at 4096 live shots; beyond that a pellet gets no budget
				// and so no stopped-shot trauma.
				if (shots.size() >= 4096) return;
				budget = new StoppedShotBudget();
				shots.put(fireId, new WeakReference<>(budget));
			}
			PELLET_BUDGETS.put(bullet, budget);
		} catch (ReflectiveOperationException | RuntimeException ignored) {
		}
	}

	/**
	 * Adds the contact point to an existing record; without a gun entry there is no record to
	 * extend and nothing is written.
	 */
	public static void recordImpact(Entity bullet, Vec3 point) {
		if (bullet == null || bullet.m_9236_().f_46443_ ||
				!BULLET.equals(bullet.getClass().getName())) return;
		capture(bullet);
		CompoundTag shot = bullet.getPersistentData().m_128469_(SHOT);
		if (!shot.m_128441_("gun")) return;
		shot.m_128347_("impactX", point.f_82479_);
		shot.m_128347_("impactY", point.f_82480_);
		shot.m_128347_("impactZ", point.f_82481_);
	}

	/**
	 * True only for the irons_artifice:bullet damage type whose direct entity is the exact bullet
	 * class and whose record names a gun the policy knows.
	 */
	public static boolean handles(DamageSource source) {
		if (source == null || source.m_7640_() == null) return false;
		ResourceLocation id = source.m_269150_().m_203543_()
				.map(key -> key.m_135782_()).orElse(null);
		if (id == null || !id.m_135827_().equals("irons_artifice") ||
				!id.m_135815_().equals("bullet")) return false;
		Entity bullet = source.m_7640_();
		if (!BULLET.equals(bullet.getClass().getName())) return false;
		capture(bullet);
		return ArtificeBallisticsPolicy.gun(bullet.getPersistentData().m_128469_(SHOT)
				.m_128461_("gun")) != null;
	}

	/* Resolves the armor region from the recorded impact point, falling back
	 * to the torso when no impact was recorded. */
	public static ArmorRegion hitRegion(DamageSource source, LivingEntity target) {
		// The direct entity is used without a null check, so the source must already have passed
		// handles.
		CompoundTag shot = source.m_7640_().getPersistentData().m_128469_(SHOT);
		if (!shot.m_128441_("impactX")) return ArmorRegion.TORSO;
		Vec3 contact = new Vec3(shot.m_128459_("impactX"), shot.m_128459_("impactY"), shot.m_128459_("impactZ"));
		// Relies on ExactHitLocation constant names matching ArmorRegion names; valueOf throws
		// IllegalArgumentException otherwise.
		return ArmorRegion.valueOf(ExactHitLocation.resolveImpactPoint(target, contact).name());
	}

	/**
	 * Returns null when handles rejects the source or when any derived stat is not finite.
	 */
	public static Impact resolve(DamageSource source, float originalDamage) {
		if (!handles(source)) return null;
		Entity bullet = source.m_7640_();
		CompoundTag shot = bullet.getPersistentData().m_128469_(SHOT);
		ArtificeBallisticsPolicy.Gun gun = ArtificeBallisticsPolicy.gun(shot.m_128461_("gun"));
		double count = shot.m_128459_("count");
		double speed = bullet.m_20184_().m_82553_();
		/* Per-pellet damage at the current speed; the event damage is scaled
		 * against it to carry other modifiers into the wound terms. */
		double nativeDamage = shot.m_128459_("damage") / count * Math.min(2.0, speed) / 2.0;
		// E.g. damage 12, count 6 and speed 3 give a native 12 / 6 * 2 / 2 = 2, so an event damage
		// of 3 gives scale 1.5; a near-zero native damage gives scale 0 and so zero body damage.
		double eventScale = nativeDamage > 1.0E-9 ? Math.max(0.0F, originalDamage) / nativeDamage : 0.0;
		Vec3 origin = new Vec3(shot.m_128459_("x"), shot.m_128459_("y"), shot.m_128459_("z"));
		Vec3 contact = shot.m_128441_("impactX") ? new Vec3(shot.m_128459_("impactX"),
				shot.m_128459_("impactY"), shot.m_128459_("impactZ")) : bullet.m_20182_();
		// The smaller of current over launch speed and the policy envelope for the
		// origin-to-contact distance, capped at 1; contact is the bullet's current position when
		// no impact was recorded.
		double velocity = Math.min(1.0, Math.min(speed / shot.m_128459_("speed"),
				ArtificeBallisticsPolicy.speedEnvelope(gun, origin.m_82554_(contact))));
		// Splits the gun's wound value across pellets, then scales it by this profile's damage
		// relative to the gun's native damage and by the event scale.
		double body = gun.wound() / count * (shot.m_128459_("damage") / gun.nativeDamage()) * eventScale;
		// Penetration rises as pellets drop: a gun natively firing 8 pellets that now fires 2 gets
		// sqrt(8 / 2) = 2 times its base penetration.
		double penetration = gun.penetration() * Math.sqrt(gun.nativePellets() / count);
		if (!Double.isFinite(body) || !Double.isFinite(velocity) || !Double.isFinite(penetration)) return null;
		// The budget is null for non-blunderbuss pellets, when no fire id was found, or when the
		// table was full.
		return new Impact(new WeaponStats(body, penetration, true, gun.category()), velocity, count,
				shot.m_128461_("gun"), bullet, PELLET_BUDGETS.get(bullet));
	}

	/**
	 * Unlike SHOT_ACCESS, a failed lookup here throws, and because ClassValue records nothing for
	 * a throwing computeValue, every capture repeats the lookup.
	 */
	private static final ClassValue<Access> ACCESS = new ClassValue<>() {
		@Override
		protected Access computeValue(Class<?> type) {
			try {
				Method profile = type.getMethod("getProfile");
				Class<?> shot = profile.getReturnType();
				ClassLoader loader = type.getClassLoader();
				Class<?> components = Class.forName("io.redspace.irons_artifice.data.ShotComponents", true, loader);
				Class<?> component = Class.forName("io.redspace.irons_artifice.data.ComponentType", false, loader);
				return new Access(profile, shot.getMethod("itemStack"), shot.getMethod("value", component),
						components.getField("DAMAGE").get(null), components.getField("PROJECTILE_COUNT").get(null),
						components.getField("BULLET_SPEED").get(null));
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
	};
	private record Access(Method profile, Method item, Method value, Object damage, Object count, Object speed) {}

	private record ShotAccess(Method record, Method id) {}

	/**
	 * One pellet's result from resolve; speed holds the velocity fraction capped at 1, not the
	 * bullet's raw speed.
	 */
	public record Impact(WeaponStats stats, double speed, double pelletCount, String gun,
			Entity bullet, StoppedShotBudget budget) {
		/**
		 * Stopped means an unblocked hit with positive trauma, which needs a budget.
		 */
		public boolean stoppedImpact(CombatContext context) {
			return context.blockType() == BlockType.NONE && trauma(context, resistance(context)) > 0.0;
		}

		/**
		 * Defense is clamped at zero, scaled by the policy's material factor and, for hard armor,
		 * by the configured multiplier.
		 */
		private double resistance(CombatContext context) {
			double value = Math.max(0.0, context.defense()) *
					ArtificeBallisticsPolicy.materialFactor(context.armorResponse());
			return context.armorResponse() == ArmorResponse.HARD
					? value * ObviLinConfig.HARD_ARMOR_DEFENSE_MULTIPLIER.get() : value;
		}

		private double trauma(CombatContext context, double resistance) {
			return budget == null ? 0.0 : ArtificeBallisticsPolicy.stoppedPelletTrauma(
					gun, context.armorResponse(), stats.bodyDamage(), stats.defenseDamage(),
					speed, resistance, pelletCount);
		}

		/** Takes this pellet's stopped-shot trauma, capped at scaledHp, from
		 * the budget shared by the pellets of one shot. */
		public double consumeTrauma(CombatContext context, double scaledHp) {
			return budget == null ? 0.0 : budget.consume(context.target().m_20148_(),
					bullet.m_20148_(), Math.min(scaledHp, trauma(context, resistance(context))));
		}

		public CombatResult calculate(CombatContext context) {
			double resistance = resistance(context);
			// The generic calculation supplies the stamina damage here, plus the hit type for
			// blocked hits.
			CombatResult pressure = CombatCalculator.calculate(context);
			/* Unblocked hits wound through the armor resistance; a pellet
			 * stopped by armor deals its budgeted trauma instead. */
			double hp = context.blockType() == BlockType.NONE ? ArtificeBallisticsPolicy.wound(
					stats.bodyDamage(), stats.defenseDamage(), speed, resistance) : 0.0;
			// For a stopped pellet the budget preview replaces the wound value; this method calls
			// preview only, never consume.
			boolean stopped = stoppedImpact(context);
			if (stopped) hp = budget.preview(context.target().m_20148_(), bullet.m_20148_(),
					trauma(context, resistance));
			// Zero resistance gives an infinite ratio; hit type is NORMAL for a wounding unstopped
			// hit, DEFLECTED for an unblocked hit that was stopped or did no harm, and the generic
			// type for blocked hits.
			return new CombatResult(hp, pressure.staminaDamage(), resistance,
					stats.defenseDamageBias(), resistance > 0.0
							? stats.defenseDamage() * speed / resistance : Double.POSITIVE_INFINITY,
					1.0, 0.0, hp > 0.0 && !stopped ? EffectiveHitType.NORMAL
							: context.blockType() == BlockType.NONE ? EffectiveHitType.DEFLECTED
							: pressure.effectiveHitType());
		}

		/**
		 * No condition loss when the pellet carries no body damage, as when the event scale was
		 * zero.
		 */
		public double armorConditionLoss(double resistance) {
			return stats.bodyDamage() > 0.0 ? ArtificeBallisticsPolicy.conditionLoss(
					stats.defenseDamage(), speed, resistance, pelletCount) : 0.0;
		}
	}
}
