/*
 * Works out which body part a hit on a living entity landed on, and keeps short-lived records of
 * contacts so the later damage step can find them. Record methods are called when a projectile or
 * melee collider touches an entity; they classify the point at once and store a ContactSnapshot
 * under the source entity and the target's id. resolve is called at damage time and tries three
 * things in order: stored snapshots, a live projectile trajectory, then a player's look ray. When
 * none of these gives a point, it picks a part by a weighted roll seeded from the hit's inputs.
 * The two static stores are shared by every caller, and each entry expires a few ticks after the
 * time it was recorded.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.fleshbone.anatomy.BodyPart;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.monster.Guardian;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Resolves the body part a hit landed on from contact geometry whenever it is
 * available: recorded projectile impacts, recorded Epic Fight collider contacts,
 * and player look rays.  Direction and weapon category are only used as
 * weighted fallback priors when no geometry is known.
 */
public final class ExactHitLocation {
    /**
     * Largest allowed difference between the current time and a snapshot's gameTime;
     * recordedSnapshot and the pruning in recordContact treat older snapshots as gone.
     */
    private static final long CONTACT_LIFETIME_TICKS = 5L;
    /**
     * Projectile contacts, keyed by projectile and then by target entity id. WeakHashMap keys let
     * an entry go once its projectile is no longer referenced elsewhere.
     */
    private static final Map<Entity, Map<Integer, ContactSnapshot>> PROJECTILE_IMPACTS = new WeakHashMap<>();
    /**
     * Melee collider contacts, keyed by attacker and then by target id. Same-tick hits on one
     * target are merged into counts rather than replaced.
     */
    private static final Map<LivingEntity, Map<Integer, ContactSnapshot>> EPIC_FIGHT_IMPACTS = new WeakHashMap<>();
    /**
     * Reflection lookups are cached per runtime class, so each class is searched at most once. An
     * empty Optional records that nothing was found, so a failed search is not repeated.
     */
    private static final Map<Class<?>, Optional<Method>> PARENT_METHODS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> PARENT_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> PART_NAME_FIELDS = new ConcurrentHashMap<>();
    private static final Map<Class<?>, Optional<Field>> HEAD_FIELDS = new ConcurrentHashMap<>();

    private ExactHitLocation() {}

    /**
     * Geometry always wins. The weighted roll runs only when locateGeometric finds no stored, live
     * or aimed contact point.
     */
    public static BodyPart resolve(LivingEntity target, LivingEntity attacker, Entity directEntity, String direction, String weaponCategory) {
        Optional<BodyPart> geometric = locateGeometric(target, attacker, directEntity);
        if (geometric.isPresent()) {
            return geometric.get();
        }

        // setWeights fills all six parts, so the multiply calls in applyDirectionWeights always
        // find a value to scale.
        EnumMap<BodyPart, Double> weights = new EnumMap<>(BodyPart.class);
        // A natural contact weights parts by the attacker's height relative to the target, instead
        // of by the weapon category.
        boolean naturalContact = isNaturalContact(attacker, directEntity);

        if (naturalContact) {
            applyNaturalContactWeights(weights, target, attacker);
        } else {
            applyWeaponWeights(weights, weaponCategory);
        }

        applyDirectionWeights(weights, direction, resolveLeftSide(target, attacker));

        // Worked example for a SWORD hit from the front: head 10×1.10=11, torso 36×1.15=41.4, arms
        // 10 and 10, legs 17×0.90=15.3 each, giving a total of 103.
        double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
        // The seed is built only from the time, the entity ids and the two strings. The same hit
        // resolved twice in the same tick therefore lands on the same part, and changing any input
        // reshuffles it.
        long seed = target.m_9236_().m_46467_() * 0x9E3779B97F4A7C15L
                ^ target.m_19879_() * 0xBF58476D1CE4E5B9L
                ^ (attacker == null ? 0 : attacker.m_19879_()) * 0x94D049BB133111EBL
                ^ (directEntity == null ? 0 : directEntity.m_19879_()) * 31L
                ^ (weaponCategory == null ? 0 : weaponCategory.hashCode()) * 17L
                ^ (direction == null ? 0 : direction.hashCode());
        // Xor-shift and multiply rounds spread the combined input bits across the whole 64-bit
        // word before the roll is taken.
        seed ^= (seed >>> 30);
        seed *= 0xBF58476D1CE4E5B9L;
        seed ^= (seed >>> 27);
        seed *= 0x94D049BB133111EBL;
        seed ^= (seed >>> 31);
        // The top 53 bits times 2^-53 give a fraction in [0,1). Scaling by the total makes each
        // part's chance its weight divided by the total; in the SWORD example the torso gets
        // 41.4/103, about 40%.
        double roll = ((seed >>> 11) * 0x1.0p-53) * total;

        // Walks the enum in declaration order and subtracts each weight until the roll reaches
        // zero. Parts with no entry in the map subtract nothing.
        for (BodyPart part : BodyPart.values()) {
            roll -= weights.getOrDefault(part, 0.0);
            if (roll <= 0.0) {
                return part;
            }
        }

        // Reached only if floating-point rounding leaves the roll above zero after every weight
        // has been subtracted.
        return BodyPart.TORSO;
    }

    /**
     * Converts a reported contact point into a body part.  A null target or
     * point falls back to torso.
     */
    public static BodyPart resolveImpactPoint(LivingEntity target, Vec3 impact) {
        return target == null || impact == null ? BodyPart.TORSO : bodyPartAt(target, impact);
    }


    /**
     * Retrieves the recent Epic Fight collider contacts of the attacker on the
     * target, if any.  Contacts in the same tick are accumulated into per-part
     * counters; the primary part is the one with the highest weighted count.
     */
    public static Optional<EpicFightContact> epicFightContact(LivingEntity attacker, LivingEntity target) {
        // Null attacker or target yields no contact rather than throwing.
        if (attacker == null || target == null) return Optional.empty();
        ContactSnapshot snapshot = recordedSnapshot(EPIC_FIGHT_IMPACTS, attacker, target);
        if (snapshot == null) return Optional.empty();
        // The counts are copied, so a caller that changes the returned map cannot alter the stored
        // snapshot.
        return Optional.of(new EpicFightContact(
                snapshot.resolvedPart() == null ? BodyPart.TORSO : snapshot.resolvedPart(),
                new EnumMap<>(snapshot.contactCounts()))
        );
    }

    /**
     * Stores one single-use contact for a projectile hit, classifying the point with the
     * projectile bands plus the swept-path head check.
     */
    public static void recordProjectileImpact(Entity projectile, Entity target, Vec3 impactLocation) {
        if (!serverContact(projectile, target, impactLocation)) return;
        // A part entity that is not itself living is mapped to the living owner, so the snapshot
        // is stored under the id that resolve will later look up.
        LivingEntity livingTarget = resolveLivingDamageTarget(target);
        // With no living owner the contact is kept with a null part under the hit entity's id.
        // consumeProjectileImpact falls back to that same id.
        if (livingTarget == null) {
            recordContact(PROJECTILE_IMPACTS, projectile, target, impactLocation, null, 1);
            return;
        }
        // A hit on a sub-part uses the ordinary classifier at the reported point, unless the part
        // entity counts as the head.
        if (target != livingTarget) {
            BodyPart part = isHeadMultipart(target, livingTarget) ? BodyPart.HEAD : bodyPartAt(livingTarget, impactLocation);
            recordContact(PROJECTILE_IMPACTS, projectile, livingTarget, impactLocation, part, 1);
            return;
        }
        // The reported point is replaced by where the projectile's own motion crosses the body
        // box, when the motion does cross it.
        Vec3 preciseContact = preciseProjectileBodyContact(projectile, livingTarget, impactLocation);
        recordContact(PROJECTILE_IMPACTS, projectile, livingTarget, preciseContact,
                sweptProjectileBodyPartAt(projectile, livingTarget, preciseContact), 1);
    }

    /**
     * Records one projectile impact that may be consumed by several damage
     * components.  A confirmed head shot forces the head; otherwise the part is
     * taken from the projectile's swept path.
     */
    public static void recordCompositeProjectileImpact(
            Entity projectile, Entity target, Vec3 impactLocation,
            boolean confirmedHeadShot, int damageComponents
    ) {
        if (!serverContact(projectile, target, impactLocation)) return;
        LivingEntity livingTarget = resolveLivingDamageTarget(target);
        if (livingTarget == null) {
            recordContact(PROJECTILE_IMPACTS, projectile, target, impactLocation, null, damageComponents);
            return;
        }
        // A non-living target exits above without classification. From here the contact is refined
        // the same way as in recordProjectileImpact.
        Vec3 preciseContact = preciseProjectileBodyContact(projectile, livingTarget, impactLocation);
        BodyPart part = confirmedHeadShot ? BodyPart.HEAD
                : sweptProjectileBodyPartAt(projectile, livingTarget, preciseContact);
        // damageComponents sets how many consumeProjectileImpact calls this single contact
        // survives. Values below 1 become 1 inside recordContact.
        recordContact(PROJECTILE_IMPACTS, projectile, livingTarget, preciseContact, part, damageComponents);
    }

    /**
     * Refreshes an existing projectile contact with the confirmed head shot and
     * component count, or records a new one from the projectile's current
     * trajectory when none exists yet.
     */
    public static void confirmCompositeProjectileImpact(
            Entity projectile, LivingEntity target,
            boolean confirmedHeadShot, int damageComponents
    ) {
        // Returns early with null inputs or when the projectile's f_46443_ flag is set, matching
        // the check in serverContact.
        if (projectile == null || target == null || projectile.m_9236_().f_46443_) return;
        ContactSnapshot existing = recordedSnapshot(PROJECTILE_IMPACTS, projectile, target);
        if (existing != null) {
            // Without a confirmed head shot the stored part is kept, even when it is null.
            BodyPart part = confirmedHeadShot ? BodyPart.HEAD : existing.resolvedPart();
            // Re-recording keeps the stored location but stamps the current time, which restarts
            // the lifetime. The use count never drops below what was already stored.
            recordContact(PROJECTILE_IMPACTS, projectile, target, existing.location(), part,
                    Math.max(existing.remainingUses(), Math.max(1, damageComponents)));
            return;
        }
        // With no stored contact, a point is estimated from the projectile's current position and
        // motion.
        Vec3 impact = projectileImpactPoint(target, projectile);
        // If the trajectory misses, the projectile's current position is clamped onto the body box
        // so that a contact is still recorded.
        if (impact == null) impact = clampToBodyBox(target, projectile.m_20182_());
        recordCompositeProjectileImpact(projectile, target, impact, confirmedHeadShot, damageComponents);
    }

    /**
     * Records a melee collider contact against the living entity behind the hit
     * entity; a hit on a multipart head counts as a head hit.
     */
    public static void recordEpicFightColliderImpact(LivingEntity attacker, Entity target, Vec3 impactLocation) {
        if (!serverContact(attacker, target, impactLocation)) return;
        LivingEntity livingTarget = resolveLivingDamageTarget(target);
        // Contacts that cannot be tied to a living entity are dropped; no collider snapshot is
        // kept for them.
        if (livingTarget == null) return;
        BodyPart part = target != livingTarget && isHeadMultipart(target, livingTarget)
                ? BodyPart.HEAD
                : epicFightColliderPartAt(livingTarget, impactLocation);
        recordEpicFightContact(attacker, livingTarget, impactLocation, part);
    }

    /**
     * Uses up one use of a stored projectile contact. Each composite damage component calls this
     * once, so the snapshot lasts for the whole set of components.
     */
    public static void consumeProjectileImpact(Entity projectile, Entity target) {
        if (projectile == null || target == null) return;
        LivingEntity livingTarget = resolveLivingDamageTarget(target);
        // Uses the same key rule as the recording methods: the living owner's id when one
        // resolves, otherwise the hit entity's own id.
        int key = (livingTarget == null ? target : livingTarget).m_19879_();
        Map<Integer, ContactSnapshot> recorded = PROJECTILE_IMPACTS.get(projectile);
        if (recorded == null) return;
        ContactSnapshot snapshot = recorded.get(key);
        // Snapshots are immutable, so a decrement puts a copy with one fewer use and the original
        // time. A snapshot with one use left is removed outright.
        if (snapshot != null && snapshot.remainingUses() > 1) {
            recorded.put(key, new ContactSnapshot(
                    snapshot.gameTime(), snapshot.location(), snapshot.resolvedPart(),
                    snapshot.remainingUses() - 1, snapshot.contactCounts()));
        } else {
            recorded.remove(key);
        }
        // Empty inner maps are dropped so the weak store does not keep empty entries for
        // projectiles.
        if (recorded.isEmpty()) PROJECTILE_IMPACTS.remove(projectile);
    }

    /**
     * Returns the living entity that takes the damage for the given entity.
     * Non-living part entities are resolved through a {@code getParent()} method
     * or a {@code parentMob}, {@code dragon} or {@code parent} field.
     */
    public static LivingEntity resolveLivingDamageTarget(Entity entity) {
        // A living entity is its own damage target. The pattern test is false for null, so null
        // falls through to the next check.
        if (entity instanceof LivingEntity living) return living;
        if (entity == null) return null;
        // The method lookup is tried first. When it is absent, or returns something that is not
        // living, the field lookup is used.
        Optional<Method> parentMethod = PARENT_METHODS.computeIfAbsent(entity.getClass(), ExactHitLocation::findParentMethod);
        if (parentMethod.isPresent()) {
            try {
                Object parent = parentMethod.get().invoke(entity);
                if (parent instanceof LivingEntity living) return living;
            } catch (ReflectiveOperationException ignored) {}
        }
        // findParentField checks the names in the order parentMob, dragon, parent and takes the
        // first Entity-typed match.
        Optional<Field> parentField = PARENT_FIELDS.computeIfAbsent(entity.getClass(), ExactHitLocation::findParentField);
        if (parentField.isEmpty()) return null;
        try {
            Object parent = parentField.get().get(entity);
            // A field holding a non-living entity, or null, gives no damage target.
            return parent instanceof LivingEntity living ? living : null;
        } catch (IllegalAccessException ignored) {
            return null;
        }
    }

    /**
     * Priority order: stored projectile contact, live projectile trajectory, stored collider
     * contact, player aim ray. The first one that yields a point decides the part.
     */
    private static Optional<BodyPart> locateGeometric(LivingEntity target, LivingEntity attacker, Entity directEntity) {
        // The projectile branch applies only when the direct entity differs from the attacker.
        // Thrown or shot hits therefore never read the attacker's collider store.
        if (directEntity != null && directEntity != attacker) {
            ContactSnapshot recorded = recordedSnapshot(PROJECTILE_IMPACTS, directEntity, target);
            if (recorded != null) {
                // A snapshot stored without a part, from a non-living hit entity, is classified
                // now with the projectile height bands.
                return Optional.of(recorded.resolvedPart() == null
                        ? projectileBodyPartAt(target, recorded.location())
                        : recorded.resolvedPart());
            }
            // Projectiles with no stored snapshot are traced from their current motion as a last
            // geometric attempt.
            if (directEntity instanceof Projectile projectile) {
                Vec3 impact = projectileImpactPoint(target, projectile);
                if (impact != null) {
                    return Optional.of(sweptProjectileBodyPartAt(projectile, target, impact));
                }
            }
        }

        // Collider contacts count only for direct hits, where the direct entity is absent or is
        // the attacker itself.
        if (attacker != null && (directEntity == null || directEntity == attacker)) {
            ContactSnapshot recorded = recordedSnapshot(EPIC_FIGHT_IMPACTS, attacker, target);
            if (recorded != null) {
                return Optional.of(recorded.resolvedPart() == null
                        ? bodyPartAt(target, recorded.location())
                        : recorded.resolvedPart());
            }
        }

        // Only players get the aim-ray estimate; other attackers without stored geometry fall
        // through to the weighted roll.
        if (attacker instanceof Player) {
            Vec3 eye = attacker.m_146892_();
            Vec3 look = attacker.m_20154_();
            // The ray length is at least 4.5. It grows with target distance plus target width plus
            // 1, so distant or wide targets are still reached.
            double distance = Math.max(4.5, attacker.m_20270_(target) + target.m_20205_() + 1.0);
            Vec3 end = eye.m_82549_(look.m_82490_(distance));
            // Inflating the box by 0.12 lets glancing aim that just grazes the edge still count as
            // a hit.
            AABB box = target.m_20191_().m_82400_(0.12);
            Optional<Vec3> intersection = box.m_82371_(eye, end);
            if (intersection.isPresent()) {
                // Use the point on the aim ray horizontally closest to the body
                // centre, clamped into the box, instead of the box-surface entry.
                Vec3 center = box.m_82399_();
                // Squared length of the look vector's horizontal part. Near zero means the player
                // is looking almost straight up or down, and the horizontal closest point is
                // undefined.
                double denominator = look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_;
                if (denominator > 1.0e-6) {
                    // Projects the eye-to-centre offset onto the horizontal look direction.
                    // Example: a centre 3 ahead and 0.2 to the side of the eye, with a unit
                    // horizontal look, gives closestDistance 3.
                    double closestDistance = ((center.f_82479_ - eye.f_82479_) * look.f_82479_
                            + (center.f_82481_ - eye.f_82481_) * look.f_82481_) / denominator;
                    // The step along the ray is limited to between 0 and the ray length. The
                    // resulting point is then clamped into the box so it lies on the body.
                    Vec3 rayPoint = eye.m_82549_(look.m_82490_(clamp(closestDistance, 0.0, distance)));
                    return Optional.of(bodyPartAt(target, new Vec3(
                            clamp(rayPoint.f_82479_, box.f_82288_, box.f_82291_),
                            clamp(rayPoint.f_82480_, box.f_82289_, box.f_82292_),
                            clamp(rayPoint.f_82481_, box.f_82290_, box.f_82293_)
                    )));
                }
                // Steep aim uses the ray's entry point on the box surface.
                return Optional.of(bodyPartAt(target, intersection.get()));
            }
        }
        return Optional.empty();
    }

    /**
     * Estimates where the projectile meets the target's body box from its
     * position and motion.  When no clip is found, a projectile inside the box
     * inflated by one block counts as touching at its clamped position.
     */
    private static Vec3 projectileImpactPoint(LivingEntity target, Entity projectile) {
        // Returns a point on the body box, or null when the projectile cannot be touching the
        // target.
        AABB original = target.m_20191_();
        Vec3 position = projectile.m_20182_();
        Vec3 velocity = projectile.m_20184_();
        // A projectile that is nearly still is taken as touching only when it is within 2 blocks
        // of the centre (squared distance 4) and inside the box grown by one block.
        if (velocity.m_82556_() <= 1.0e-6) {
            if (position.m_82557_(original.m_82399_()) > 4.0) return null;
            return original.m_82400_(1.0).m_82390_(position) ? clampToBodyBox(target, position) : null;
        }

        // Skip projectiles too far from the body centre to reach it in this step.
        double candidateRadius = velocity.m_82553_() + 2.0;
        // Example: a speed of 3 gives a radius of 5, so projectiles more than 5 blocks from the
        // box centre (squared 25) are rejected without any clipping.
        if (position.m_82557_(original.m_82399_()) > candidateRadius * candidateRadius) return null;

        // Grows the box by half the projectile's width plus 0.05, kept between 0.10 and 0.45. A
        // width of 0.5 gives 0.30, so thick projectiles register before their centre reaches the
        // body.
        AABB box = original.m_82400_(clamp(projectile.m_20205_() * 0.5 + 0.05, 0.10, 0.45));
        // Clips the path ahead of the projectile, using 1.05 steps so that rounding at the step's
        // end still catches the hit.
        Optional<Vec3> clipped = box.m_82371_(position, position.m_82549_(velocity.m_82490_(1.05)));
        if (clipped.isEmpty()) {
            // If the path ahead misses, the segment from 1.10 steps behind to 0.15 ahead is tried.
            // This covers a projectile that has already passed the box surface.
            clipped = box.m_82371_(position.m_82546_(velocity.m_82490_(1.10)), position.m_82549_(velocity.m_82490_(0.15)));
        }
        if (clipped.isPresent()) return clampToBodyBox(target, clipped.get());
        // Last resort: any projectile still inside the one-block-grown box counts as touching at
        // its clamped position.
        return original.m_82400_(1.0).m_82390_(position) ? clampToBodyBox(target, position) : null;
    }

    /**
     * Projectile variant of the humanoid height bands, with slightly lower head
     * and torso thresholds and a narrower torso than melee hits.
     */
    private static BodyPart projectileBodyPartAt(LivingEntity target, Vec3 impact) {
        // Non-humanoids, and humanoids in a horizontal pose, use the general classifier unchanged.
        if (!(target instanceof Player) && !isLikelyHumanoid(target)) return bodyPartAt(target, impact);
        Pose pose = target.m_20089_();
        if (horizontalPose(pose)) return bodyPartAt(target, impact);

        AABB box = target.m_20191_();
        // Height of the impact as a fraction of the box height, clamped to [0,1]. A minimum height
        // of 0.1 guards against division by a tiny box.
        double vertical = clamp((impact.f_82480_ - box.f_82289_) / Math.max(0.1, box.m_82376_()), 0.0, 1.0);
        double headMinimum = pose == Pose.CROUCHING ? 0.71 : 0.75;
        double torsoMinimum = pose == Pose.CROUCHING ? 0.38 : 0.42;
        if (vertical >= headMinimum) return BodyPart.HEAD;
        // Example: an upright target 1.8 tall hit 1.4 above its feet has a fraction of 0.778. That
        // is a head shot here (0.75), but bodyPartAt would put it in the torso band (0.80). The
        // 0.58 width ratio leaves more of the torso band to the arms than the default 0.70.
        if (vertical >= torsoMinimum) return torsoBandPart(target, impact, 0.58);
        return isLeftSide(target, impact) ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
    }

    /**
     * For upright humanoids, upgrades a non-head contact to the head when the
     * projectile's path over the previous and next step reaches the head box
     * first (within a small tolerance) before the body box.
     */
    private static BodyPart sweptProjectileBodyPartAt(Entity projectile, LivingEntity target, Vec3 exactContact) {
        // The point classification is kept unless the trajectory test below promotes it to head.
        BodyPart pointPart = projectileBodyPartAt(target, exactContact);
        if (pointPart == BodyPart.HEAD) return pointPart;
        if (!(target instanceof Player) && !isLikelyHumanoid(target)) return pointPart;
        if (horizontalPose(target.m_20089_())) return pointPart;

        AABB box = target.m_20191_();
        double height = Math.max(0.1, box.m_82376_());
        double headStart = target.m_20089_() == Pose.CROUCHING ? 0.71 : 0.75;
        // The head box is the full-width top slice of the body box, starting at the same height
        // fraction projectileBodyPartAt uses for the head.
        AABB headBox = new AABB(box.f_82288_, box.f_82289_ + height * headStart, box.f_82290_,
                box.f_82291_, box.f_82292_, box.f_82293_);
        Vec3 current = projectile.m_20182_();
        Vec3 velocity = projectile.m_20184_();
        // A nearly still projectile has no usable path, so the point result stands.
        if (velocity.m_82556_() <= 1.0e-8) return pointPart;
        // The path is rebuilt one step back and one step ahead of the current position.
        Vec3 previous = current.m_82546_(velocity);
        Vec3 next = current.m_82549_(velocity);
        // Any of the three segments (the last step, the next step, or both joined) reaching the
        // head first is enough to call the hit a head shot.
        return trajectoryFirstContactIsHead(previous, current, box, headBox)
                || trajectoryFirstContactIsHead(current, next, box, headBox)
                || trajectoryFirstContactIsHead(previous, next, box, headBox)
                ? BodyPart.HEAD : pointPart;
    }

    private static boolean trajectoryFirstContactIsHead(Vec3 from, Vec3 to, AABB body, AABB head) {
        // Missing endpoints or a segment shorter than 1e-4 blocks cannot decide anything, so they
        // give false.
        if (from == null || to == null || from.m_82557_(to) <= 1.0e-8) return false;

        // Slightly inflate both boxes; the head wins when it is reached no more
        // than 0.1 blocks later than the body along the segment.
        AABB expandedBody = body.m_82400_(0.06);
        AABB expandedHead = head.m_82400_(0.08);
        // A start point already inside a box counts as contact at distance zero, because clipping
        // from inside would not report an entry.
        Optional<Vec3> bodyContact = expandedBody.m_82390_(from)
                ? Optional.of(from) : expandedBody.m_82371_(from, to);
        Optional<Vec3> headContact = expandedHead.m_82390_(from)
                ? Optional.of(from) : expandedHead.m_82371_(from, to);
        if (headContact.isEmpty()) return false;
        if (bodyContact.isEmpty()) return true;

        // Example: head reached after 0.50 blocks and body after 0.45 gives 0.50 ≤ 0.55, so the
        // head wins.
        double headDistance = from.m_82554_(headContact.get());
        double bodyDistance = from.m_82554_(bodyContact.get());
        return headDistance <= bodyDistance + 0.10;
    }

    /**
     * Finds where the projectile's own motion crosses the unexpanded body box. It tries the step
     * ahead, then the step behind, and falls back to the reported point clamped into the box.
     */
    private static Vec3 preciseProjectileBodyContact(Entity projectile, LivingEntity target, Vec3 reported) {
        AABB box = target.m_20191_();
        Vec3 current = projectile.m_20182_();
        Vec3 velocity = projectile.m_20184_();
        if (velocity.m_82556_() > 1.0e-8) {
            Optional<Vec3> clipped = box.m_82371_(current, current.m_82549_(velocity));
            if (clipped.isEmpty()) {
                clipped = box.m_82371_(current.m_82546_(velocity), current);
            }
            if (clipped.isPresent()) return clampToBodyBox(target, clipped.get());
        }
        return clampToBodyBox(target, reported);
    }

    /**
     * Limits each coordinate to the target's box, so downstream height fractions always fall
     * within [0,1] before clamping.
     */
    private static Vec3 clampToBodyBox(LivingEntity target, Vec3 point) {
        AABB box = target.m_20191_();
        return new Vec3(
                clamp(point.f_82479_, box.f_82288_, box.f_82291_),
                clamp(point.f_82480_, box.f_82289_, box.f_82292_),
                clamp(point.f_82481_, box.f_82290_, box.f_82293_)
        );
    }

    /**
     * General classifier used for melee, aim rays and sub-part hits. Non-humanoids and horizontal
     * humanoids branch off to their own layouts.
     */
    private static BodyPart bodyPartAt(LivingEntity target, Vec3 impact) {
        AABB box = target.m_20191_();
        if (!(target instanceof Player) && !isLikelyHumanoid(target)) {
            return genericCreaturePartAt(target, impact, box);
        }
        Pose pose = target.m_20089_();
        if (horizontalPose(pose)) {
            return horizontalBodyPartAt(target, impact, box);
        }

        // Example: an upright target 1.8 tall hit 1.0 above its feet has a fraction of 0.556. That
        // is between 0.45 and 0.80, so the left/right width test decides between torso and arm.
        double vertical = clamp((impact.f_82480_ - box.f_82289_) / Math.max(0.1, box.m_82376_()), 0.0, 1.0);
        double headMinimum = pose == Pose.CROUCHING ? 0.75 : 0.80;
        double torsoMinimum = pose == Pose.CROUCHING ? 0.40 : 0.45;
        if (vertical >= headMinimum) return BodyPart.HEAD;
        if (vertical >= torsoMinimum) return torsoBandPart(target, impact);
        return isLeftSide(target, impact) ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
    }

    /**
     * Classifies a melee collider contact on an upright humanoid with widened
     * head and leg bands and a narrower torso; other targets use the regular
     * classifier.
     */
    private static BodyPart epicFightColliderPartAt(LivingEntity target, Vec3 impact) {
        // The widened bands apply only to upright humanoids; every other target is passed to
        // bodyPartAt.
        if (!(target instanceof Player) && !isLikelyHumanoid(target)) {
            return bodyPartAt(target, impact);
        }
        if (horizontalPose(target.m_20089_())) {
            return bodyPartAt(target, impact);
        }

        AABB box = target.m_20191_();
        // For an upright target the head starts at 0.765 of the height and the legs end at 0.475.
        // The test uses ≤, so a contact exactly on the leg edge counts as a leg.
        double vertical = clamp((impact.f_82480_ - box.f_82289_) / Math.max(0.1, box.m_82376_()), 0.0, 1.0);
        double headMinimum = target.m_20089_() == Pose.CROUCHING ? 0.75 : 0.80;
        double torsoMinimum = target.m_20089_() == Pose.CROUCHING ? 0.40 : 0.45;

        // The head band starts 3.5% of the body height lower and the leg band
        // reaches 2.5% higher than for other hits.
        if (vertical >= headMinimum - 0.035) return BodyPart.HEAD;
        if (vertical <= torsoMinimum + 0.025) {
            return isLeftSide(target, impact) ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        }
        // A 0.52 ratio makes the torso narrower, so more side contacts count as arm hits.
        return torsoBandPart(target, impact, 0.52);
    }

    /**
     * Classifies a contact on a non-humanoid creature from its height and its
     * position relative to the creature's facing.  Horses have their own
     * layout; slimes, magma cubes and shulkers are all torso.
     */
    private static BodyPart genericCreaturePartAt(LivingEntity target, Vec3 impact, AABB box) {
        // Horses are checked before the name test, so horse subclasses always use the horse
        // layout.
        if (target instanceof AbstractHorse) {
            return horsePartAt(target, impact, box);
        }
        // The match is on the lower-cased simple class name of the concrete class only, not its
        // superclasses.
        String className = target.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        if (className.contains("slime") || className.contains("magmacube")
                || className.contains("magma_cube") || className.contains("shulker")) {
            return BodyPart.TORSO;
        }

        // Height and width are kept at 0.1 or more so the ratios below never divide by zero.
        double height = Math.max(0.1, box.m_82376_());
        double width = Math.max(0.1, target.m_20205_());
        double vertical = clamp((impact.f_82480_ - box.f_82289_) / height, 0.0, 1.0);
        // Yaw 0 gives forward (0, 1) and right (-1, 0) on the horizontal components. The impact
        // offset from the box centre is projected onto both directions.
        double yaw = Math.toRadians(target.m_146908_());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double centerX = box.m_82399_().f_82479_;
        double centerZ = box.m_82399_().f_82481_;
        double deltaX = impact.f_82479_ - centerX;
        double deltaZ = impact.f_82481_ - centerZ;
        // Both offsets are divided by half the width, so ±1 marks the box's side face when the
        // creature faces along an axis.
        double longitudinal = (deltaX * forwardX + deltaZ * forwardZ) / Math.max(0.1, width * 0.5);
        double lateral = (deltaX * rightX + deltaZ * rightZ) / Math.max(0.1, width * 0.5);
        boolean left = lateral < 0.0;
        // A creature counts as tall when its height is at least 1.65 times its width; a 0.6-wide
        // creature must be at least 0.99 tall.
        boolean tall = height >= width * 1.65;

        // Head: the top of a tall creature, or the upper front of any other.
        if ((tall && vertical >= 0.72 && Math.abs(lateral) <= 0.9)
                || (longitudinal >= 0.45 && vertical >= 0.25 && Math.abs(lateral) <= 0.8)) {
            return BodyPart.HEAD;
        }
        // The lowest 30% of the height is legs. The rear 70% of the half-length also counts as
        // legs up to 60% height, which covers hind legs.
        if (vertical < 0.30 || (longitudinal <= -0.70 && vertical < 0.60)) {
            return left ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        }
        // Contacts far out to the side become arms on the side given by the sign of the lateral
        // offset.
        if (Math.abs(lateral) >= 0.72) {
            return left ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM;
        }
        return BodyPart.TORSO;
    }

    /**
     * Horse layout: head at the upper front, front legs as arms, hind legs as
     * legs, the rest torso.
     */
    private static BodyPart horsePartAt(LivingEntity target, Vec3 impact, AABB box) {
        // Uses the same forward and right projections as genericCreaturePartAt, divided by half
        // the width.
        double height = Math.max(0.1, box.m_82376_());
        double halfWidth = Math.max(0.1, target.m_20205_() * 0.5);
        double vertical = clamp((impact.f_82480_ - box.f_82289_) / height, 0.0, 1.0);
        double yaw = Math.toRadians(target.m_146908_());
        double forwardX = -Math.sin(yaw);
        double forwardZ = Math.cos(yaw);
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double centerX = box.m_82399_().f_82479_;
        double centerZ = box.m_82399_().f_82481_;
        double deltaX = impact.f_82479_ - centerX;
        double deltaZ = impact.f_82481_ - centerZ;
        double longitudinal = (deltaX * forwardX + deltaZ * forwardZ) / halfWidth;
        double lateral = (deltaX * rightX + deltaZ * rightZ) / halfWidth;
        boolean left = lateral < 0.0;

        // Example: a contact 0.5 of the half-width ahead of centre and at half height gives 0.5 ≥
        // 0.45 and 0.5 ≥ 0.42, so it is the head.
        if (longitudinal >= 0.45 && vertical >= 0.42) return BodyPart.HEAD;
        // Below 42% height, the front half is mapped to the arm slots and the back half to the leg
        // slots.
        if (vertical < 0.42) {
            if (longitudinal >= 0.0) {
                return left ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM;
            }
            return left ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
        }
        return BodyPart.TORSO;
    }

    /**
     * For humanoids lying flat, the parts run along the body. The front of the box is the head,
     * the middle is the torso band and the rear is legs.
     */
    private static BodyPart horizontalBodyPartAt(LivingEntity target, Vec3 impact, AABB box) {
        // When the m_20252_(1.0f) vector has almost no length, a direction built from yaw alone is
        // used instead.
        Vec3 horizontalFacing = target.m_20252_(1.0f);
        if (horizontalFacing.m_82556_() < 1.0e-6) {
            horizontalFacing = Vec3.m_82498_(0.0f, target.m_146908_());
        }
        // Signed distance of the impact ahead of the box centre along the normalized facing.
        double localX = impact.m_82546_(box.m_82399_()).m_82526_(horizontalFacing.m_82541_());
        // Unlike the creature layouts, this divides by the full width. Example: with width 0.6,
        // contacts at least 0.12 ahead are the head, and contacts from 0.03 behind up to there are
        // torso band.
        double longitudinalRatio = localX / Math.max(0.1, target.m_20205_());
        if (longitudinalRatio >= 0.2) return BodyPart.HEAD;
        if (longitudinalRatio >= -0.05) return torsoBandPart(target, impact);
        return isLeftSide(target, impact) ? BodyPart.LEFT_LEG : BodyPart.RIGHT_LEG;
    }


    /**
     * The default 0.70 ratio is used by bodyPartAt and horizontalBodyPartAt.
     */
    private static BodyPart torsoBandPart(LivingEntity target, Vec3 impact) {
        return torsoBandPart(target, impact, 0.70);
    }

    /**
     * Splits the torso band by horizontal distance along the target's right vector, measured from
     * the target's m_20185_/m_20189_ coordinates rather than the box centre.
     */
    private static BodyPart torsoBandPart(LivingEntity target, Vec3 impact, double torsoHalfWidthRatio) {
        double yaw = Math.toRadians(target.m_146908_());
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        double fromCenter = (impact.f_82479_ - target.m_20185_()) * rightX
                + (impact.f_82481_ - target.m_20189_()) * rightZ;
        // Example: width 0.6 gives a half-width of 0.3. With ratio 0.70, contacts within 0.21 of
        // centre are torso; beyond that, a negative offset gives the left arm.
        double normalized = Math.abs(fromCenter) / Math.max(0.1, target.m_20205_() * 0.5);
        if (normalized < torsoHalfWidthRatio) return BodyPart.TORSO;
        return fromCenter < 0.0 ? BodyPart.LEFT_ARM : BodyPart.RIGHT_ARM;
    }

    /**
     * Negative distance along the right vector means the left side. This sign rule matches
     * torsoBandPart and resolveLeftSide.
     */
    private static boolean isLeftSide(LivingEntity target, Vec3 impact) {
        double yaw = Math.toRadians(target.m_146908_());
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        return (impact.f_82479_ - target.m_20185_()) * rightX
                + (impact.f_82481_ - target.m_20189_()) * rightZ < 0.0;
    }

    /**
     * Treats an entity as human-shaped by its type or by keywords in any class name up its
     * hierarchy.
     */
    private static boolean isLikelyHumanoid(LivingEntity entity) {
        if (entity instanceof IronGolem) return true;
        // These exclusions are checked before the name test. Without them, for example, Guardian
        // would match the "guard" keyword.
        if (entity instanceof AbstractHorse || entity instanceof Guardian || entity instanceof Ravager) return false;
        Class<?> type = entity == null ? null : entity.getClass();
        // Walking superclasses lets subclasses with unrelated names inherit a match from a parent
        // class name.
        while (type != null && type != Object.class) {
            String name = type.getSimpleName().toLowerCase(Locale.ROOT);
            if (name.contains("zombie") || name.contains("skeleton") || name.contains("illager")
                    || name.contains("piglin") || name.contains("villager") || name.contains("witch")
                    || name.contains("enderman") || name.contains("humanoid") || name.contains("human")
                    || name.contains("knight") || name.contains("soldier") || name.contains("guard")
                    || name.contains("recruit") || name.contains("bandit")
                    || name.contains("mercenary") || name.contains("warrior")
                    || name.contains("cultist") || name.contains("raider")) {
                return true;
            }
            type = type.getSuperclass();
        }
        return false;
    }

    /**
     * A natural contact is one where the attacker is itself the direct entity and the
     * m_21205_().m_41619_() check passes.
     */
    private static boolean isNaturalContact(LivingEntity attacker, Entity directEntity) {
        return attacker != null && directEntity == attacker && attacker.m_21205_().m_41619_();
    }

    /**
     * Estimates where an unarmed blow lands from how high the attacker's mid-body sits on the
     * target's box.
     */
    private static void applyNaturalContactWeights(EnumMap<BodyPart, Double> out, LivingEntity target, LivingEntity attacker) {
        AABB targetBox = target.m_20191_();
        AABB attackerBox = attacker.m_20191_();
        // The reach point is set at 48% of the attacker's own height above the bottom of its box.
        double attackerReach = attackerBox.f_82289_ + (attackerBox.m_82376_() * 0.48);
        // Example: two 1.8-tall entities on the same ground give a reach of 0.864, which is 0.48
        // of the target's height. That is the middle band, so the torso gets 55.
        double relativeHeight = clamp((attackerReach - targetBox.f_82289_) / Math.max(0.1, targetBox.m_82376_()), 0.0, 1.0);

        // Slimes never hit head or arms. A low reach mostly hits legs and a higher reach mostly
        // the torso.
        if (attacker instanceof Slime) {
            if (relativeHeight < 0.30) setWeights(out, 0.0, 8.0, 0.0, 0.0, 46.0, 46.0);
            else if (relativeHeight < 0.65) setWeights(out, 0.0, 70.0, 0.0, 0.0, 15.0, 15.0);
            else setWeights(out, 0.0, 80.0, 0.0, 0.0, 10.0, 10.0);
            return;
        }

        // Other attackers get three bands with cut-offs at 0.33 and 0.72 of the target's height.
        if (relativeHeight < 0.33) setWeights(out, 0.0, 12.0, 8.0, 8.0, 36.0, 36.0);
        else if (relativeHeight < 0.72) setWeights(out, 1.0, 55.0, 16.0, 16.0, 6.0, 6.0);
        else setWeights(out, 6.0, 58.0, 14.0, 14.0, 4.0, 4.0);
    }

    /**
     * Relative weights per weapon category in the order head, torso, left arm, right arm, left
     * leg, right leg. Each row only needs to make sense relative to itself, because resolve
     * divides by the row's total.
     */
    private static void applyWeaponWeights(EnumMap<BodyPart, Double> out, String category) {
        // Matching ignores case; null and any unlisted category use the default row.
        switch (category == null ? "FALLBACK" : category.toUpperCase(Locale.ROOT)) {
            case "SWORD" -> setWeights(out, 10.0, 36.0, 10.0, 10.0, 17.0, 17.0);
            case "HEAVY_SWORD" -> setWeights(out, 14.0, 38.0, 11.0, 11.0, 13.0, 13.0);
            case "DAGGER" -> setWeights(out, 6.0, 48.0, 13.0, 13.0, 10.0, 10.0);
            case "PIERCING_DAGGER" -> setWeights(out, 7.0, 52.0, 12.0, 12.0, 8.5, 8.5);
            case "AXE" -> setWeights(out, 14.0, 34.0, 14.0, 14.0, 12.0, 12.0);
            case "HEAVY_AXE" -> setWeights(out, 18.0, 36.0, 13.0, 13.0, 10.0, 10.0);
            case "SPEAR" -> setWeights(out, 6.0, 54.0, 9.0, 9.0, 11.0, 11.0);
            case "ARMOR_PIERCING_POLEARM" -> setWeights(out, 7.0, 54.0, 9.0, 9.0, 10.5, 10.5);
            case "RAPIER" -> setWeights(out, 8.0, 58.0, 10.0, 10.0, 7.0, 7.0);
            case "THRUSTING_SWORD" -> setWeights(out, 9.0, 55.0, 11.0, 11.0, 7.0, 7.0);
            case "HAMMER" -> setWeights(out, 16.0, 42.0, 13.0, 13.0, 8.0, 8.0);
            case "STAFF" -> setWeights(out, 12.0, 38.0, 14.0, 14.0, 11.0, 11.0);
            case "SCYTHE" -> setWeights(out, 16.0, 32.0, 14.0, 14.0, 12.0, 12.0);
            case "BOW" -> setWeights(out, 8.0, 56.0, 7.0, 7.0, 11.0, 11.0);
            case "CROSSBOW" -> setWeights(out, 9.0, 58.0, 7.0, 7.0, 9.5, 9.5);
            case "PISTOL" -> setWeights(out, 10.0, 58.0, 8.0, 8.0, 8.0, 8.0);
            case "RIFLE" -> setWeights(out, 12.0, 60.0, 7.0, 7.0, 7.0, 7.0);
            case "PICKAXE" -> setWeights(out, 20.0, 40.0, 12.0, 12.0, 8.0, 8.0);
            case "TRIDENT" -> setWeights(out, 7.0, 52.0, 9.0, 9.0, 11.5, 11.5);
            default -> setWeights(out, 8.0, 40.0, 10.0, 10.0, 16.0, 16.0);
        }
    }

    /**
     * Scales the base weights for the attack direction. Null or any unrecognized direction is
     * treated as a front hit.
     */
    private static void applyDirectionWeights(EnumMap<BodyPart, Double> out, String direction, boolean leftSide) {
        switch (direction == null ? "FRONT" : direction.toUpperCase(Locale.ROOT)) {
            case "BACK" -> {
                multiply(out, BodyPart.HEAD, 0.85);
                multiply(out, BodyPart.TORSO, 1.20);
                multiply(out, BodyPart.LEFT_ARM, 0.75);
                multiply(out, BodyPart.RIGHT_ARM, 0.75);
                multiply(out, BodyPart.LEFT_LEG, 1.15);
                multiply(out, BodyPart.RIGHT_LEG, 1.15);
            }
            case "SIDE" -> {
                multiply(out, BodyPart.HEAD, 0.90);
                multiply(out, BodyPart.TORSO, 0.95);
                // A side hit favours the arm and leg on the struck side (×1.75) and disfavours the
                // far side (×0.55).
                for (BodyPart part : BodyPart.values()) {
                    if (part.isArm() || part.isLeg()) {
                        multiply(out, part, part.isLeft() == leftSide ? 1.75 : 0.55);
                    }
                }
            }
            default -> {
                multiply(out, BodyPart.HEAD, 1.10);
                multiply(out, BodyPart.TORSO, 1.15);
                multiply(out, BodyPart.LEFT_LEG, 0.90);
                multiply(out, BodyPart.RIGHT_LEG, 0.90);
            }
        }
    }

    /**
     * Overwrites all six entries, so a later call replaces any earlier weights completely.
     */
    private static void setWeights(Map<BodyPart, Double> out, double head, double torso,
                                   double leftArm, double rightArm, double leftLeg, double rightLeg) {
        out.put(BodyPart.HEAD, head);
        out.put(BodyPart.TORSO, torso);
        out.put(BodyPart.LEFT_ARM, leftArm);
        out.put(BodyPart.RIGHT_ARM, rightArm);
        out.put(BodyPart.LEFT_LEG, leftLeg);
        out.put(BodyPart.RIGHT_LEG, rightLeg);
    }

    /**
     * Only scales parts that already have a weight; it never adds new entries.
     */
    private static void multiply(EnumMap<BodyPart, Double> out, BodyPart part, double multiplier) {
        out.computeIfPresent(part, (key, value) -> value * multiplier);
    }

    /**
     * Poses in which a humanoid lies along the ground rather than standing; these use the
     * front-to-back layout.
     */
    private static boolean horizontalPose(Pose pose) {
        return pose == Pose.SWIMMING || pose == Pose.FALL_FLYING
                || pose == Pose.SPIN_ATTACK || pose == Pose.SLEEPING;
    }

    /**
     * Reports whether the attacker stands on the target's left, using the same right-vector rule
     * as isLeftSide.
     */
    private static boolean resolveLeftSide(LivingEntity target, LivingEntity attacker) {
        // With no attacker, or one at the same spot, the side comes from the target's m_217043_()
        // source and so is not reproducible like the main roll.
        if (attacker == null) return target.m_217043_().m_188499_();
        double relativeX = attacker.m_20185_() - target.m_20185_();
        double relativeZ = attacker.m_20189_() - target.m_20189_();
        if (relativeX * relativeX + relativeZ * relativeZ < 1.0e-6) {
            return target.m_217043_().m_188499_();
        }

        double yaw = Math.toRadians(target.m_146908_());
        double rightX = -Math.cos(yaw);
        double rightZ = -Math.sin(yaw);
        // Example: at yaw 0 the right vector is (-1, 0), so an attacker at +1 on the first
        // horizontal axis gives -1, which is the left side.
        return relativeX * rightX + relativeZ * rightZ < 0.0;
    }


    /**
     * True when source, target and location are present and the source is on
     * the server side.
     */
    private static boolean serverContact(Entity source, Entity target, Vec3 impact) {
        return source != null && target != null && impact != null && !source.m_9236_().f_46443_;
    }

    /**
     * Replaces whatever snapshot this source held for the target. Each snapshot records the time
     * of recording and a use count of at least 1.
     */
    private static <K extends Entity> void recordContact(
            Map<K, Map<Integer, ContactSnapshot>> store,
            K source,
            Entity target,
            Vec3 impact,
            BodyPart part,
            int remainingUses
    ) {
        long now = source.m_9236_().m_46467_();
        // The inner map is created on the first contact of each source.
        var bySource = store.computeIfAbsent(source, ignored -> new HashMap<>());
        // Expired contacts of this source are removed on each write, so the inner map only holds
        // recent targets.
        bySource.entrySet().removeIf(entry -> now - entry.getValue().gameTime() > CONTACT_LIFETIME_TICKS);
        bySource.put(target.m_19879_(),
                new ContactSnapshot(now, impact, part, Math.max(1, remainingUses), singletonCounts(part)));
    }

    /**
     * Unlike recordContact, hits on the same target within the same tick are merged, so a
     * multi-part swing counts every part it touched.
     */
    private static void recordEpicFightContact(
            LivingEntity attacker, LivingEntity target, Vec3 impact, BodyPart part
    ) {
        long now = attacker.m_9236_().m_46467_();
        var bySource = EPIC_FIGHT_IMPACTS.computeIfAbsent(attacker, ignored -> new HashMap<>());
        bySource.entrySet().removeIf(entry -> now - entry.getValue().gameTime() > CONTACT_LIFETIME_TICKS);
        var previous = bySource.get(target.m_19879_());
        // Merging happens only when the stored snapshot's time equals now exactly. A contact from
        // any earlier tick is replaced by a fresh single count.
        if (previous != null && previous.gameTime() == now) {
            EnumMap<BodyPart, Integer> counts = new EnumMap<>(previous.contactCounts());
            counts.merge(part, 1, Integer::sum);
            bySource.put(target.m_19879_(),
                    new ContactSnapshot(now, impact, selectEpicFightPrimary(counts, previous.resolvedPart()), 1, counts));
            return;
        }
        bySource.put(target.m_19879_(),
                new ContactSnapshot(now, impact, part, 1, singletonCounts(part)));
    }

    /**
     * Chooses the main part from the merged counts, giving head and torso a small edge when the
     * counts are equal.
     */
    private static BodyPart selectEpicFightPrimary(
            EnumMap<BodyPart, Integer> counts, BodyPart fallback
    ) {
        BodyPart selected = fallback == null ? BodyPart.TORSO : fallback;
        double bestScore = -1.0;
        // Example: one contact each on head, torso and left arm scores 1.25, 1.15 and 1.0, so the
        // head is chosen. Two left-arm contacts against one torso contact score 2.0 against 1.15,
        // so the arm is chosen.
        for (BodyPart part : BodyPart.values()) {
            double priority = part == BodyPart.HEAD ? 1.25
                    : part == BodyPart.TORSO ? 1.15 : 1.0;
            double score = counts.getOrDefault(part, 0) * priority;
            // The strict comparison means that on equal scores the part earlier in the enum order
            // keeps the win.
            if (score > bestScore) {
                bestScore = score;
                selected = part;
            }
        }
        return selected;
    }

    /**
     * A null part gives an empty map, so a snapshot always holds a non-null map.
     */
    private static EnumMap<BodyPart, Integer> singletonCounts(BodyPart part) {
        EnumMap<BodyPart, Integer> counts = new EnumMap<>(BodyPart.class);
        if (part != null) counts.put(part, 1);
        return counts;
    }

    /**
     * Reads a snapshot and expires it lazily. Stale entries are removed here, so they never reach
     * a caller.
     */
    private static <K extends Entity> ContactSnapshot recordedSnapshot(
            Map<K, Map<Integer, ContactSnapshot>> store,
            K source,
            Entity target
    ) {
        var bySource = store.get(source);
        if (bySource == null) return null;
        var snapshot = bySource.get(target.m_19879_());
        if (snapshot == null) return null;
        // Age is the source's current time minus the recorded time. A negative age, where the
        // stored time is ahead, is treated as invalid too.
        long age = source.m_9236_().m_46467_() - snapshot.gameTime();
        if (age < 0L || age > CONTACT_LIFETIME_TICKS) {
            bySource.remove(target.m_19879_());
            return null;
        }
        return snapshot;
    }

    /**
     * Immutable record of one contact: when it happened, where, the part it resolved to (null if
     * unknown), how many damage reads it can still serve, and per-part contact counts.
     */
    private record ContactSnapshot(
            long gameTime, Vec3 location, BodyPart resolvedPart, int remainingUses,
            EnumMap<BodyPart, Integer> contactCounts
    ) {}

    /**
     * Read-only view of a collider contact handed to callers outside this class.
     */
    public record EpicFightContact(BodyPart primary, EnumMap<BodyPart, Integer> contactCounts) {
        /**
         * A null primary becomes TORSO, and the counts are copied so later changes to the caller's
         * map do not reach this record.
         */
        public EpicFightContact {
            primary = primary == null ? BodyPart.TORSO : primary;
            contactCounts = contactCounts == null ? new EnumMap<>(BodyPart.class) : new EnumMap<>(contactCounts);
        }

        /**
         * Returns a fresh copy on each call, so callers cannot change the record's map.
         */
        @Override
        public EnumMap<BodyPart, Integer> contactCounts() {
            return new EnumMap<>(contactCounts);
        }
    }

    /**
     * True when the part entity is named like a head, or is the parent's
     * head-named entity field.
     */
    private static boolean isHeadMultipart(Entity entity, LivingEntity parent) {
        // The name field is searched up the part entity's class hierarchy and cached per class.
        Optional<Field> nameField = PART_NAME_FIELDS.computeIfAbsent(entity.getClass(),
                type -> Optional.ofNullable(findField(type, "name")));
        if (nameField.isPresent()) {
            try {
                Object name = nameField.get().get(entity);
                // Any name whose text contains "head", ignoring case, marks the part as the head.
                if (name != null && name.toString().toLowerCase(Locale.ROOT).contains("head")) return true;
            } catch (IllegalAccessException ignored) {}
        }
        // Otherwise the part is the head when it is the very object held in the owner's head-named
        // entity field.
        Optional<Field> headField = HEAD_FIELDS.computeIfAbsent(parent.getClass(), ExactHitLocation::findHeadEntityField);
        if (headField.isEmpty()) return false;
        try {
            return headField.get().get(parent) == entity;
        } catch (IllegalAccessException ignored) {
            return false;
        }
    }

    private static Optional<Method> findParentMethod(Class<?> type) {
        // Looks up a public getParent() on the concrete class; a missing method
        // is cached as an empty result.
        try {
            // getMethod also finds public getParent methods inherited from superclasses.
            Method method = type.getMethod("getParent");
            method.setAccessible(true);
            return Optional.of(method);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    /**
     * Returns the first Entity-typed field among the three names, searched through the class
     * hierarchy by findField.
     */
    private static Optional<Field> findParentField(Class<?> type) {
        for (String name : new String[]{"parentMob", "dragon", "parent"}) {
            Field field = findField(type, name);
            if (field != null && Entity.class.isAssignableFrom(field.getType())) return Optional.of(field);
        }
        return Optional.empty();
    }

    private static Optional<Field> findHeadEntityField(Class<?> type) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            // Scans fields declared on each class from the concrete class upward, and takes the
            // first Entity-typed field whose name contains "head".
            for (Field field : current.getDeclaredFields()) {
                if (Entity.class.isAssignableFrom(field.getType())
                        && field.getName().toLowerCase(Locale.ROOT).contains("head")) {
                    try {
                        field.setAccessible(true);
                        return Optional.of(field);
                    } catch (RuntimeException ignored) {
                        return Optional.empty();
                    }
                }
            }
            current = current.getSuperclass();
        }
        return Optional.empty();
    }

    /**
     * Finds a declared field of any visibility on the class or its superclasses and makes it
     * accessible. It returns null when the field is absent or access is refused.
     */
    private static Field findField(Class<?> type, String name) {
        Class<?> current = type;
        while (current != null && current != Object.class) {
            try {
                Field field = current.getDeclaredField(name);
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                current = current.getSuperclass();
            } catch (RuntimeException ignored) {
                return null;
            }
        }
        return null;
    }

    /**
     * Limits a value to [min, max]; callers always pass min ≤ max.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }
}
