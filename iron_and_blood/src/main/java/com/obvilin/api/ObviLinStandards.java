/*
 * Resolves weapon, armour and entity stats through the combat and data resolvers and flattens them
 * into the nested records, with enum values turned into lowercase strings. The guard methods price
 * a blocked hit in stamina from weighted defense and body damage, config weights and scales. They
 * compare that cost with a fixed reference weapon to size the feedback sent to server players.
 */
package com.obvilin.api;

import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.BossProfileResolver;
import com.obvilin.combat.CombatCalculator;
import com.obvilin.combat.CombatFeedbackDispatcher;
import com.obvilin.combat.DefenseResolver;
import com.obvilin.combat.DurabilityUtil;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.EntityStatOverrideLoader;
import com.obvilin.data.EntityStats;
import com.obvilin.data.ObviLinTags;
import com.obvilin.standards.CreatureHealthCurve;

import java.util.OptionalDouble;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Read-only access to the resolved Iron and Blood weapon, armour and entity standards.
 */
public final class ObviLinStandards {
    private ObviLinStandards() {
    }

    /**
     * fallbackDamage is handed to WeaponStatsResolver unchanged. Both weapon and attack share
     * weaponStandard for the flattening.
     */
    public static WeaponStandard weapon(ItemStack stack, float fallbackDamage) {
        return weaponStandard(WeaponStatsResolver.resolve(stack, fallbackDamage));
    }

    public static WeaponStandard attack(DamageSource source, float fallbackDamage) {
        return weaponStandard(WeaponStatsResolver.resolve(source, fallbackDamage));
    }

    /**
     * Returns the guard or shield-block stamina impact of the given hit on the defender.
     */
    public static double guardStaminaImpact(DamageSource source, LivingEntity defender,
                                            float fallbackDamage, boolean shield) {
        WeaponStats stats = WeaponStatsResolver.resolve(source, fallbackDamage);
        // Mixes the two damage kinds with either the shield-block or the guard weights. For
        // example, defenseDamage 4 and bodyDamage 6 with weights 0.5 and 0.25 give 2 + 1.5 = 3.5.
        double weighted = shield
                ? stats.defenseDamage() * ObviLinConfig.SHIELD_BLOCK_WEIGHT_DEFENSE_DAMAGE.get()
                + stats.bodyDamage() * ObviLinConfig.SHIELD_BLOCK_WEIGHT_BODY_DAMAGE.get()
                : stats.defenseDamage() * ObviLinConfig.GUARD_WEIGHT_DEFENSE_DAMAGE.get()
                + stats.bodyDamage() * ObviLinConfig.GUARD_WEIGHT_BODY_DAMAGE.get();
        double scale = shield ? ObviLinConfig.SHIELD_BLOCK_STAMINA_SCALE.get()
                : ObviLinConfig.GUARD_STAMINA_SCALE.get();
        // The weighted value is then scaled by the chosen stamina scale, the global stamina
        // normalization and the weapon's own stamina multiplier.
        double impact = weighted * scale * CombatCalculator.localizedStatsStaminaNormalization()
                * stats.staminaDamageMultiplier();
        // A null defender skips both the shield-durability and boss adjustments, giving the bare
        // weapon impact.
        if (defender != null) {
            if (shield) {
                // Divides by shield effectiveness, floored at 0.3. Effectiveness 0.5 doubles the
                // impact, and anything at or below 0.3 multiplies it by about 3.33.
                impact *= 1.0D / Math.max(0.3D, DurabilityUtil.effectiveness(defender.m_21211_()));
            }
            impact *= BossProfileResolver.staminaDamageTakenMultiplier(defender);
        }
        // Clamps a negative result from negative weights or multipliers to zero.
        return Math.max(0.0D, impact);
    }

    /**
     * Sends guard-hit feedback to the attacking and defending players, scaled relative to an
     * iron sword hit.
     */
    public static void guardFeedback(DamageSource source, LivingEntity attacker, LivingEntity defender,
                                     float fallbackDamage, boolean shield, boolean perfect) {
        // Returns early with no feedback when source or defender is null, or when the defender's
        // m_9236_().f_46443_ flag is set.
        if (source == null || defender == null || defender.m_9236_().f_46443_) {
            return;
        }
        WeaponStats stats = WeaponStatsResolver.resolve(source, fallbackDamage);
        // Resolves the weapon stats a second time inside guardStaminaImpact, so the same source
        // and fallbackDamage must be passed to keep category and impact consistent.
        double impact = guardStaminaImpact(source, defender, fallbackDamage, shield);
        double reference = ironSwordGuardReference(shield);
        // Divides by a reference floored at 1.0E-6 to avoid dividing by zero, then clamps to
        // 0.7..1.85. Impact 3 against reference 2 gives 1.5, 10 against 2 caps at 1.85, and 0.5
        // against 2 rises to 0.7.
        double ratio = Math.max(0.7D, Math.min(1.85D, impact / Math.max(1.0E-6D, reference)));
        float perfectMultiplier = perfect ? 2.0F : 1.0F;
        // Attacker feedback starts at 20 and defender feedback at 16. For example, ratio 1.5 on a
        // perfect guard sends 60 and 48. Self-hits and non-player attackers get no attacker
        // feedback.
        if (attacker instanceof ServerPlayer attackingPlayer && attacker != defender) {
            CombatFeedbackDispatcher.guard(attackingPlayer,
                    (float) (20.0D * ratio * perfectMultiplier), stats.category());
        }
        if (defender instanceof ServerPlayer defendingPlayer) {
            CombatFeedbackDispatcher.guard(defendingPlayer,
                    (float) (16.0D * ratio * perfectMultiplier), stats.category());
        }
    }

    /**
     * Repeats the weighting of guardStaminaImpact without the defender adjustments, using the
     * Items.f_42383_ stack at fallback damage 6.0. Change both formulas together or the ratio
     * drifts.
     */
    private static double ironSwordGuardReference(boolean shield) {
        WeaponStats sword = WeaponStatsResolver.resolve(new ItemStack(Items.f_42383_), 6.0F);
        double weighted = shield
                ? sword.defenseDamage() * ObviLinConfig.SHIELD_BLOCK_WEIGHT_DEFENSE_DAMAGE.get()
                + sword.bodyDamage() * ObviLinConfig.SHIELD_BLOCK_WEIGHT_BODY_DAMAGE.get()
                : sword.defenseDamage() * ObviLinConfig.GUARD_WEIGHT_DEFENSE_DAMAGE.get()
                + sword.bodyDamage() * ObviLinConfig.GUARD_WEIGHT_BODY_DAMAGE.get();
        double scale = shield ? ObviLinConfig.SHIELD_BLOCK_STAMINA_SCALE.get()
                : ObviLinConfig.GUARD_STAMINA_SCALE.get();
        return weighted * scale * CombatCalculator.localizedStatsStaminaNormalization()
                * sword.staminaDamageMultiplier();
    }

    /**
     * Category and natural attack type are exported as lowercased enum names rather than enum
     * values.
     */
    private static WeaponStandard weaponStandard(WeaponStats stats) {
        return new WeaponStandard(stats.bodyDamage(), stats.defenseDamage(),
                stats.staminaDamageMultiplier(), stats.bleedingCapable(),
                stats.category().name().toLowerCase(), stats.naturalAttackType().name().toLowerCase());
    }

    public static ArmorStandard armor(ItemStack stack, EquipmentSlot slot) {
        ArmorResponse response = DefenseResolver.resolveItemArmorResponse(stack, slot);
        // The armour response is lowercased the same way, and condition comes from DurabilityUtil
        // for the same stack.
        return new ArmorStandard(DefenseResolver.resolveItemDefense(stack, slot), response.name().toLowerCase(), DurabilityUtil.condition(stack));
    }

    public static EntityStandard entity(LivingEntity entity) {
        // An entity with no override uses EntityStats.empty(), so every nullable stat below may be
        // null.
        EntityStats stats = EntityStatOverrideLoader.resolve(entity).orElseGet(EntityStats::empty);
        AttributeInstance maxHealthAttribute = entity.m_21051_(Attributes.f_22276_);
        OptionalDouble bossHealth = BossProfileResolver.maxHealthOverride(entity);
        // Health precedence: a boss override first, then an override maxHealth, then the
        // max-health attribute's m_22115_. entity.m_21233_() is used only when that attribute is
        // missing.
        double rawHealth = bossHealth.isPresent() ? bossHealth.getAsDouble()
                : stats.maxHealth() == null
                ? (maxHealthAttribute == null ? entity.m_21233_() : maxHealthAttribute.m_22115_())
                : stats.maxHealth();
        // The curve applies only when the config enables it and the type is not tagged
        // NORMALIZED_HEALTH_ENTITIES. LESSER_DRAGONS use exponent 0.430 in place of the configured
        // one.
        double standardizedHealth = ObviLinConfig.ENABLE_CREATURE_HEALTH_CURVE.get()
                && !entity.m_6095_().m_204039_(ObviLinTags.NORMALIZED_HEALTH_ENTITIES)
                ? CreatureHealthCurve.scale(rawHealth,
                ObviLinConfig.CREATURE_HEALTH_CURVE_THRESHOLD.get(),
                entity.m_6095_().m_204039_(ObviLinTags.LESSER_DRAGONS) ? 0.430D
                        : ObviLinConfig.CREATURE_HEALTH_CURVE_EXPONENT.get()) : rawHealth;
        // An explicit override value beats the SIZE_VARIANT_ENTITIES tag.
        boolean sizeVariants = stats.sizeVariants() != null
                ? stats.sizeVariants()
                : entity.m_6095_().m_204039_(ObviLinTags.SIZE_VARIANT_ENTITIES);
        // These checks run after the override and force size variants off even when an override
        // set them on.
        if (entity.m_6095_().m_204039_(ObviLinTags.EXCLUDED_ENTITIES)
                || BossProfileResolver.hasProfile(entity)
                || entity.m_6095_() == EntityType.f_20496_
                || entity.m_6095_() == EntityType.f_20565_) {
            sizeVariants = false;
        }
        // Only maxHealth and sizeVariants are derived here. The other stats pass through as
        // resolved, nulls included, and sizeVariants is never null from this method.
        return new EntityStandard(standardizedHealth, stats.defense(),
                stats.naturalDefense(), stats.maxStamina(),
                stats.staminaMultiplier(), sizeVariants, stats.humanoid());
    }

    public record WeaponStandard(double bodyDamage,
                                 double defenseDamage,
                                 double staminaDamageMultiplier,
                                 boolean bleedingCapable,
                                 String category,
                                 String naturalAttackType) {
    }

    public record ArmorStandard(double defense, String response, double condition) {
    }

    public record EntityStandard(double maxHealth, Double defense, Double naturalDefense, Double maxStamina,
                                 double staminaMultiplier, Boolean sizeVariants, Boolean humanoid) {
    }
}
