/*
 * Lets an attacker whose attack damage is at or near zero still land a contact that counts.
 * floorAttackDamageAttribute raises such damage to 1.0 for a qualifying player or mob and records
 * a mark. matches and isPending later test that mark against a DamageSource, and consume removes
 * it. Marks live in one static map keyed by entity; it is a WeakHashMap, so an entry does not keep
 * its entity reachable, and the map is wrapped in a synchronized view. Each mark stores an expiry
 * of m_46467_() plus two.
 */
package com.obvilin.combat;

import com.obvilin.compat.ExternalStaminaCompat;
import com.obvilin.config.ObviLinConfig;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class ZeroPowerContact {
    /**
     * Any value at or below this threshold is treated as zero.
     */
    private static final double ZERO_EPSILON = 1.0E-6;
    /**
     * A player's m_36403_(0.5F) must reach this value, unless
     * ExternalStaminaCompat.isEpicFightMode returns true for that player.
     */
    private static final float MIN_VANILLA_ATTACK_STRENGTH = 0.9F;
    /**
     * A mark stored at value t still passes isPending at t, t+1 and t+2, and is dropped after
     * that.
     */
    private static final long MARK_LIFETIME_TICKS = 2L;
    private static final Map<LivingEntity, Long> PROMOTED_UNTIL = Collections.synchronizedMap(new WeakHashMap<>());

    private ZeroPowerContact() {}

    /**
     * Returns the input unchanged unless every check passes; only then does it record a mark and
     * return 1.0. For example, a qualifying player with 0.0 gets 1.0, while 0.5 is above the
     * threshold and is returned as is.
     */
    public static double floorAttackDamageAttribute(LivingEntity attacker, double attackDamage) {
        if (attackDamage > ZERO_EPSILON || attacker == null
                || !ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()
                || attacker.m_9236_().f_46443_) {
            return attackDamage;
        }

        if (attacker instanceof Player player) {
            if (player.m_5833_() || !isWeakWeaponContact(player)) {
                return attackDamage;
            }
            if (player.m_36403_(0.5F) < MIN_VANILLA_ATTACK_STRENGTH
                    && !ExternalStaminaCompat.isEpicFightMode(player)) {
                return attackDamage;
            }
        } else if (attacker instanceof Mob mob) {
            if (!mob.m_21023_(MobEffects.f_19613_)
                    || !ExternalStaminaCompat.isEpicFightMobAttackActive(mob)) {
                return attackDamage;
            }
        } else {
            return attackDamage;
        }

        // Marking must happen before the return so that a later matches call can find the mark.
        mark(attacker);
        return 1.0;
    }

    /**
     * Either the passed baseDamage or the m_21133_ attribute value being near zero is enough. This
     * method only answers the question and records no mark; marking is left to the caller.
     */
    public static boolean shouldPromoteEpicFightContact(Player player, float baseDamage) {
        return player != null
                && ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()
                && !player.m_9236_().f_46443_
                && !player.m_5833_()
                && (baseDamage <= ZERO_EPSILON || player.m_21133_(Attributes.f_22281_) <= ZERO_EPSILON)
                && isWeakWeaponContact(player);
    }

    /**
     * Unlike the player checks, this never looks at a held item. It needs a LivingEntity target,
     * both entities passing m_6084_(), and the mob's attribute at or below the threshold.
     */
    public static boolean shouldPromoteMobContact(Mob mob, Entity target) {
        return mob != null
                && target instanceof LivingEntity livingTarget
                && livingTarget.m_6084_()
                && mob.m_6084_()
                && !mob.m_9236_().f_46443_
                && ObviLinConfig.ENABLE_BODY_DAMAGE_DEFENSE_DAMAGE.get()
                && mob.m_21023_(MobEffects.f_19613_)
                && mob.m_21133_(Attributes.f_22281_) <= ZERO_EPSILON;
    }

    /**
     * Overwrites any earlier mark, which pushes its expiry forward.
     */
    public static void mark(LivingEntity attacker) {
        if (attacker == null || attacker.m_9236_().f_46443_) {
            return;
        }
        PROMOTED_UNTIL.put(attacker, attacker.m_9236_().m_46467_() + MARK_LIFETIME_TICKS);
    }

    /**
     * Both m_7639_() and m_7640_() of the source must be the attacker itself, compared by
     * identity, before the mark is checked.
     */
    public static boolean matches(LivingEntity attacker, DamageSource source) {
        if (attacker == null
                || source == null
                || source.m_7639_() != attacker
                || source.m_7640_() != attacker) {
            return false;
        }
        return isPending(attacker);
    }

    /**
     * Removes an expired mark as it goes. A mark that has not expired still fails if the attacker
     * no longer counts as a weak contact, though in that case the mark is kept.
     */
    public static boolean isPending(LivingEntity attacker) {
        if (attacker == null) {
            return false;
        }
        Long until = PROMOTED_UNTIL.get(attacker);
        if (until == null) {
            return false;
        }
        if (attacker.m_9236_().m_46467_() > until) {
            PROMOTED_UNTIL.remove(attacker);
            return false;
        }
        return isWeakContact(attacker);
    }

    /**
     * Does nothing if no mark is stored for the attacker.
     */
    public static void consume(LivingEntity attacker) {
        if (attacker != null) {
            PROMOTED_UNTIL.remove(attacker);
        }
    }

    /**
     * Needs the f_19613_ effect and a main-hand stack whose m_41619_() is false. The stack then
     * counts if its category is not FALLBACK, or if it is FALLBACK but its resolved attack damage
     * exceeds 1.000001; a FALLBACK item at exactly 1.0 does not count.
     */
    private static boolean isWeakWeaponContact(LivingEntity attacker) {
        if (!attacker.m_21023_(MobEffects.f_19613_)) {
            return false;
        }
        ItemStack weapon = attacker.m_21205_();
        if (weapon.m_41619_()) {
            return false;
        }
        WeaponCategory category = WeaponStatsResolver.resolveCategory(weapon);
        return category != WeaponCategory.FALLBACK
                || WeaponStatsResolver.resolveItemAttackDamage(weapon, 0.0F) > 1.000001;
    }

    /**
     * Mobs need only the effect, while other attackers must also pass the weapon check.
     */
    private static boolean isWeakContact(LivingEntity attacker) {
        if (attacker instanceof Mob) {
            return attacker.m_21023_(MobEffects.f_19613_);
        }
        return isWeakWeaponContact(attacker);
    }
}
