/*
 * Resolves defense values and an armor response for armor worn by AbstractHorse entities.
 * equippedArmor reads the stack through slot access 401, and every public query starts from it.
 * Defense comes from an ArmorStats override looked up as if the stack were chest armor, falling
 * back to a scaled m_41368_ value. It is then optionally reduced by durability and multiplied by a
 * body-part coverage fraction. The response follows the same override-first order, falling back to
 * words in the item's registry path.
 */
package com.obvilin.combat;

import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.ArmorStats;

import java.util.Optional;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;

@SuppressWarnings("null")
public final class HorseArmorResolver {
    private static final int HORSE_ARMOR_PROTOCOL_SLOT = 401;
    private static final double HEAD_COVERAGE = 0.70D;
    private static final double TORSO_COVERAGE = 1.00D;
    private static final double FORELEG_COVERAGE = 0.35D;
    private static final double HINDLEG_COVERAGE = 0.35D;
    /**
     * Used when no specific region is given, both by resolveWholeBodyDefense and by
     * coverage(null).
     */
    private static final double WHOLE_BODY_COVERAGE = 0.64D;

    private HorseArmorResolver() {
    }

    public static ItemStack equippedArmor(LivingEntity target) {
        // A non-horse, or a horse for which m_7482_ is false, yields f_41583_; a null slot access
        // or null stack also falls back to f_41583_ rather than being returned.
        if (!(target instanceof AbstractHorse horse) || !horse.m_7482_()) {
            return ItemStack.f_41583_;
        }
        SlotAccess slot = horse.m_141942_(HORSE_ARMOR_PROTOCOL_SLOT);
        ItemStack stack = slot == null ? ItemStack.f_41583_ : slot.m_142196_();
        return stack == null ? ItemStack.f_41583_ : stack;
    }

    public static boolean hasArmor(LivingEntity target) {
        return !equippedArmor(target).m_41619_();
    }

    public static double resolveWholeBodyDefense(LivingEntity target, boolean applyDurabilityPenalty) {
        ItemStack stack = equippedArmor(target);
        if (stack.m_41619_()) {
            return 0D;
        }
        // Example: a resolved defense of 10 at full effectiveness gives 10 × 0.64 = 6.4.
        return resolveItemDefense(stack, applyDurabilityPenalty) * WHOLE_BODY_COVERAGE;
    }

    public static double resolvePartDefense(LivingEntity target, ArmorRegion part, boolean applyDurabilityPenalty) {
        ItemStack stack = equippedArmor(target);
        if (stack.m_41619_() || part == null) {
            return 0D;
        }
        return resolveItemDefense(stack, applyDurabilityPenalty) * coverage(part);
    }

    public static ArmorResponse resolveResponse(LivingEntity target, ArmorRegion part) {
        ItemStack stack = equippedArmor(target);
        // A null part skips the coverage check and answers for the whole item; a given part
        // returns NONE only if its coverage is zero or below.
        if (stack.m_41619_() || part != null && coverage(part) <= 0D) {
            return ArmorResponse.NONE;
        }
        return resolveItemResponse(stack);
    }

    public static double resolveItemDefense(ItemStack stack) {
        return resolveItemDefense(stack, true);
    }

    private static double resolveItemDefense(ItemStack stack, boolean applyDurabilityPenalty) {
        if (stack == null || stack.m_41619_()) {
            return 0D;
        }
        // An ArmorStatOverrideLoader entry keyed with EquipmentSlot.CHEST wins; without one, a
        // HorseArmorItem falls back to fallbackDefense and any other item counts 0.
        double defense = ArmorStatOverrideLoader.resolve(stack, EquipmentSlot.CHEST)
                .map(ArmorStats::defense)
                .orElseGet(() -> stack.m_41720_() instanceof HorseArmorItem armor
                        ? fallbackDefense(armor.m_41368_())
                        : 0D);
        // Negative configured defense is clamped to 0 before the DurabilityUtil factor is applied;
        // passing false keeps the undamaged value.
        return Math.max(0D, defense) * (applyDurabilityPenalty ? DurabilityUtil.effectiveness(stack) : 1D);
    }

    public static ArmorResponse resolveItemResponse(ItemStack stack) {
        if (stack == null || stack.m_41619_()) {
            return ArmorResponse.NONE;
        }
        Optional<ArmorStats> configured = ArmorStatOverrideLoader.resolve(stack, EquipmentSlot.CHEST);
        if (configured.isPresent()) {
            return configured.get().response();
        }
        // The fallback matches plain substrings of the registry path, testing leather first, so a
        // path containing both leather and chain gives SOFT; items whose m_41368_ is 0 or less get
        // NONE.
        if (stack.m_41720_() instanceof HorseArmorItem armor && armor.m_41368_() > 0) {
            ResourceLocation id = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            String path = id == null ? "" : id.m_135815_();
            if (path.contains("leather")) {
                return ArmorResponse.SOFT;
            }
            if (path.contains("chain") || path.contains("mail")) {
                return ArmorResponse.MAIL;
            }
            return ArmorResponse.HARD;
        }
        return ArmorResponse.NONE;
    }

    public static double fallbackDefense(int protectionValue) {
        if (protectionValue <= 0) {
            return 0D;
        }
        // Scales by 1.75 and clamps to [1, 30]: 5 gives 8.75, 11 gives 19.25, and 20 would give 35
        // but is capped at 30.
        return Math.min(30D, Math.max(1D, protectionValue * 1.75D));
    }

    public static double vanillaArmorAttributeContribution(LivingEntity target) {
        ItemStack stack = equippedArmor(target);
        // Returns the bare m_41368_ value, unscaled by coverage or durability and ignoring any
        // ArmorStatOverrideLoader entry.
        return stack.m_41720_() instanceof HorseArmorItem armor ? Math.max(0, armor.m_41368_()) : 0D;
    }

    public static double coverage(ArmorRegion part) {
        if (part == null) {
            return WHOLE_BODY_COVERAGE;
        }
        // Forelegs and hindlegs map onto the arm and leg regions; the switch lists every
        // ArmorRegion constant, so a new constant must be added here before it compiles.
        return switch (part) {
            case HEAD -> HEAD_COVERAGE;
            case TORSO -> TORSO_COVERAGE;
            case LEFT_ARM, RIGHT_ARM -> FORELEG_COVERAGE;
            case LEFT_LEG, RIGHT_LEG -> HINDLEG_COVERAGE;
        };
    }
}
