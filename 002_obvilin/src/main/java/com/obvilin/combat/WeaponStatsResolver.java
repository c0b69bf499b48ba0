/*
 * Turns a damage event or a held item into WeaponStats (body damage, defense damage, bleeding,
 * stamina and stun multipliers) for the combat code. resolve(DamageSource, float) chooses the
 * path: one entity type with fixed values, a launcher snapshot stored on the projectile, live
 * arrow or trident launchers, unarmed players, tagged or natural mob attacks, or the attacker's
 * held item. Item paths run through resolveCategory and fromCategory, and then
 * applyItemOverridesAndDurability, so config overrides and durability are applied last.
 * Projectiles carry state only through a compound tag in their persistent data, which
 * captureProjectileWeapon writes at launch and resolve reads on hit.
 */
package com.obvilin.combat;

import com.google.common.collect.Multimap;
import com.obvilin.compat.VankoCraftEquipmentCompat;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ObviLinTags;
import com.obvilin.data.WeaponStatOverrideLoader;

import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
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
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.HoeItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraftforge.registries.ForgeRegistries;

public final class WeaponStatsResolver {
    /**
     * Upper limits for automatically derived stats only; fromCategory applies them, while explicit
     * overrides and the fixed direct constructions below are not capped here.
     */
    private static final double AUTO_BODY_DAMAGE_CAP = 16.0D;
    private static final double AUTO_DEFENSE_DAMAGE_CAP = 12.0D;
    /**
     * Exponent that softens how far an item's own attack damage pulls the material scale; 0.55
     * makes a ratio of 2 give about a 1.46 correction rather than 2.
     */
    private static final double MATERIAL_ORIGINAL_DAMAGE_CORRECTION_EXPONENT = 0.55D;
    /**
     * Bounds on that correction, so a material multiplier can be cut to 75% or raised to 175% but
     * no further.
     */
    private static final double MATERIAL_ORIGINAL_DAMAGE_MIN_CORRECTION = 0.75D;
    private static final double MATERIAL_ORIGINAL_DAMAGE_MAX_CORRECTION = 1.75D;
    /**
     * Key under which a one-item copy of the launcher is saved in a projectile's persistent data.
     */
    private static final String PROJECTILE_WEAPON_STACK_TAG = "ObviLinProjectileWeaponStack";
    private static final String FALLEN_KNIGHT_ID = "nightfall_invade:fallen_knight";
    /**
     * These two caps read the HEAVY_SWORD category's base values during static initialisation, so
     * that entity can never out-hit an automatically scaled heavy sword.
     */
    private static final double FALLEN_KNIGHT_BODY_DAMAGE_CAP = WeaponCategory.HEAVY_SWORD.baseBodyDamage();
    private static final double FALLEN_KNIGHT_DEFENSE_DAMAGE_CAP = WeaponCategory.HEAVY_SWORD.baseDefenseDamage();

    private WeaponStatsResolver() {
    }

    /**
     * Checks run in priority order and the first match wins. For example, a tagged projectile with
     * a captured crossbow uses that snapshot even if the shooter now holds a sword, because the
     * snapshot check comes before any look at live hands.
     */
    public static WeaponStats resolve(DamageSource source, float originalDamage) {
        Entity directEntity = source.m_7640_();
        if (directEntity != null && directEntity.m_6095_() == EntityType.f_20498_) {
            // The variant that reports itself dangerous gets 16 body and 46 defense, the other 14
            // and 34; these are built directly and so skip the fromCategory caps of 16 and 12.
            boolean blue = isDangerousWitherSkull(directEntity);
            return new WeaponStats(blue ? 16.0D : 14.0D, blue ? 46.0D : 34.0D, false, WeaponCategory.FALLBACK);
        }

        // An empty result means nothing was captured, so the live-shooter checks below take over.
        ItemStack capturedWeapon = capturedProjectileWeapon(directEntity);
        if (!capturedWeapon.m_41619_()) {
            return resolveProjectile(capturedWeapon, originalDamage);
        }

        if (directEntity instanceof AbstractArrow arrow) {
            if (arrow instanceof ThrownTrident) {
                // The damage floor is the trident reference damage, so a weak trident hit still
                // scales as at least a reference-strength throw.
                return fromCategory(WeaponCategory.TRIDENT, null, Math.max(originalDamage, WeaponCategory.TRIDENT.referenceDamage()));
            }
            // With no snapshot, the launcher is looked up in the shooter's hands at hit time; if
            // none is found the arrow is treated as a plain BOW hit scaled by its own damage.
            if (source.m_7639_() instanceof LivingEntity shooter) {
                ItemStack projectileWeapon = projectileWeapon(shooter);
                if (!projectileWeapon.m_41619_()) {
                    return resolveProjectile(projectileWeapon, originalDamage);
                }
            }
            WeaponCategory projectileCategory = WeaponCategory.BOW;
            return fromCategory(projectileCategory, null, Math.max(0.0F, originalDamage));
        }

        if (source.m_7639_() instanceof LivingEntity attacker) {
            ItemStack stack = attacker.m_21205_();
            // An empty main hand sends the attack to non-item rules: the summon damage type first,
            // then players, then natural mob contact.
            if (stack.m_41619_()) {
                WeaponStats goetyWeapon = goetyServantWeapon(source, attacker, originalDamage);
                if (goetyWeapon != null) {
                    return goetyWeapon;
                }
                if (attacker instanceof Player player) {
                    // Unarmed rules apply only when the player is itself the direct entity; a
                    // player-owned non-arrow projectile falls back to generic stats.
                    return directEntity == attacker ? unarmed(player, originalDamage) : fallback(originalDamage);
                }
                if (isNaturalMobAttack(attacker, directEntity)) {
                    return resolveDirectCreatureContact(attacker, originalDamage);
                }
                return fallback(originalDamage);
            }
            // A held item is resolved like any item stack, then passed through the per-entity
            // limits in normalizeAttackerWeapon.
            return normalizeAttackerWeapon(attacker, resolve(stack, originalDamage));
        }

        return fallback(originalDamage);
    }

    /**
     * Returns null unless the damage type is goety:summon and the attacker's simple class name
     * contains one of the two markers, so the caller can go on to its other checks.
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
        // Floor of 55% of the category reference damage: with a reference of 8, a raw hit of 3
        // scales as 4.4, while a hit of 6 stays 6.
        return fromCategory(category, null, Math.max(Math.max(0.1F, originalDamage), category.referenceDamage() * 0.55D));
    }

    private static boolean isDamageType(DamageSource source, String namespace, String path) {
        if (source == null) {
            return false;
        }
        // A damage type holder with no key gives null here, and the method then reports no match.
        ResourceLocation id = source.m_269150_().m_203543_()
                .map(ResourceKey::m_135782_)
                .orElse(null);
        return id != null && namespace.equals(id.m_135827_()) && path.equals(id.m_135815_());
    }

    /**
     * Only the entity whose registry id equals FALLEN_KNIGHT_ID is changed: body and defense
     * damage are capped at heavy-sword base values and the stamina multiplier at 0.85. Every other
     * attacker, and null input, is returned untouched.
     */
    public static WeaponStats normalizeAttackerWeapon(LivingEntity attacker, WeaponStats stats) {
        if (attacker == null || stats == null) {
            return stats;
        }
        if (FALLEN_KNIGHT_ID.equals(entityId(attacker))) {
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
        return stats;
    }

    private static String entityId(LivingEntity entity) {
        // The registry key's string form is "namespace:path", the form FALLEN_KNIGHT_ID uses.
        return ForgeRegistries.ENTITY_TYPES.getKey(entity.m_6095_()).toString();
    }

    /**
     * Called when a projectile is launched. The item chosen depends on the projectile: a trident
     * needs a TRIDENT-category item, an arrow needs any ranged launcher, and any other projectile
     * takes the first held item with a category or a capture flag.
     */
    public static void captureProjectileWeapon(Entity projectile, LivingEntity shooter) {
        if (projectile == null || shooter == null || !isCaptureEligibleProjectile(projectile, shooter)) {
            return;
        }

        CompoundTag data = projectile.getPersistentData();
        // Type 10 is the NBT compound type; an existing snapshot means the first capture wins and
        // later calls leave it unchanged.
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
        if (weapon.m_41619_()) {
            return;
        }
        captureProjectileWeapon(projectile, weapon);
    }

    /**
     * The stack is copied and its count set to 1 before saving, so the stored snapshot is
     * independent of later changes to the shooter's live stack.
     */
    public static void captureProjectileWeapon(Entity projectile, ItemStack weapon) {
        if (projectile == null || weapon.m_41619_()
                || projectile.getPersistentData().m_128425_(PROJECTILE_WEAPON_STACK_TAG, 10)) {
            return;
        }

        ItemStack snapshot = weapon.m_41777_();
        snapshot.m_41764_(1);
        projectile.getPersistentData().m_128365_(PROJECTILE_WEAPON_STACK_TAG, snapshot.m_41739_(new CompoundTag()));
    }

    /**
     * Arrows and the two mod projectile families always qualify. Any other projectile qualifies
     * only if the shooter's in-use, main-hand or offhand item is a launcher, a trident, or flagged
     * to capture projectiles.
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

    private static boolean isRangedLauncher(ItemStack stack) {
        WeaponCategory category = resolveCategory(stack);
        // Tridents count here although isRangedLauncher on the category excludes them, so thrown
        // tridents are captured too.
        return category.isRangedLauncher() || category == WeaponCategory.TRIDENT;
    }

    /**
     * A data-driven override replaces the derived stats completely; otherwise stats come from
     * category, material and the item's attack damage. Config overrides and durability are applied
     * in both cases.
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
     * Categories other than BOW and CROSSBOW (for example a captured trident or thrown weapon) are
     * treated like melee items, using the item's own attack damage.
     */
    public static WeaponStats resolveProjectile(ItemStack stack, float originalDamage) {
        WeaponStats stats = WeaponStatOverrideLoader.resolveProjectile(stack).orElse(null);
        WeaponCategory category = stats == null ? resolveCategory(stack) : stats.category();
        if (category != WeaponCategory.BOW && category != WeaponCategory.CROSSBOW) {
            if (stats == null) {
                MaterialProfile material = MaterialProfile.resolve(stack);
                stats = fromCategory(category, material, resolveItemAttackDamage(stack, originalDamage));
            }
            return applyItemOverridesAndDurability(stack, stats);
        }

        // Explicit means the item has a data or config override; such values are fixed per item
        // and do not depend on the shot.
        boolean explicit = stats != null || WeaponStatOverrideLoader.resolveConfig(stack).isPresent();
        if (stats == null) {
            // Default bow or crossbow stats come from the projectile's own damage with no material
            // profile, so a stronger shot already gives higher stats.
            stats = fromCategory(category, null, Math.max(0.0F, originalDamage));
        }
        stats = applyItemOverridesAndDurability(stack, stats);
        if (explicit) {
            // Only explicit stats are multiplied by the shot-strength scale, since the default
            // path already included originalDamage; scaling both would count shot strength twice.
            double quality = RangedPowerPolicy.shotScale(category, originalDamage);
            stats = new WeaponStats(stats.bodyDamage() * quality, stats.defenseDamage() * quality,
                    stats.bleedingCapable(), category, stats.bleedingExplicitlyDisabled(),
                    stats.staminaDamageMultiplier(), stats.stunMultiplier(),
                    stats.naturalAttackType());
        }
        return stats;
    }

    /**
     * A config override replaces body, defense, stamina and stun values outright. Bleeding and
     * category change only when the override sets them, and setting bleeding to false also marks
     * it as explicitly disabled. The natural attack type always comes from the incoming stats.
     */
    private static WeaponStats applyItemOverridesAndDurability(ItemStack stack, WeaponStats stats) {
        WeaponStatOverrideLoader.NumericOverride configOverride =
                WeaponStatOverrideLoader.resolveConfig(stack).orElse(null);
        if (configOverride != null) {
            stats = new WeaponStats(
                    configOverride.bodyDamage(),
                    configOverride.defenseDamage(),
                    configOverride.bleedingCapable() == null
                            ? stats.bleedingCapable() : configOverride.bleedingCapable(),
                    configOverride.category() == null
                            ? stats.category() : configOverride.category(),
                    configOverride.bleedingCapable() == null
                            ? stats.bleedingExplicitlyDisabled() : !configOverride.bleedingCapable(),
                    configOverride.staminaDamageMultiplier(),
                    configOverride.stunMultiplier(),
                    stats.naturalAttackType());
        }
        // Durability scales only body and defense damage, and it is applied after overrides so
        // configured values wear down too.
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
     * The answer comes from the resolved category's default bleeding flag alone, not from any
     * override's bleeding setting.
     */
    public static boolean isBleedingCapable(ItemStack stack) {
        return resolveCategory(stack).bleedingCapable();
    }

    private static WeaponStats unarmed(Player attacker, float originalDamage) {
        // The configured unarmed damage is scaled using both the hit's raw damage and the player's
        // current attack-damage attribute value.
        double bodyDamage = UnarmedAttackPolicy.scaleConfiguredDamage(
                ObviLinConfig.UNARMED_LOCALIZED_DAMAGE.get(),
                originalDamage,
                attacker.m_21133_(Attributes.f_22281_));
        return new WeaponStats(
                bodyDamage,
                bodyDamage * NaturalAttackType.UNARMED.defenseDamageRatio(),
                false, WeaponCategory.FALLBACK, false,
                NaturalAttackType.UNARMED.staminaMultiplier(),
                NaturalAttackType.UNARMED.stunMultiplier(),
                NaturalAttackType.UNARMED);
    }

    private static WeaponStats naturalAttack(LivingEntity attacker, float originalDamage) {
        NaturalAttackType type = NaturalAttackType.resolve(attacker);
        // Raw mob damage first goes through the configurable curve, then through the per-type
        // scaling for this attacker.
        double bodyDamage = type.scaleDamage(
                normalizeNaturalAttackDamage(originalDamage),
                attacker);
        return new WeaponStats(
                bodyDamage,
                bodyDamage * type.defenseDamageRatio(),
                type.bleedingCapable(), WeaponCategory.FALLBACK, false,
                type.staminaMultiplier(), type.stunMultiplier(), type);
    }

    public static WeaponStats resolveNaturalAttack(LivingEntity attacker, float originalDamage) {
        return naturalAttack(attacker, originalDamage);
    }

    /**
     * A tagged virtual weapon takes priority over the natural attack type; whichever is chosen,
     * per-mob natural overrides are applied afterwards.
     */
    public static WeaponStats resolveDirectCreatureContact(LivingEntity attacker, float originalDamage) {
        WeaponStats virtualWeapon = virtualWeaponAttack(attacker, originalDamage);
        WeaponStats resolved = virtualWeapon != null ? virtualWeapon : naturalAttack(attacker, originalDamage);
        return MobDamageRules.applyNaturalOverrides(attacker, resolved);
    }

    /**
     * Tags are tested from heaviest to lightest and the first match wins, so an entity tagged both
     * HEAVY_SWORD and SWORD is treated as a heavy sword. With no matching tag this returns null.
     */
    private static WeaponStats virtualWeaponAttack(LivingEntity attacker, float originalDamage) {
        WeaponCategory category;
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
        // Same 55%-of-reference floor as summoned servants: with a reference of 10, a raw hit of 2
        // scales as 5.5.
        return fromCategory(category, null, Math.max(Math.max(0.1F, originalDamage), category.referenceDamage() * 0.55D));
    }

    public static double normalizeNaturalAttackDamage(double originalDamage) {
        // All curve parameters, including whether the curve is enabled at all, are read from
        // config on every call, so config changes apply without restarting.
        return NaturalDamageCurve.normalize(
                originalDamage,
                ObviLinConfig.MOB_NATURAL_REFERENCE_RAW_DAMAGE.get(),
                ObviLinConfig.MOB_NATURAL_REFERENCE_LOCALIZED_DAMAGE.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_BALANCE_MULTIPLIER.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_CURVE_EXPONENT.get(),
                ObviLinConfig.MOB_NATURAL_DAMAGE_CAP.get(),
                ObviLinConfig.ENABLE_MOB_NATURAL_DAMAGE_CURVE.get());
    }

    /**
     * True only for a non-player attacker that hits with its own body and an empty main hand.
     */
    public static boolean isNaturalMobAttack(LivingEntity attacker, Entity directEntity) {
        return attacker != null
                && !(attacker instanceof Player)
                && directEntity == attacker
                && attacker.m_21205_().m_41619_();
    }

    private static WeaponStats fallback(float originalDamage) {
        return fromCategory(WeaponCategory.FALLBACK, null, Math.max(0.0D, originalDamage));
    }

    /**
     * With no material the scale comes only from the damage curve. The result is capped
     * afterwards: a base body damage of 8 at scale 1.5 gives 12, while at scale 2.5 it would be 20
     * and is cut to 16.
     */
    private static WeaponStats fromCategory(WeaponCategory category, MaterialProfile material, double attackDamage) {
        double scale = material == null ? nonlinearScale(category, attackDamage)
                : materialScale(category, material, attackDamage);
        double bodyDamage = Math.min(AUTO_BODY_DAMAGE_CAP, category.baseBodyDamage() * scale);
        double defenseDamage = Math.min(AUTO_DEFENSE_DAMAGE_CAP, category.baseDefenseDamage() * scale);
        return new WeaponStats(bodyDamage, defenseDamage, category.bleedingCapable(), category);
    }

    /**
     * The material multiplier is the main scale, and the item's own damage only nudges it. For
     * example, with a multiplier of 1.2 and a curve scale of 0.6 the ratio is 0.5, 0.5^0.55 is
     * about 0.68, which is clamped to 0.75, giving 0.9.
     */
    private static double materialScale(WeaponCategory category, MaterialProfile material, double attackDamage) {
        double materialScale = material.damageMultiplier();
        double attackDamageScale = nonlinearScale(category, attackDamage);
        // A non-positive multiplier, a near-zero attack damage or a zero curve scale would make
        // the ratio or its power meaningless, so the raw multiplier is returned unchanged.
        if (materialScale <= 0.0D || attackDamage <= 0.000001D || attackDamageScale <= 0.0D) {
            return materialScale;
        }

        double correction = Math.pow(attackDamageScale / materialScale, MATERIAL_ORIGINAL_DAMAGE_CORRECTION_EXPONENT);
        correction = clamp(correction, MATERIAL_ORIGINAL_DAMAGE_MIN_CORRECTION, MATERIAL_ORIGINAL_DAMAGE_MAX_CORRECTION);
        return materialScale * correction;
    }

    // Saturating curve: yields 1.0 at the category's reference damage and approaches maxScale.
    private static double nonlinearScale(WeaponCategory category, double attackDamage) {
        // Negative damage counts as zero, and the category's reference damage must be non-zero.
        double ratio = Math.max(0.0D, attackDamage) / category.referenceDamage();
        double maxScale = category.maxScale();
        // k is chosen so that a ratio of 1 gives exactly 1.0; maxScale must be above 1 for k to be
        // finite. With maxScale 2, k = ln 2, so a ratio of 1 gives 2*(1-0.5) = 1.0, a ratio of 2
        // gives 1.5, and a ratio of 0 gives 0.
        double k = -Math.log(1.0D - 1.0D / maxScale);
        return maxScale * (1.0D - Math.exp(-k * ratio));
    }

    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The first match wins, in this order: config category, data override, the mod's own tags
     * (specific kinds before general ones, such as PIERCING_DAGGER before DAGGER), vanilla hoes
     * and shovels, the compat lookup, vanilla item tags, then item classes. Moving a check changes
     * the result for items that match more than one rule.
     */
    public static WeaponCategory resolveCategory(ItemStack stack) {
        WeaponStatOverrideLoader.NumericOverride configOverride =
                WeaponStatOverrideLoader.resolveConfig(stack).orElse(null);
        if (configOverride != null && configOverride.category() != null) {
            return configOverride.category();
        }

        WeaponStats dataOverride = WeaponStatOverrideLoader.resolve(stack).orElse(null);
        if (dataOverride != null) {
            return dataOverride.category();
        }

        if (stack.m_204117_(ObviLinTags.HEAVY_SWORD)) {
            return WeaponCategory.HEAVY_SWORD;
        }
        if (stack.m_204117_(ObviLinTags.PIERCING_DAGGER)) {
            return WeaponCategory.PIERCING_DAGGER;
        }
        if (stack.m_204117_(ObviLinTags.DAGGER)) {
            return WeaponCategory.DAGGER;
        }
        if (stack.m_204117_(ObviLinTags.ARMOR_PIERCING_POLEARM)) {
            return WeaponCategory.ARMOR_PIERCING_POLEARM;
        }
        if (stack.m_204117_(ObviLinTags.HEAVY_AXE)) {
            return WeaponCategory.HEAVY_AXE;
        }
        if (stack.m_204117_(ObviLinTags.SPEAR)) {
            return WeaponCategory.SPEAR;
        }
        if (stack.m_204117_(ObviLinTags.THRUSTING_SWORD)) {
            return WeaponCategory.THRUSTING_SWORD;
        }
        if (stack.m_204117_(ObviLinTags.RAPIER)) {
            return WeaponCategory.RAPIER;
        }
        if (stack.m_204117_(ObviLinTags.HAMMER)) {
            return WeaponCategory.HAMMER;
        }
        if (stack.m_204117_(ObviLinTags.STAFF)) {
            return WeaponCategory.STAFF;
        }
        if (stack.m_204117_(ObviLinTags.SCYTHE)) {
            return WeaponCategory.SCYTHE;
        }
        if (stack.m_204117_(ObviLinTags.PISTOL)) {
            return WeaponCategory.PISTOL;
        }
        if (stack.m_204117_(ObviLinTags.RIFLE)) {
            return WeaponCategory.RIFLE;
        }
        // Launcher and trident checks also accept one specific vanilla item each, so those items
        // are classed even without the tag.
        if (stack.m_204117_(ObviLinTags.BOW) || stack.m_150930_(Items.f_42411_)) {
            return WeaponCategory.BOW;
        }
        if (stack.m_204117_(ObviLinTags.CROSSBOW) || stack.m_150930_(Items.f_42717_)) {
            return WeaponCategory.CROSSBOW;
        }
        if (stack.m_204117_(ObviLinTags.TRIDENT) || stack.m_150930_(Items.f_42713_)) {
            return WeaponCategory.TRIDENT;
        }
        if (stack.m_204117_(ObviLinTags.PICKAXE)) {
            return WeaponCategory.PICKAXE;
        }
        if (stack.m_204117_(ObviLinTags.AXE)) {
            return WeaponCategory.AXE;
        }
        if (stack.m_204117_(ObviLinTags.SWORD)) {
            return WeaponCategory.SWORD;
        }
        // Vanilla hoes and shovels are classed as STAFF ahead of the compat lookup, so the compat
        // lookup cannot reclassify them.
        if (isVanillaHoe(stack) || isVanillaShovel(stack)) {
            return WeaponCategory.STAFF;
        }
        WeaponCategory compatCategory = VankoCraftEquipmentCompat.resolveWeaponCategory(stack).orElse(null);
        if (compatCategory != null) {
            return compatCategory;
        }
        if (stack.m_204117_(ItemTags.f_271360_)) {
            return WeaponCategory.PICKAXE;
        }
        if (stack.m_204117_(ItemTags.f_271207_)) {
            return WeaponCategory.AXE;
        }
        if (stack.m_204117_(ItemTags.f_271388_)) {
            return WeaponCategory.SWORD;
        }
        // Class checks catch items from other mods that extend vanilla item types but carry none
        // of the tags above.
        if (stack.m_41720_() instanceof CrossbowItem) {
            return WeaponCategory.CROSSBOW;
        }
        if (stack.m_41720_() instanceof BowItem) {
            return WeaponCategory.BOW;
        }
        if (stack.m_41720_() instanceof AxeItem) {
            return WeaponCategory.AXE;
        }
        if (stack.m_41720_() instanceof PickaxeItem) {
            return WeaponCategory.PICKAXE;
        }
        if (stack.m_41720_() instanceof SwordItem) {
            return WeaponCategory.SWORD;
        }
        if (stack.m_41720_() instanceof HoeItem || stack.m_41720_() instanceof ShovelItem) {
            return WeaponCategory.STAFF;
        }
        return WeaponCategory.FALLBACK;
    }

    /**
     * Follows the vanilla attribute order on a base of 1.0: additions, then MULTIPLY_BASE on that
     * sum, then each MULTIPLY_TOTAL factor. For example, +6, +0.5 base and +0.2 total give (7 +
     * 3.5) * 1.2 = 12.6. With no main-hand attack-damage modifier, fallbackDamage is used instead.
     * The result is never negative.
     */
    public static double resolveItemAttackDamage(ItemStack stack, float fallbackDamage) {
        double base = 1.0D;
        double addition = 0.0D;
        double multiplyBase = 0.0D;
        double multiplyTotal = 1.0D;
        Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(EquipmentSlot.MAINHAND);
        boolean hasAttackDamageModifier = !modifiers.get(Attributes.f_22281_).isEmpty();
        for (AttributeModifier modifier : modifiers.get(Attributes.f_22281_)) {
            switch (modifier.m_22217_()) {
                case ADDITION -> addition += modifier.m_22218_();
                case MULTIPLY_BASE -> multiplyBase += modifier.m_22218_();
                case MULTIPLY_TOTAL -> multiplyTotal *= 1.0D + modifier.m_22218_();
            }
        }

        double withAdditions = base + addition;
        double total = (withAdditions + withAdditions * multiplyBase) * multiplyTotal;
        return Math.max(0.0D, hasAttackDamageModifier ? total : fallbackDamage);
    }

    private static boolean isDangerousWitherSkull(Entity entity) {
        try {
            // Looks up a public no-argument isDangerous method by reflection; a missing method or
            // a non-Boolean result counts as not dangerous.
            Object result = entity.getClass().getMethod("isDangerous").invoke(entity);
            return result instanceof Boolean dangerous && dangerous;
        } catch (ReflectiveOperationException ignored) {
            return false;
        }
    }

    /**
     * Checks the in-use item first, then the main hand, then the offhand, and accepts only ranged
     * launchers. The live stack is returned, so callers that store it must copy it, as
     * captureProjectileWeapon does.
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
     * Same hand order, but the category must equal requiredCategory exactly.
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
     * Accepts any held item with a category other than FALLBACK, or one flagged to capture
     * projectiles, so thrown weapons are recorded as well as launchers.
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
        // Compares class-name prefixes, so these mod projectiles are recognised without referring
        // to their classes.
        String className = projectile.getClass().getName();
        return className.startsWith("slimeknights.tconstruct.")
                || className.startsWith("com.pwazta.tinkersdevotion.");
    }

    private static ItemStack capturedProjectileWeapon(Entity projectile) {
        if (projectile == null) {
            return ItemStack.f_41583_;
        }
        CompoundTag data = projectile.getPersistentData();
        if (!data.m_128425_(PROJECTILE_WEAPON_STACK_TAG, 10)) {
            return ItemStack.f_41583_;
        }
        // A corrupt or unreadable snapshot is treated as no capture rather than breaking damage
        // handling.
        try {
            return ItemStack.m_41712_(data.m_128469_(PROJECTILE_WEAPON_STACK_TAG));
        } catch (RuntimeException ignored) {
            return ItemStack.f_41583_;
        }
    }

    /**
     * True for any non-empty snapshot, including thrown-weapon items, not only bows and crossbows.
     */
    public static boolean hasCapturedPhysicalLauncher(Entity projectile) {
        ItemStack stack = capturedProjectileWeapon(projectile);
        return !stack.m_41619_();
    }

    /**
     * Returns null unless a snapshot exists and its item is flagged to capture projectiles, so
     * callers must check for null.
     */
    public static WeaponStats capturedSpecialProjectileStats(Entity projectile, float originalDamage) {
        ItemStack weapon = capturedProjectileWeapon(projectile);
        if (weapon.m_41619_() || !WeaponStatOverrideLoader.capturesProjectiles(weapon)) {
            return null;
        }
        return resolveProjectile(weapon, originalDamage);
    }

    private static boolean isVanillaHoe(ItemStack stack) {
        // Matches six specific vanilla hoe items by identity; tagged or modded hoes are handled by
        // other checks.
        return stack.m_150930_(Items.f_42424_)
                || stack.m_150930_(Items.f_42429_)
                || stack.m_150930_(Items.f_42387_)
                || stack.m_150930_(Items.f_42434_)
                || stack.m_150930_(Items.f_42392_)
                || stack.m_150930_(Items.f_42397_);
    }

    private static boolean isVanillaShovel(ItemStack stack) {
        // Matches six specific vanilla shovel items by identity, in the same way as isVanillaHoe.
        return stack.m_150930_(Items.f_42421_)
                || stack.m_150930_(Items.f_42426_)
                || stack.m_150930_(Items.f_42384_)
                || stack.m_150930_(Items.f_42431_)
                || stack.m_150930_(Items.f_42389_)
                || stack.m_150930_(Items.f_42394_);
    }
}
