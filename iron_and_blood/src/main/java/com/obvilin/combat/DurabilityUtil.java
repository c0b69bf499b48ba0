/*
 * Keeps a fractional per-stack wear value in a tag compound under ROOT, measured against a
 * synthetic maximum built from config bases, slot or category ratios and material multipliers. The
 * stack's vanilla damage value is rewritten as a rounded projection of that wear. Native
 * hurt-and-break callbacks go through handleNativeHurtAndBreak, which turns the native amount into
 * synthetic wear via applyWear. Two per-thread states coordinate this path: a bypass flag set
 * while applyWear itself triggers the native break, and an identity set of stacks whose next
 * callback is swallowed. Wear is always read through getOrInitializeWear, which seeds or migrates
 * the tag, so even readers such as condition may write to the stack.
 */
package com.obvilin.combat;

import com.obvilin.config.ObviLinConfig;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Iron Blood synthetic durability.
 *
 * Stores a synthetic wear value, maps it to vanilla's visual damage bar, and
 * reduces output power according to item condition only when the config gate
 * is enabled.
 */
public final class DurabilityUtil {

    /**
     * Wear and schema are stored under these keys. Renaming them would leave existing stored wear
     * unread, so it would be re-seeded from vanilla damage.
     */
    private static final String ROOT = "ObviLin";
    private static final String WEAR = "Wear";
    private static final String SCHEMA = "DurabilitySchema";

    // Schema versions:
    // below 2 or missing: legacy data, migrated through the legacy synthetic
    //                     maximum.
    // 2: Wear is stored on syntheticMaxDurability, while vanilla damage is only
    //    its visible projection for item bars and the break boundary.
    private static final int CURRENT_SCHEMA = 2;

    /** Share of the armor base durability per equipment slot. */
    private static final double HEAD_DURABILITY_RATIO = 0.18D;
    private static final double CHEST_DURABILITY_RATIO = 0.40D;
    private static final double LEGS_DURABILITY_RATIO = 0.28D;
    /**
     * The four slot shares sum to 1.00, so a full armor set totals roughly ARMOR_BASE_DURABILITY
     * times the material multiplier, before per-piece rounding.
     */
    private static final double FEET_DURABILITY_RATIO = 0.14D;

    /**
     * True only while applyWear runs the native break. handleNativeHurtAndBreak then returns false
     * and lets that break proceed instead of converting it into wear again.
     */
    private static final ThreadLocal<Boolean> NATIVE_BREAK_BYPASS = ThreadLocal.withInitial(() -> false);
    /**
     * Identity-based, so two stacks with equal contents are tracked separately. Each entry is
     * consumed by the first callback that sees it.
     */
    private static final ThreadLocal<Set<ItemStack>> SKIP_NEXT_NATIVE_WEAR = ThreadLocal.withInitial(() -> Collections.newSetFromMap(new IdentityHashMap<>()));

    private DurabilityUtil() {
    }

    /**
     * Example: condition 0.5 maps to 0.2 + 0.8 * 0.5^0.95, about 0.614.
     */
    public static double effectiveness(ItemStack stack) {
        if (!ObviLinConfig.ENABLE_CONDITION_EFFECTIVENESS.get()) {
            return 1.0D;
        }
        if (stack.m_41619_() || !stack.m_41763_()) {
            return 1.0D;
        }
        return DurabilityEffectivenessPolicy.effectiveness(true, condition(stack));
    }

    public static double condition(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41763_()) {
            return 1.0D;
        }
        int max = syntheticMaxDurability(stack);
        double wear = getOrInitializeWear(stack, max);
        // Example: max 400 and wear 100 give condition 0.75. The max(1.0, …) guard keeps the
        // division defined.
        return clamp01(1.0D - wear / Math.max(1.0D, max));
    }


    /**
     * Synthetic maximum from the configured base durability, the category's
     * structural ratio and the material multiplier.
     */
    public static int syntheticMaxDurability(ItemStack stack) {
        // Checked first, so a shield never takes the armor-slot or weapon-category path. Shields
        // use the ARMOR material multiplier with no slot share.
        if (stack.canPerformAction(ToolActions.SHIELD_BLOCK)) {
            return Math.max(1, (int) Math.round(ObviLinConfig.SHIELD_BASE_DURABILITY.get() * durabilityMaterialMultiplier(stack, DurabilityUse.ARMOR)));
        }
        EquipmentSlot armorSlot = armorSlot(stack);
        if (armorSlot != null) {
            // Example: with a base of 1000, a chest piece with material multiplier 1.6 gets
            // round(1000 * 0.40 * 1.6) = 640.
            return Math.max(1, (int) Math.round(ObviLinConfig.ARMOR_BASE_DURABILITY.get() * armorDurabilityRatio(armorSlot) * durabilityMaterialMultiplier(stack, DurabilityUse.ARMOR)));
        }

        WeaponCategory category = WeaponStatsResolver.resolveCategory(stack);
        DurabilityUse use = durabilityUseFor(stack, category);
        double base = use == DurabilityUse.TOOL
                ? ObviLinConfig.TOOL_BASE_DURABILITY.get()
                : ObviLinConfig.WEAPON_BASE_DURABILITY.get();
        // Rounded and floored at 1, so every synthetic maximum is at least one point.
        return Math.max(1, (int) Math.round(base * category.structuralDurabilityRatio() * durabilityMaterialMultiplier(stack, use)));
    }

    public static void applyWear(ItemStack stack, double wear, LivingEntity owner) {
        applyWear(stack, wear, owner, living -> living.m_21190_(living.m_7655_()));
    }

    public static void applyWear(ItemStack stack, double wear, LivingEntity owner, Consumer<LivingEntity> onBroken) {
        // Creative owners, empty or non-finite wear, and non-positive wear change nothing.
        if (isCreativePlayer(owner) || stack.m_41619_() || !stack.m_41763_() || !Double.isFinite(wear) || wear <= 0.0D) {
            return;
        }
        int max = syntheticMaxDurability(stack);
        // Capped at max. Example: max 400, stored 399.6, added 1.0 gives 400, which reaches the
        // break branch below.
        double nextWear = Math.min(max, getOrInitializeWear(stack, max) + wear);

        // Store the full synthetic wear directly.  Vanilla damage is merely a
        // visible, rounded projection, so small increments are not lost.
        CompoundTag root = stack.m_41698_(ROOT);
        root.m_128405_(SCHEMA, CURRENT_SCHEMA);
        root.m_128347_(WEAR, nextWear);
        // Example: wear 100 of max 400 on a stack whose m_41776_ is 250 gives round(62.5) = 63.
        // The clamp to m_41776_ - 1 keeps the projection below the vanilla break boundary, so
        // breaking happens only through the explicit call below.
        int vanillaDamage = (int) Math.round((nextWear / Math.max(1.0D, max)) * stack.m_41776_());
        stack.m_41721_(Math.min(stack.m_41776_() - 1, Math.max(0, vanillaDamage)));

        if (nextWear >= max) {
            // The prior value is restored rather than false, so a nested call does not clear a
            // bypass that an outer call still needs.
            boolean previousBypass = NATIVE_BREAK_BYPASS.get();
            NATIVE_BREAK_BYPASS.set(true);
            try {
                // The bypass lets this native break pass through
                // handleNativeHurtAndBreak unclaimed.
                stack.m_41622_(stack.m_41776_(), owner, onBroken);
            } finally {
                NATIVE_BREAK_BYPASS.set(previousBypass);
            }
        }
    }

    /**
     * Skips the next native wear callback for this stack, leaving later wear
     * intact.
     */
    public static void suppressNextNativeWear(ItemStack stack) {
        // Only stacks passing the m_41619_ check are queued. The skip is one-shot because
        // handleNativeHurtAndBreak removes the entry.
        if (!stack.m_41619_()) {
            SKIP_NEXT_NATIVE_WEAR.get().add(stack);
        }
    }

    /**
     * Handles a native hurt-and-break callback. Synthetic gear returns true to
     * claim/cancel that native operation.
     */
    public static boolean handleNativeHurtAndBreak(ItemStack stack, int amount, LivingEntity owner, Consumer<LivingEntity> onBroken) {
        // Creative owners discard any pending skip and claim the call, so their gear takes no
        // native wear.
        if (isCreativePlayer(owner)) {
            SKIP_NEXT_NATIVE_WEAR.get().remove(stack);
            return true;
        }
        // Returning false here lets the break issued by applyWear run natively rather than loop
        // back into applyWear.
        if (NATIVE_BREAK_BYPASS.get()) {
            return false;
        }
        // remove reports whether the stack was queued, which both consumes the skip and decides to
        // claim the call.
        if (SKIP_NEXT_NATIVE_WEAR.get().remove(stack)) {
            return true;
        }
        // Returning false leaves the native handling in place when the feature is off, the item is
        // not synthetic, or the amount is non-positive.
        if (!ObviLinConfig.ENABLE_SYNTHETIC_DURABILITY.get() || !usesSyntheticDurability(stack) || amount <= 0) {
            return false;
        }

        WeaponCategory category = WeaponStatsResolver.resolveCategory(stack);
        // The native amount is scaled by the category. Example: amount 3 with a multiplier of 0.5
        // becomes 1.5 synthetic wear.
        double wearMultiplier = category.fleshWearMultiplier();
        applyWear(stack, amount * wearMultiplier, owner, onBroken);
        return true;
    }

    private static boolean isCreativePlayer(LivingEntity owner) {
        return owner instanceof Player player && player.m_7500_();
    }

    /**
     * Shields and armor always qualify. Other items qualify only when their category resolves to
     * something other than FALLBACK.
     */
    private static boolean usesSyntheticDurability(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41763_()) {
            return false;
        }
        return stack.canPerformAction(ToolActions.SHIELD_BLOCK)
                || armorSlot(stack) != null
                || WeaponStatsResolver.resolveCategory(stack) != WeaponCategory.FALLBACK;
    }

    /** Repairs at least one point, or the given fraction of the synthetic maximum. */
    public static boolean repairByFraction(ItemStack stack, double fraction) {
        if (stack.m_41619_() || !stack.m_41763_() || !Double.isFinite(fraction)
                || fraction <= 0.0D) {
            return false;
        }
        int max = syntheticMaxDurability(stack);
        double current = getOrInitializeWear(stack, max);
        // Example: max 400 at fraction 0.001 gives 0.4, raised to 1 point. When wear is already 0,
        // next equals current and false is returned.
        double repaired = Math.max(1.0D, max * fraction);
        double next = Math.max(0.0D, current - repaired);
        if (next >= current) {
            return false;
        }
        setWear(stack, max, next);
        return true;
    }

    /** Restores synthetic equipment to exactly its intact state. */
    public static boolean restoreToFull(ItemStack stack) {
        if (stack.m_41619_() || !stack.m_41763_()) {
            return false;
        }
        int max = syntheticMaxDurability(stack);
        double current = getOrInitializeWear(stack, max);
        // Still returns true when wear is zero but vanilla damage is not, so setWear can resync
        // the projection.
        if (current <= 0.0D && stack.m_41773_() <= 0) {
            return false;
        }
        setWear(stack, max, 0.0D);
        return true;
    }

    /** Sets the wear so that the item has the given condition. */
    public static void setCondition(ItemStack stack, double condition) {
        if (stack.m_41619_() || !stack.m_41763_()) {
            return;
        }
        int max = syntheticMaxDurability(stack);
        // Example: condition 0.25 on max 400 sets wear to 300.
        double wear = max * (1.0D - clamp01(condition));
        setWear(stack, max, wear);
    }

    public static boolean isBelowFull(ItemStack stack) {
        // Vanilla damage is checked as well, so a projection left above zero still counts as
        // damaged.
        return stack.m_41763_() && (condition(stack) < 1.0D || stack.m_41773_() > 0);
    }

    /**
     * Current-schema values are clamped on read but not rewritten, so a lowered synthetic maximum
     * caps the returned wear while the stored number stays.
     */
    private static double getOrInitializeWear(ItemStack stack, int syntheticMax) {
        CompoundTag root = stack.m_41698_(ROOT);
        if (root.m_128441_(WEAR)) {
            double existing = root.m_128459_(WEAR);
            int schema = root.m_128441_(SCHEMA) ? root.m_128451_(SCHEMA) : 0;
            if (schema < CURRENT_SCHEMA) {
                // Migrate legacy data through the item's legacy synthetic
                // maximum, not its current one.
                double legacyMax = legacySyntheticMaxDurability(stack);
                if (legacyMax > 0.0D) {
                    // Migration keeps the worn fraction. Example: legacy wear 1350 of a legacy max
                    // of 2700 becomes 0.5 * 400 = 200 on a new max of 400.
                    existing = syntheticMax * clamp01(existing / legacyMax);
                } else {
                    // Only when the legacy max is not positive does the vanilla damage ratio stand
                    // in for the worn fraction.
                    double vanillaDamageRatio = stack.m_41776_() <= 0 ? 0.0D : ((double) stack.m_41773_() / stack.m_41776_());
                    existing = syntheticMax * clamp01(vanillaDamageRatio);
                }
                root.m_128405_(SCHEMA, CURRENT_SCHEMA);
                root.m_128347_(WEAR, existing);
            }
            return clampWear(existing, syntheticMax);
        }

        // A stack without stored wear is seeded from its vanilla damage ratio. Example: max 400,
        // m_41773_ 50, m_41776_ 250 gives wear 80.
        double wear = stack.m_41776_() <= 0 ? 0.0D : ((double) (syntheticMax * stack.m_41773_()) / stack.m_41776_());
        root.m_128405_(SCHEMA, CURRENT_SCHEMA);
        root.m_128347_(WEAR, clampWear(wear, syntheticMax));
        return clampWear(wear, syntheticMax);
    }

    /**
     * Legacy synthetic-maximum formula, retained only for migrating older
     * save data.
     */
    private static double legacySyntheticMaxDurability(ItemStack stack) {
        double materialMultiplier = durabilityMaterialMultiplier(
                stack,
                durabilityUseFor(stack, WeaponStatsResolver.resolveCategory(stack)));
        if (stack.canPerformAction(ToolActions.SHIELD_BLOCK)) {
            // Legacy shields used 900 * 3 times the ARMOR multiplier.
            return 900.0D * 3.0D * durabilityMaterialMultiplier(stack, DurabilityUse.ARMOR);
        }
        EquipmentSlot armorSlot = armorSlot(stack);
        if (armorSlot != null) {
            double base = switch (armorSlot) {
                case HEAD -> 800.0D;
                case CHEST -> 1800.0D;
                case LEGS -> 1300.0D;
                case FEET -> 700.0D;
                default -> 800.0D;
            };
            return base * 3.0D * durabilityMaterialMultiplier(stack, DurabilityUse.ARMOR);
        }
        WeaponCategory category = WeaponStatsResolver.resolveCategory(stack);
        double base = switch (category) {
            case SWORD -> 1000.0D;
            case HEAVY_SWORD -> 1200.0D;
            case DAGGER -> 500.0D;
            case PIERCING_DAGGER -> 550.0D;
            case AXE -> 600.0D;
            case HEAVY_AXE -> 800.0D;
            case SPEAR -> 750.0D;
            case ARMOR_PIERCING_POLEARM -> 850.0D;
            case RAPIER -> 650.0D;
            case THRUSTING_SWORD -> 700.0D;
            case HAMMER -> 900.0D;
            case STAFF -> 700.0D;
            case SCYTHE -> 800.0D;
            case BOW -> 800.0D;
            case CROSSBOW -> 900.0D;
            case PISTOL -> 1200.0D;
            case RIFLE -> 1600.0D;
            case PICKAXE -> 700.0D;
            case TRIDENT -> 900.0D;
            case FALLBACK -> 800.0D;
        };
        // Example: a legacy SWORD used as a weapon with multiplier 1.0 gives 1000 * 2.5 = 2500.
        double massScale = durabilityUseFor(stack, category) == DurabilityUse.TOOL ? 3.0D : 2.5D;
        return base * massScale * materialMultiplier;
    }

    /**
     * Unlike applyWear, this never triggers a break. Setting wear to max leaves the vanilla damage
     * at m_41776_ - 1.
     */
    private static void setWear(ItemStack stack, int syntheticMax, double wear) {
        CompoundTag root = stack.m_41698_(ROOT);
        double clamped = clampWear(wear, syntheticMax);
        root.m_128405_(SCHEMA, CURRENT_SCHEMA);
        root.m_128347_(WEAR, clamped);
        int vanillaDamage = (int) Math.round((clamped / Math.max(1.0D, syntheticMax)) * stack.m_41776_());
        stack.m_41721_(Math.max(0, Math.min(stack.m_41776_() - 1, vanillaDamage)));
    }

    /**
     * Non-finite wear is treated as 0, meaning intact.
     */
    private static double clampWear(double value, double syntheticMax) {
        if (!Double.isFinite(value)) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(syntheticMax, value));
    }

    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /** Equipment-slot share of the armor base durability. */
    private static double armorDurabilityRatio(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> HEAD_DURABILITY_RATIO;
            case CHEST -> CHEST_DURABILITY_RATIO;
            case LEGS -> LEGS_DURABILITY_RATIO;
            case FEET -> FEET_DURABILITY_RATIO;
            // Non-armor slots fall back to the HEAD share.
            default -> HEAD_DURABILITY_RATIO;
        };
    }

    private enum DurabilityUse {
        WEAPON,
        TOOL,
        ARMOR
    }

    /**
     * The same test picks the material multiplier column and the config base in
     * syntheticMaxDurability.
     */
    private static DurabilityUse durabilityUseFor(ItemStack stack, WeaponCategory category) {
        // Pickaxes and items carrying one of the digging tool tags count as tools.
        if (category == WeaponCategory.PICKAXE
                || stack.m_204117_(ItemTags.f_271360_)
                || stack.m_204117_(ItemTags.f_271138_)
                || stack.m_204117_(ItemTags.f_271298_)) {
            return DurabilityUse.TOOL;
        }
        return DurabilityUse.WEAPON;
    }

    private static EquipmentSlot armorSlot(ItemStack stack) {
        // A slot is returned only when m_254934_ holds for it. Otherwise the stack counts as
        // non-armor.
        Equipable equipable = Equipable.m_269088_(stack);
        if (equipable != null && equipable.m_40402_().m_254934_()) {
            return equipable.m_40402_();
        }
        return null;
    }

    /**
     * A resolved material profile takes precedence over the name heuristics below.
     */
    private static double durabilityMaterialMultiplier(ItemStack stack, DurabilityUse use) {
        MaterialProfile material = MaterialProfile.resolve(stack);
        if (material != null) {
            return switch (use) {
                case WEAPON -> material.weaponDurabilityMultiplier();
                case TOOL -> material.toolDurabilityMultiplier();
                case ARMOR -> material.armorDurabilityMultiplier();
            };
        }

        ResourceLocation key = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
        // Without a registry key, the item's toString is lowercased and matched instead.
        String value = (key == null ? stack.m_41720_().toString() : key.toString()).toLowerCase(Locale.ROOT);
        // Fallback for items without a material profile: guess from the registry name.
        if (containsAny(value, "netherite")) return 5.0D;
        // The checks run in order and the first match wins. A name containing both "diamond" and
        // "chain" gets 1.6.
        if (containsAny(value, "diamond")) return 1.6D;
        if (containsAny(value, "gold", "golden", "aurum")) return 0.15D;
        if (containsAny(value, "wood", "wooden", "bamboo")) return 0.25D;
        if (containsAny(value, "stone", "cobble")) return 0.45D;
        // Cloth-like names give armor 0.35 and weapons or tools 0.25.
        if (containsAny(value, "leather", "hide", "cloth", "padded", "gambeson")) return use == DurabilityUse.ARMOR ? 0.35D : 0.25D;
        if (containsAny(value, "chainmail", "chain", "mail")) return 1.0D;
        if (containsAny(value, "bone", "chitin", "scale")) return 0.55D;
        return 1.0D;
    }

    /**
     * Plain substring matching on the already lowercased name, so a token also matches inside
     * longer words.
     */
    private static boolean containsAny(String value, String... tokens) {
        for (String token : tokens) {
            if (value.contains(token)) return true;
        }
        return false;
    }
}
