/*
 * Turns a hit or an item stack into WeaponStats (body damage, defense damage, bleeding flags,
 * category and stamina and stun multipliers). resolve(DamageSource, float) picks a path from the
 * direct entity and the attacker. It checks one fixed entity type first, then a launcher stack
 * stored in the projectile's persistent data, then launchers on the shooter for arrows, then the
 * attacker's held item, and finally natural-attack or fallback stats when that hand is empty. Item
 * stats come from a data override when one exists; otherwise a category found through config, tags
 * and compat lookups is scaled by a material profile and the item's attack damage, and config
 * overrides and durability are applied last. captureProjectileWeapon writes the launcher once per
 * projectile, and later resolves read that stored stack before looking at what the shooter holds
 * now.
 */
package com.obvilin.combat;

import com.google.common.collect.Multimap;
import com.obvilin.compat.VankoCraftEquipmentCompat;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ObviLinTags;
import com.obvilin.data.WeaponStatOverrideLoader;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponStatsResolver {
    /**
     * Limits for every category-derived value in fromCategory; stats taken from a data or config
     * override skip fromCategory and are not held to these caps.
     */
    private static final double AUTO_BODY_DAMAGE_CAP = 16.0D;
    private static final double AUTO_DEFENSE_DAMAGE_CAP = 12.0D;

    /**
     * materialScale raises (curve scale / material multiplier) to this power and clamps the result
     * to [0.75, 1.75]. For example, a material multiplier of 1.0 and a curve scale of 2.0 give
     * 2^0.55 ≈ 1.46, while a curve scale of 0.4 gives ≈ 0.60, which is raised to 0.75.
     */
    private static final double MATERIAL_ORIGINAL_DAMAGE_CORRECTION_EXPONENT = 0.55D;
    private static final double MATERIAL_ORIGINAL_DAMAGE_MIN_CORRECTION = 0.75D;
    private static final double MATERIAL_ORIGINAL_DAMAGE_MAX_CORRECTION = 1.75D;

    /**
     * Persistent-data key for the single stored launcher stack; every read and write checks it as
     * compound type 10.
     */
    private static final String PROJECTILE_WEAPON_STACK_TAG = "ObviLinProjectileWeaponStack";
    private static final String FALLEN_KNIGHT_ID = "nightfall_invade:fallen_knight";
    /**
     * normalizeAttackerWeapon uses these so the entity with FALLEN_KNIGHT_ID never deals more than
     * a heavy sword's base body and defense damage, however strong its held item scales.
     */
    private static final double FALLEN_KNIGHT_BODY_DAMAGE_CAP = WeaponCategory.HEAVY_SWORD.baseBodyDamage();
    private static final double FALLEN_KNIGHT_DEFENSE_DAMAGE_CAP = WeaponCategory.HEAVY_SWORD.baseDefenseDamage();

    private WeaponStatsResolver() {
    }

    /**
     * Branch order matters: the f_20498_ type check comes before any capture lookup, and a
     * captured launcher wins over the shooter's current hands, so switching items after firing
     * does not change the projectile's stats.
     */
    public static WeaponStats resolve(DamageSource source, float originalDamage) {
        Entity direct = source.m_7640_();
        // Fixed stats that skip fromCategory and its caps: 16 body / 46 defense when the
        // reflective isDangerous call returns true, otherwise 14 / 34, with no bleeding and the
        // FALLBACK category.
        if (direct != null && direct.m_6095_() == EntityType.f_20498_) {
            boolean dangerous = isDangerousWitherSkull(direct);
            return new WeaponStats(dangerous ? 16.0D : 14.0D, dangerous ? 46.0D : 34.0D, false, WeaponCategory.FALLBACK);
        }

        // Returns EMPTY for a null direct entity, a missing tag or unreadable NBT, so those cases
        // fall through to the checks below.
        ItemStack capturedWeapon = capturedProjectileWeapon(direct);
        if (!capturedWeapon.m_41619_()) {
            return resolveProjectile(capturedWeapon, originalDamage);
        }

        if (direct instanceof AbstractArrow) {
            if (direct instanceof ThrownTrident) {
                // Raising the damage to TRIDENT's reference damage makes the curve ratio at least
                // 1, so an untracked trident always scales by at least 1.0.
                return fromCategory(WeaponCategory.TRIDENT, null, Math.max(originalDamage, WeaponCategory.TRIDENT.referenceDamage()));
            }
            // For an arrow with no capture, the first launcher-category stack on the shooter is
            // resolved through the item path.
            if (source.m_7639_() instanceof LivingEntity shooter) {
                ItemStack projectileWeapon = projectileWeapon(shooter);
                if (!projectileWeapon.m_41619_()) {
                    return resolve(projectileWeapon, originalDamage);
                }
            }
            // With no launcher found, the arrow is treated as a BOW hit, with damage raised to the
            // bow's reference damage.
            WeaponCategory projectileCategory = WeaponCategory.BOW;
            return fromCategory(projectileCategory, null, Math.max(originalDamage, projectileCategory.referenceDamage()));
        }
        // With an empty m_21205_ stack the order is: summon servants, then players (unarmed only
        // when the player is also the direct entity), then natural mob contact, then fallback.
        if (source.m_7639_() instanceof LivingEntity attacker) {
            ItemStack stack = attacker.m_21205_();
            if (stack.m_41619_()) {
                WeaponStats goetyWeapon = goetyServantWeapon(source, attacker, originalDamage);
                if (goetyWeapon != null) {
                    return goetyWeapon;
                }
                if (attacker instanceof Player) {
                    return direct == attacker ? unarmed((Player) attacker, originalDamage) : fallback(originalDamage);
                }
                if (isNaturalMobAttack(attacker, direct)) {
                    return resolveDirectCreatureContact(attacker, originalDamage);
                }
                return fallback(originalDamage);
            }
            // A held item is resolved like any stack and then capped for the fallen knight.
            return normalizeAttackerWeapon(attacker, resolve(stack, originalDamage));
        }

        // Damage with no living source, such as environmental damage, gets fallback stats scaled
        // by the raw amount.
        return fallback(originalDamage);
    }

    /**
     * Applies only to the goety:summon damage type. The category comes from the attacker's
     * lower-cased simple class name; "blackguard" is checked first, so a name containing both
     * words gets HAMMER. Damage is raised to 55% of the category's reference damage: for a
     * reference of 8 and a raw 2, max(2, 4.4) = 4.4.
     */
    private static WeaponStats goetyServantWeapon(DamageSource source, LivingEntity attacker, float originalDamage) {
        if (!isDamageType(source, "goety", "summon") || attacker == null) {
            return null;
        }
        String className = attacker.getClass().getSimpleName().toLowerCase(Locale.ROOT);
        WeaponCategory category;
        if (className.contains("blackguard")) {
            category = WeaponCategory.HAMMER;
        } else if (className.contains("vanguard")) {
            category = WeaponCategory.SPEAR;
        } else {
            return null;
        }
        return fromCategory(category, null, Math.max(Math.max(0.1F, originalDamage), category.referenceDamage() * 0.55D));
    }

    private static boolean isDamageType(DamageSource source, String namespace, String path) {
        if (source == null) {
            return false;
        }
        // A damage type holder without a resource key yields null, and the check returns false.
        ResourceLocation id = source.m_269150_().m_203543_().map(key -> key.m_135782_()).orElse(null);
        return id != null && namespace.equals(id.m_135827_()) && path.equals(id.m_135815_());
    }

    /**
     * Entities other than the fallen knight, and null inputs, are returned unchanged. The fallen
     * knight keeps every field except body and defense, which are capped at the heavy-sword base
     * values, and the stamina multiplier, which is capped at 0.85.
     */
    public static WeaponStats normalizeAttackerWeapon(LivingEntity attacker, WeaponStats stats) {
        if (attacker == null || stats == null || !FALLEN_KNIGHT_ID.equals(entityId(attacker))) {
            return stats;
        }
        return new WeaponStats(
                Math.min(FALLEN_KNIGHT_BODY_DAMAGE_CAP, stats.bodyDamage()),
                Math.min(FALLEN_KNIGHT_DEFENSE_DAMAGE_CAP, stats.defenseDamage()),
                stats.bleedingCapable(),
                stats.category(),
                stats.bleedingExplicitlyDisabled(),
                Math.min(0.85D, stats.staminaDamageMultiplier()),
                stats.stunMultiplier(),
                stats.naturalAttackType());
    }

    private static String entityId(LivingEntity entity) {
        // Gives the "namespace:path" registry string that is compared with FALLEN_KNIGHT_ID.
        return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
    }

    /**
     * The first capture is kept: if the tag already exists, nothing is overwritten. Which stack is
     * stored depends on the projectile kind: a trident stores the first TRIDENT-category stack, an
     * arrow stores the first ranged launcher, and anything else stores the first stack that is
     * flagged for capture or has a non-FALLBACK category.
     */
    public static void captureProjectileWeapon(Entity projectile, LivingEntity shooter) {
        if (projectile == null || shooter == null || !isCaptureEligibleProjectile(projectile, shooter)) {
            return;
        }
        CompoundTag data = projectile.getPersistentData();
        // 10 is the NBT compound tag type
        if (data.m_128425_(PROJECTILE_WEAPON_STACK_TAG, 10)) {
            return;
        }

        ItemStack weapon;
        if (projectile instanceof ThrownTrident) {
            weapon = projectileWeapon(shooter, WeaponCategory.TRIDENT);
        } else if (projectile instanceof AbstractArrow) {
            weapon = projectileWeapon(shooter);
        } else {
            weapon = thrownProjectileWeapon(shooter);
        }
        // The overload rechecks the tag and ignores an empty stack, so when no weapon is found
        // nothing is written and a later call can still capture.
        captureProjectileWeapon(projectile, weapon);
    }

    /**
     * Captures a known launcher stack, such as a mounted weapon's, with the same first-capture
     * rule.
     */
    public static void captureProjectileWeapon(Entity projectile, ItemStack weapon) {
        // A null or empty weapon stores nothing and leaves the projectile free for a later
        // capture.
        if (projectile == null || weapon == null || weapon.m_41619_()) {
            return;
        }
        CompoundTag data = projectile.getPersistentData();
        if (data.m_128425_(PROJECTILE_WEAPON_STACK_TAG, 10)) {
            return;
        }
        // The stored form is this snapshot with m_41764_(1) applied, written as a compound that
        // capturedProjectileWeapon later reads back.
        ItemStack snapshot = weapon.m_41777_();
        snapshot.m_41764_(1);
        data.m_128365_(PROJECTILE_WEAPON_STACK_TAG, snapshot.m_41739_(new CompoundTag()));
    }

    /**
     * Arrows and classes under the two checked package prefixes are always eligible. Other
     * projectiles qualify only when one of the shooter's three stacks (m_21211_, m_21205_,
     * m_21206_) is a launcher, a trident, or flagged capturesProjectiles.
     */
    private static boolean isCaptureEligibleProjectile(Entity projectile, LivingEntity shooter) {
        if (projectile instanceof AbstractArrow || isTinkersProjectile(projectile)) {
            return true;
        }
        return isRangedLauncher(shooter.m_21211_())
                || isRangedLauncher(shooter.m_21205_())
                || isRangedLauncher(shooter.m_21206_())
                || WeaponStatOverrideLoader.capturesProjectiles(shooter.m_21211_())
                || WeaponStatOverrideLoader.capturesProjectiles(shooter.m_21205_())
                || WeaponStatOverrideLoader.capturesProjectiles(shooter.m_21206_());
    }

    /**
     * TRIDENT is added explicitly beside isRangedLauncher() so that thrown tridents make the
     * shooter eligible.
     */
    private static boolean isRangedLauncher(ItemStack stack) {
        WeaponCategory category = resolveCategory(stack);
        return category.isRangedLauncher() || category == WeaponCategory.TRIDENT;
    }

    /**
     * A data override replaces category, material and curve scaling, and the caps with them;
     * config overrides and durability still apply to both branches.
     */
    public static WeaponStats resolve(ItemStack stack, float originalDamage) {
        WeaponStats stats = WeaponStatOverrideLoader.resolve(stack).orElse(null);
        if (stats == null) {
            WeaponCategory category = resolveCategory(stack);
            MaterialProfile material = MaterialProfile.resolve(stack);
            stats = fromCategory(category, material, resolveItemAttackDamage(stack, originalDamage));
        }
        return applyItemOverridesAndDurability(stack, stats);
    }

    /**
     * Same flow as the item resolve, but it consults the loader's projectile-specific override
     * table first.
     */
    public static WeaponStats resolveProjectile(ItemStack stack, float originalDamage) {
        WeaponStats stats = WeaponStatOverrideLoader.resolveProjectile(stack).orElse(null);
        if (stats == null) {
            WeaponCategory category = resolveCategory(stack);
            MaterialProfile material = MaterialProfile.resolve(stack);
            stats = fromCategory(category, material, resolveItemAttackDamage(stack, originalDamage));
        }
        return applyItemOverridesAndDurability(stack, stats);
    }

    /**
     * A config override fully replaces body, defense, stamina and stun. Bleeding and category
     * change only when they are non-null, and a set bleeding flag also makes
     * bleedingExplicitlyDisabled its negation. naturalAttackType is always kept.
     */
    private static WeaponStats applyItemOverridesAndDurability(ItemStack stack, WeaponStats stats) {
        WeaponStatOverrideLoader.NumericOverride configOverride = WeaponStatOverrideLoader.resolveConfig(stack).orElse(null);
        if (configOverride != null) {
            stats = new WeaponStats(
                    configOverride.bodyDamage(),
                    configOverride.defenseDamage(),
                    configOverride.bleedingCapable() != null ? configOverride.bleedingCapable() : stats.bleedingCapable(),
                    configOverride.category() != null ? configOverride.category() : stats.category(),
                    configOverride.bleedingCapable() != null ? !configOverride.bleedingCapable() : stats.bleedingExplicitlyDisabled(),
                    configOverride.staminaDamageMultiplier(),
                    configOverride.stunMultiplier(),
                    stats.naturalAttackType());
        }
        // Applied after the overrides, so worn items lose damage even when overridden: an override
        // body of 10 at effectiveness 0.5 gives 5. Only body and defense are scaled.
        double effectiveness = DurabilityUtil.effectiveness(stack);
        return new WeaponStats(
                stats.bodyDamage() * effectiveness,
                stats.defenseDamage() * effectiveness,
                stats.bleedingCapable(),
                stats.category(),
                stats.bleedingExplicitlyDisabled(),
                stats.staminaDamageMultiplier(),
                stats.stunMultiplier(),
                stats.naturalAttackType());
    }

    /**
     * Reads only the category's flag, so bleeding settings from the config or data overrides are
     * not considered here.
     */
    public static boolean isBleedingCapable(ItemStack stack) {
        return resolveCategory(stack).bleedingCapable();
    }

    private static WeaponStats unarmed(Player attacker, float originalDamage) {
        // Body damage comes from the configured unarmed value, the raw hit and the attacker's
        // Attributes.f_22281_ value; defense damage follows as a fixed ratio of body damage.
        double bodyDamage = UnarmedAttackPolicy.scaleConfiguredDamage(
                ObviLinConfig.UNARMED_LOCALIZED_DAMAGE.get(),
                originalDamage,
                attacker.m_21133_(Attributes.f_22281_));
        return new WeaponStats(
                bodyDamage,
                bodyDamage * NaturalAttackType.UNARMED.defenseDamageRatio(),
                false,
                WeaponCategory.FALLBACK,
                false,
                NaturalAttackType.UNARMED.staminaMultiplier(),
                NaturalAttackType.UNARMED.stunMultiplier(),
                NaturalAttackType.UNARMED);
    }

    private static WeaponStats naturalAttack(LivingEntity attacker, float originalDamage) {
        NaturalAttackType type = NaturalAttackType.resolve(attacker);
        // Raw mob damage is first passed through the configured curve, and the attack type then
        // scales it per attacker.
        double bodyDamage = type.scaleDamage(normalizeNaturalAttackDamage(originalDamage), attacker);
        return new WeaponStats(
                bodyDamage,
                bodyDamage * type.defenseDamageRatio(),
                type.bleedingCapable(),
                WeaponCategory.FALLBACK,
                false,
                type.staminaMultiplier(),
                type.stunMultiplier(),
                type);
    }

    public static WeaponStats resolveNaturalAttack(LivingEntity attacker, float originalDamage) {
        return naturalAttack(attacker, originalDamage);
    }

    /**
     * Entity types tagged with a virtual weapon behave like that weapon; MobDamageRules can still
     * change either result.
     */
    public static WeaponStats resolveDirectCreatureContact(LivingEntity attacker, float originalDamage) {
        WeaponStats virtualWeapon = virtualWeaponAttack(attacker, originalDamage);
        WeaponStats resolved = virtualWeapon != null ? virtualWeapon : naturalAttack(attacker, originalDamage);
        return MobDamageRules.applyNaturalOverrides(attacker, resolved);
    }

    private static WeaponStats virtualWeaponAttack(LivingEntity attacker, float originalDamage) {
        WeaponCategory category;
        // Tags are checked in this order and the first match wins, so a type tagged both heavy
        // sword and sword is treated as HEAVY_SWORD.
        if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_HEAVY_SWORD)) {
            category = WeaponCategory.HEAVY_SWORD;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_HEAVY_AXE)) {
            category = WeaponCategory.HEAVY_AXE;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_HAMMER)) {
            category = WeaponCategory.HAMMER;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_SPEAR)) {
            category = WeaponCategory.SPEAR;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_AXE)) {
            category = WeaponCategory.AXE;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_STAFF)) {
            category = WeaponCategory.STAFF;
        } else if (attacker.m_6095_().m_204039_(ObviLinTags.VIRTUAL_WEAPON_SWORD)) {
            category = WeaponCategory.SWORD;
        } else {
            return null;
        }
        // Uses the same floor of 55% of reference damage as the summon servants, so weak mobs
        // still hit with a noticeable share of the weapon's strength.
        return fromCategory(category, null, Math.max(Math.max(0.1F, originalDamage), category.referenceDamage() * 0.55D));
    }

    public static double normalizeNaturalAttackDamage(double originalDamage) {
        // Every curve parameter is read from config on each call, so a config change applies on
        // the next hit.
        return NaturalDamageCurve.normalize(
                originalDamage,
                ObviLinConfig.MOB_NATURAL_REFERENCE_RAW_DAMAGE.get(),
                ObviLinConfig.MOB_NATURAL_REFERENCE_LOCALIZED_DAMAGE.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_BALANCE_MULTIPLIER.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_CURVE_EXPONENT.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_CAP.get(),
                ObviLinConfig.ENABLE_MOB_NATURAL_DAMAGE_CURVE.get());
    }

    public static boolean isNaturalMobAttack(LivingEntity attacker, Entity directEntity) {
        // Counts only non-player contact hits, where the attacker is the direct entity, with an
        // empty m_21205_ stack.
        return attacker != null && !(attacker instanceof Player) && directEntity == attacker && attacker.m_21205_().m_41619_();
    }

    private static WeaponStats fallback(float originalDamage) {
        // Negative damage becomes 0, which makes the curve scale 0 and both damage values 0.
        return fromCategory(WeaponCategory.FALLBACK, null, Math.max(0.0D, originalDamage));
    }

    private static WeaponStats fromCategory(WeaponCategory category, MaterialProfile material, double attackDamage) {
        // Without a material, the curve alone sets the scale. The caps apply after scaling: a base
        // body of 10 at scale 2 gives 20, which is cut to 16.
        double scale = material == null
                ? nonlinearScale(category, attackDamage)
                : materialScale(category, material, attackDamage);

        double bodyDamage = Math.min(AUTO_BODY_DAMAGE_CAP, category.baseBodyDamage() * scale);
        double defenseDamage = Math.min(AUTO_DEFENSE_DAMAGE_CAP, category.baseDefenseDamage() * scale);

        return new WeaponStats(bodyDamage, defenseDamage, category.bleedingCapable(), category);
    }

    private static double materialScale(WeaponCategory category, MaterialProfile material, double attackDamage) {
        double materialScale = material.damageMultiplier();
        double attackDamageScale = nonlinearScale(category, attackDamage);

        // When the multiplier or curve scale is not positive, or the damage is near zero, the raw
        // material multiplier is used without correction.
        if (materialScale <= 0.0D || attackDamage <= 1.0E-6D || attackDamageScale <= 0.0D) {
            return materialScale;
        }

        double correction = Math.pow(attackDamageScale / materialScale, MATERIAL_ORIGINAL_DAMAGE_CORRECTION_EXPONENT);
        correction = clamp(correction, MATERIAL_ORIGINAL_DAMAGE_MIN_CORRECTION, MATERIAL_ORIGINAL_DAMAGE_MAX_CORRECTION);

        return materialScale * correction;
    }

    // Saturating curve: 1.0 at the category's reference damage, approaching maxScale for larger damage.
    private static double nonlinearScale(WeaponCategory category, double attackDamage) {
        double ratio = Math.max(0.0D, attackDamage) / category.referenceDamage();
        double maxScale = category.maxScale();
        // k is chosen so that at a ratio of 1 the result is exactly 1. With maxScale 2, k = ln 2:
        // ratio 2 gives 1.5 and ratio 0.5 gives ≈ 0.59. A finite k needs maxScale > 1, and the
        // ratio needs a non-zero reference damage.
        double k = -Math.log(1.0D - (1.0D / maxScale));
        return maxScale * (1.0D - Math.exp(-k * ratio));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Precedence runs: config category, data override category, mod tags in the order listed,
     * vanilla tags and items, vanilla hoes and shovels as STAFF, the compat lookup, then FALLBACK.
     * The narrower tags come first, so a stack tagged both PIERCING_DAGGER and DAGGER resolves to
     * PIERCING_DAGGER.
     */
    public static WeaponCategory resolveCategory(ItemStack stack) {
        WeaponStatOverrideLoader.NumericOverride configOverride = WeaponStatOverrideLoader.resolveConfig(stack).orElse(null);
        if (configOverride != null && configOverride.category() != null) {
            return configOverride.category();
        }
        WeaponStats dataOverride = WeaponStatOverrideLoader.resolve(stack).orElse(null);
        if (dataOverride != null) {
            return dataOverride.category();
        }

        if (stack.m_204117_(ObviLinTags.HEAVY_SWORD)) return WeaponCategory.HEAVY_SWORD;
        if (stack.m_204117_(ObviLinTags.PIERCING_DAGGER)) return WeaponCategory.PIERCING_DAGGER;
        if (stack.m_204117_(ObviLinTags.DAGGER)) return WeaponCategory.DAGGER;
        if (stack.m_204117_(ObviLinTags.ARMOR_PIERCING_POLEARM)) return WeaponCategory.ARMOR_PIERCING_POLEARM;
        if (stack.m_204117_(ObviLinTags.HEAVY_AXE)) return WeaponCategory.HEAVY_AXE;
        if (stack.m_204117_(ObviLinTags.SPEAR)) return WeaponCategory.SPEAR;
        if (stack.m_204117_(ObviLinTags.THRUSTING_SWORD)) return WeaponCategory.THRUSTING_SWORD;
        if (stack.m_204117_(ObviLinTags.RAPIER)) return WeaponCategory.RAPIER;
        if (stack.m_204117_(ObviLinTags.HAMMER)) return WeaponCategory.HAMMER;
        if (stack.m_204117_(ObviLinTags.STAFF)) return WeaponCategory.STAFF;
        if (stack.m_204117_(ObviLinTags.SCYTHE)) return WeaponCategory.SCYTHE;
        if (stack.m_204117_(ObviLinTags.PISTOL)) return WeaponCategory.PISTOL;
        if (stack.m_204117_(ObviLinTags.RIFLE)) return WeaponCategory.RIFLE;
        // Each launcher category also matches one specific item directly, even when the stack
        // carries no tag.
        if (stack.m_204117_(ObviLinTags.BOW) || stack.m_150930_(Items.f_42411_)) return WeaponCategory.BOW;
        if (stack.m_204117_(ObviLinTags.CROSSBOW) || stack.m_150930_(Items.f_42717_)) return WeaponCategory.CROSSBOW;
        if (stack.m_204117_(ObviLinTags.TRIDENT) || stack.m_150930_(Items.f_42713_)) return WeaponCategory.TRIDENT;
        if (stack.m_204117_(ObviLinTags.PICKAXE) || stack.m_204117_(ItemTags.f_271360_)) return WeaponCategory.PICKAXE;
        if (stack.m_204117_(ObviLinTags.AXE) || stack.m_204117_(ItemTags.f_271207_)) return WeaponCategory.AXE;
        if (stack.m_204117_(ObviLinTags.SWORD) || stack.m_204117_(ItemTags.f_271388_)) return WeaponCategory.SWORD;
        if (isVanillaHoe(stack) || isVanillaShovel(stack)) return WeaponCategory.STAFF;

        WeaponCategory compatCategory = VankoCraftEquipmentCompat.resolveWeaponCategory(stack).orElse(null);
        if (compatCategory != null) {
            return compatCategory;
        }

        return WeaponCategory.FALLBACK;
    }

    /**
     * Repeats the attribute formula with an assumed base of 1: (1 + additions) × (1 + base
     * multipliers) × the product of (1 + total multiplier). For example, an addition of 6 gives 7,
     * a base multiplier of 0.5 makes that 10.5, and a total multiplier of 0.2 makes it 12.6.
     */
    public static double resolveItemAttackDamage(ItemStack stack, float fallbackDamage) {
        double base = 1.0D;
        double addition = 0.0D;
        double multiplyBase = 0.0D;
        double multiplyTotal = 1.0D;

        Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(EquipmentSlot.MAINHAND);
        // Tracks whether any modifier exists, so that modifiers netting to a low total still
        // replace fallbackDamage; only a stack with no such modifier uses the fallback.
        boolean hasAttackDamageModifier = !modifiers.get(Attributes.f_22281_).isEmpty();
        for (AttributeModifier modifier : modifiers.get(Attributes.f_22281_)) {
            switch (modifier.m_22217_()) {
                case ADDITION -> addition += modifier.m_22218_();
                case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                case MULTIPLY_TOTAL -> multiplyTotal *= (1.0D + modifier.m_22218_());
            }
        }

        double withAdditions = base + addition;
        double total = (withAdditions + withAdditions * multiplyBase) * multiplyTotal;
        // A negative result is clamped to 0, which later gives zero stats.
        return Math.max(0.0D, hasAttackDamageModifier ? total : fallbackDamage);
    }

    private static boolean isDangerousWitherSkull(Entity entity) {
        try {
            // Looks up a public no-argument method by name. Any reflective failure, including one
            // thrown inside the method, or a non-Boolean result counts as not dangerous.
            Object result = entity.getClass().getMethod("isDangerous").invoke(entity);
            return result instanceof Boolean dangerous && dangerous;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Checks the three stacks in order and returns the first whose category is a ranged launcher.
     * Empty stacks are treated as FALLBACK without resolving, and EMPTY is returned when none
     * match.
     */
    private static ItemStack projectileWeapon(LivingEntity shooter) {
        ItemStack using = shooter.m_21211_();
        WeaponCategory usingCategory = using.m_41619_() ? WeaponCategory.FALLBACK : resolveCategory(using);
        if (usingCategory.isRangedLauncher()) {
            return using;
        }

        ItemStack mainHand = shooter.m_21205_();
        WeaponCategory mainCategory = mainHand.m_41619_() ? WeaponCategory.FALLBACK : resolveCategory(mainHand);
        if (mainCategory.isRangedLauncher()) {
            return mainHand;
        }

        ItemStack offhand = shooter.m_21206_();
        WeaponCategory offhandCategory = offhand.m_41619_() ? WeaponCategory.FALLBACK : resolveCategory(offhand);
        if (offhandCategory.isRangedLauncher()) {
            return offhand;
        }

        return ItemStack.f_41583_;
    }

    /**
     * Same order, but a stack matches only on an exact category match.
     */
    private static ItemStack projectileWeapon(LivingEntity shooter, WeaponCategory requiredCategory) {
        ItemStack using = shooter.m_21211_();
        if (!using.m_41619_() && resolveCategory(using) == requiredCategory) {
            return using;
        }

        ItemStack mainHand = shooter.m_21205_();
        if (!mainHand.m_41619_() && resolveCategory(mainHand) == requiredCategory) {
            return mainHand;
        }

        ItemStack offhand = shooter.m_21206_();
        if (!offhand.m_41619_() && resolveCategory(offhand) == requiredCategory) {
            return offhand;
        }

        return ItemStack.f_41583_;
    }

    /**
     * Accepts a stack that is flagged for capture or has any non-FALLBACK category, so a melee
     * weapon held while throwing can be stored.
     */
    private static ItemStack thrownProjectileWeapon(LivingEntity shooter) {
        ItemStack using = shooter.m_21211_();
        if (!using.m_41619_() && (WeaponStatOverrideLoader.capturesProjectiles(using)
                || resolveCategory(using) != WeaponCategory.FALLBACK)) {
            return using;
        }

        ItemStack mainHand = shooter.m_21205_();
        if (!mainHand.m_41619_() && (WeaponStatOverrideLoader.capturesProjectiles(mainHand)
                || resolveCategory(mainHand) != WeaponCategory.FALLBACK)) {
            return mainHand;
        }

        ItemStack offhand = shooter.m_21206_();
        if (!offhand.m_41619_() && (WeaponStatOverrideLoader.capturesProjectiles(offhand)
                || resolveCategory(offhand) != WeaponCategory.FALLBACK)) {
            return offhand;
        }

        return ItemStack.f_41583_;
    }

    private static boolean isTinkersProjectile(Entity projectile) {
        // Matching uses the full class-name prefix, so subclasses declared in other packages do
        // not count.
        String className = projectile.getClass().getName();
        return className.startsWith("slimeknights.tconstruct.") || className.startsWith("com.pwazta.tinkersdevotion.");
    }

    private static ItemStack capturedProjectileWeapon(Entity projectile) {
        if (projectile == null) {
            return ItemStack.f_41583_;
        }
        CompoundTag data = projectile.getPersistentData();
        if (!data.m_128425_(PROJECTILE_WEAPON_STACK_TAG, 10)) {
            return ItemStack.f_41583_;
        }
        try {
            // Corrupt stored NBT that throws while parsing yields EMPTY rather than failing the
            // damage event.
            return ItemStack.m_41712_(data.m_128469_(PROJECTILE_WEAPON_STACK_TAG));
        } catch (RuntimeException ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * Returns null unless the stored stack is flagged capturesProjectiles, so callers must handle
     * null.
     */
    public static WeaponStats capturedSpecialProjectileStats(Entity projectile, float originalDamage) {
        ItemStack weapon = capturedProjectileWeapon(projectile);
        if (weapon.m_41619_() || !WeaponStatOverrideLoader.capturesProjectiles(weapon)) {
            return null;
        }
        return resolveProjectile(weapon, originalDamage);
    }

    private static boolean isVanillaHoe(ItemStack stack) {
        // Matches six specific items one by one instead of using a tag.
        return stack.m_150930_(Items.f_42424_) || stack.m_150930_(Items.f_42429_) || stack.m_150930_(Items.f_42387_)
                || stack.m_150930_(Items.f_42434_) || stack.m_150930_(Items.f_42392_) || stack.m_150930_(Items.f_42397_);
    }

    private static boolean isVanillaShovel(ItemStack stack) {
        // Like isVanillaHoe, it matches six specific items, and a match leads resolveCategory to
        // STAFF.
        return stack.m_150930_(Items.f_42421_) || stack.m_150930_(Items.f_42426_) || stack.m_150930_(Items.f_42384_)
                || stack.m_150930_(Items.f_42431_) || stack.m_150930_(Items.f_42389_) || stack.m_150930_(Items.f_42394_);
    }
}
