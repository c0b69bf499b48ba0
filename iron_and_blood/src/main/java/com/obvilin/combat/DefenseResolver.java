/*
 * Turns what a living entity wears, its horse armor and its intrinsic attribute armor into one
 * defense number and an ArmorResponse class, for the whole body, one body region or a weak point.
 * Each defense path walks the armor slots that matter and takes a value for each stack. That value
 * comes from a data override, from a fixed table for recognized item families, or from a smooth
 * conversion of the item's attribute modifiers. The value is scaled by durability effectiveness
 * (except in the FloorBase variants) and by slot coverage. Horse armor and natural defense are
 * then added, and entity and boss overrides get the final say. The response methods rank HARD
 * above MAIL above SOFT above NONE and return as soon as they meet HARD; the class keeps no state.
 */
package com.obvilin.combat;

import com.google.common.collect.Multimap;
import com.obvilin.compat.VankoCraftEquipmentCompat;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.ArmorStats;
import com.obvilin.data.EntityStatOverrideLoader;
import com.obvilin.data.ObviLinTags;

import java.util.HashSet;
import java.util.Optional;
import java.util.OptionalDouble;
import java.util.Set;
import java.util.UUID;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.HorseArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Static utility with no fields beyond constants; the private constructor keeps it from being
 * instantiated.
 */
public final class DefenseResolver {

    /**
     * Ceiling that the saturating curves approach but, for any finite raw input, never reach.
     */
    private static final double UNKNOWN_ARMOR_CAP = 100.0;
    /**
     * Larger values flatten the curve: raw 80 through convertUnknownDefense gives 100 * (1 - e^-1)
     * ≈ 63.2.
     */
    private static final double UNKNOWN_ARMOR_CURVE_DIVISOR = 80.0;
    /**
     * Fraction of the converted intrinsic armor that resolveNaturalDefense keeps as natural
     * defense.
     */
    private static final double INTRINSIC_ARMOR_CONTACT_SHARE = 0.38;

    /**
     * The four whole-body weights sum to 1.0, so a set whose pieces all resolve to the same value
     * d contributes exactly d.
     */
    private static final double HEAD_WHOLE_BODY_COVERAGE = 0.10;
    private static final double CHEST_WHOLE_BODY_COVERAGE = 0.50;
    private static final double LEGS_WHOLE_BODY_COVERAGE = 0.32;
    private static final double FEET_WHOLE_BODY_COVERAGE = 0.08;
    /**
     * Split of the LEG region between leggings and boots; 0.78 + 0.22 = 1.0.
     */
    private static final double LEG_ARMOR_COVERAGE = 0.78;
    private static final double FOOT_ARMOR_COVERAGE = 0.22;

    private DefenseResolver() {
    }

    /**
     * Whole-body defense with durability applied. Example: only an iron chestplate with
     * effectiveness 1.0 gives 13 * 1.0 * 0.50 = 6.5, before horse armor and natural defense are
     * added. An entity override replaces the entire sum, and BossProfileResolver.defenseOverride
     * always receives the result last.
     */
    public static double resolveBaseDefense(LivingEntity target) {
        double knownDefense = 0.0;
        double unknownDefense = 0.0;
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
            // A negative result marks a stack with no usable override defense and no table entry,
            // which sends it to the modifier-based conversion instead.
            double known = profiledOrKnownDefense(override, stack, slot);
            if (known >= 0.0) {
                knownDefense += known
                        * DurabilityUtil.effectiveness(stack)
                        * wholeBodyCoverage(slot);
            } else {
                unknownDefense += convertUnknownProfiledItemDefense(stack, slot)
                        * DurabilityUtil.effectiveness(stack)
                        * wholeBodyCoverage(slot);
            }
        }
        // The true flag asks for durability-scaled horse armor, matching how the worn pieces above
        // were scaled.
        knownDefense += HorseArmorResolver.resolveWholeBodyDefense(target, true);
        double naturalDefense = resolveNaturalDefense(target);
        double total = knownDefense + unknownDefense + naturalDefense;
        // When present, this replaces everything summed above, natural defense included.
        OptionalDouble entityDefense = EntityStatOverrideLoader.defenseOverride(target);
        if (entityDefense.isPresent()) {
            total = entityDefense.getAsDouble();
        }
        return BossProfileResolver.defenseOverride(target, total);
    }

    /**
     * Same path as resolveBaseDefense but with no DurabilityUtil factor, so worn-down armor counts
     * at full value; horse armor is queried with false for the same reason.
     */
    public static double resolveDefenseFloorBase(LivingEntity target) {
        double knownDefense = 0.0;
        double unknownDefense = 0.0;
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
            double known = profiledOrKnownDefense(override, stack, slot);
            if (known >= 0.0) {
                knownDefense += known * wholeBodyCoverage(slot);
            } else {
                unknownDefense += convertUnknownProfiledItemDefense(stack, slot) * wholeBodyCoverage(slot);
            }
        }
        knownDefense += HorseArmorResolver.resolveWholeBodyDefense(target, false);
        double total = knownDefense + unknownDefense + resolveNaturalDefense(target);
        OptionalDouble entityDefense = EntityStatOverrideLoader.defenseOverride(target);
        if (entityDefense.isPresent()) {
            total = entityDefense.getAsDouble();
        }
        return BossProfileResolver.defenseOverride(target, total);
    }

    /**
     * Defense for one body region; a null part falls back to the whole-body value. A per-part
     * profile value skips equipment entirely but still passes through the boss override. On this
     * path only the per-part entity profile is read, not the whole-entity defense override.
     */
    public static double resolveBodyPartDefense(LivingEntity target, ArmorRegion part) {
        if (part == null) {
            return resolveBaseDefense(target);
        }
        OptionalDouble profileDefense = EntityStatOverrideLoader.bodyPartDefense(target, part);
        if (profileDefense.isPresent()) {
            return BossProfileResolver.defenseOverride(target, profileDefense.getAsDouble());
        }

        double knownDefense = 0.0;
        double unknownDefense = 0.0;
        // Coverage is 1.0 for the single slot of HEAD, TORSO and ARM, so a lone iron helmet gives
        // head defense 11 times effectiveness. For LEG, iron leggings and iron boots give 11 *
        // 0.78 + 9 * 0.22 = 8.58 + 1.98 = 10.56.
        for (EquipmentSlot slot : armorSlots(part)) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
            double known = profiledOrKnownDefense(override, stack, slot);
            if (known >= 0.0) {
                knownDefense += known
                        * DurabilityUtil.effectiveness(stack)
                        * bodyPartSlotCoverage(part, slot);
            } else {
                unknownDefense += convertUnknownProfiledItemDefense(stack, slot)
                        * DurabilityUtil.effectiveness(stack)
                        * bodyPartSlotCoverage(part, slot);
            }
        }
        knownDefense += HorseArmorResolver.resolvePartDefense(target, part, true);
        double total = knownDefense + unknownDefense + resolveNaturalDefense(target);
        return BossProfileResolver.defenseOverride(target, total);
    }

    /**
     * Per-region counterpart of resolveDefenseFloorBase: the same steps as resolveBodyPartDefense,
     * with durability ignored for both the worn pieces and the horse armor.
     */
    public static double resolveBodyPartDefenseFloorBase(LivingEntity target, ArmorRegion part) {
        if (part == null) {
            return resolveDefenseFloorBase(target);
        }
        OptionalDouble profileDefense = EntityStatOverrideLoader.bodyPartDefense(target, part);
        if (profileDefense.isPresent()) {
            return BossProfileResolver.defenseOverride(target, profileDefense.getAsDouble());
        }
        double knownDefense = 0.0;
        double unknownDefense = 0.0;
        for (EquipmentSlot slot : armorSlots(part)) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
            double known = profiledOrKnownDefense(override, stack, slot);
            if (known >= 0.0) {
                knownDefense += known * bodyPartSlotCoverage(part, slot);
            } else {
                unknownDefense += convertUnknownProfiledItemDefense(stack, slot) * bodyPartSlotCoverage(part, slot);
            }
        }
        knownDefense += HorseArmorResolver.resolvePartDefense(target, part, false);
        double total = knownDefense + unknownDefense + resolveNaturalDefense(target);
        return BossProfileResolver.defenseOverride(target, total);
    }

    /**
     * A null region returns whole-body defense. A boss value is checked before an entity override,
     * and either one is scaled by the region's defenseCoverage, so an override of 20 with coverage
     * 0.5 gives 10. Otherwise coverage is not used, and the worn and horse armor over armorProxy
     * plus natural defense is returned.
     */
    public static double resolveWeakPointDefense(LivingEntity target, ArmorRegion armorProxy, WeakPointRegion region) {
        if (region == null) {
            return resolveBaseDefense(target);
        }
        double coverage = region.defenseCoverage();
        OptionalDouble bossDefense = BossProfileResolver.defenseOverrideValue(target);
        if (bossDefense.isPresent()) {
            return bossDefense.getAsDouble() * coverage;
        }
        OptionalDouble entityDefense = EntityStatOverrideLoader.defenseOverride(target);
        if (entityDefense.isPresent()) {
            return entityDefense.getAsDouble() * coverage;
        }
        // A null armorProxy makes resolveWornContactDefense return the whole-body value instead of
        // a per-region sum.
        return resolveWornContactDefense(target, armorProxy, true) + resolveNaturalDefense(target);
    }

    /**
     * Durability-free twin of resolveWeakPointDefense, with the same override order and coverage
     * scaling.
     */
    public static double resolveWeakPointDefenseFloorBase(LivingEntity target, ArmorRegion armorProxy, WeakPointRegion region) {
        if (region == null) {
            return resolveDefenseFloorBase(target);
        }
        double coverage = region.defenseCoverage();
        OptionalDouble bossDefense = BossProfileResolver.defenseOverrideValue(target);
        if (bossDefense.isPresent()) {
            return bossDefense.getAsDouble() * coverage;
        }
        OptionalDouble entityDefense = EntityStatOverrideLoader.defenseOverride(target);
        if (entityDefense.isPresent()) {
            return entityDefense.getAsDouble() * coverage;
        }
        return resolveWornContactDefense(target, armorProxy, false) + resolveNaturalDefense(target);
    }

    /**
     * Promotes NONE to HARD whenever the weak point still has positive defense, for example from
     * natural defense or an override, so protected weak points never read as unarmored.
     */
    public static ArmorResponse resolveWeakPointArmorResponse(LivingEntity target, ArmorRegion armorProxy, WeakPointRegion region) {
        ArmorResponse response = resolveBodyPartArmorResponse(target, armorProxy);
        if (response == ArmorResponse.NONE && resolveWeakPointDefense(target, armorProxy, region) > 0.0) {
            return ArmorResponse.HARD;
        }
        return response;
    }

    /**
     * Merges the responses of the pieces covering the part. HARD returns at once, MAIL replaces
     * SOFT or NONE, and SOFT replaces only NONE. A profile response from the entity override wins
     * over all equipment.
     */
    public static ArmorResponse resolveBodyPartArmorResponse(LivingEntity target, ArmorRegion part) {
        if (part == null) {
            return resolveArmorResponse(target);
        }
        Optional<ArmorResponse> profileResponse = EntityStatOverrideLoader.armorProfileResponse(target);
        if (profileResponse.isPresent()) {
            return profileResponse.get();
        }
        ArmorResponse response = ArmorResponse.NONE;
        for (EquipmentSlot slot : armorSlots(part)) {
            // No empty-stack skip is needed here because resolveItemArmorResponse returns NONE for
            // such stacks itself.
            ArmorResponse piece = resolveItemArmorResponse(target.m_6844_(slot), slot);
            if (piece == ArmorResponse.HARD) {
                return ArmorResponse.HARD;
            }
            if (piece == ArmorResponse.MAIL) {
                response = ArmorResponse.MAIL;
            } else if (piece == ArmorResponse.SOFT && response == ArmorResponse.NONE) {
                response = ArmorResponse.SOFT;
            }
        }
        // Horse armor for the part is merged with the same precedence as a worn piece.
        ArmorResponse horseArmor = HorseArmorResolver.resolveResponse(target, part);
        if (horseArmor == ArmorResponse.HARD) {
            return ArmorResponse.HARD;
        } else if (horseArmor == ArmorResponse.MAIL) {
            response = ArmorResponse.MAIL;
        } else if (horseArmor == ArmorResponse.SOFT && response == ArmorResponse.NONE) {
            response = ArmorResponse.SOFT;
        }
        // Natural defense alone makes an otherwise unarmored part read as HARD.
        if (response == ArmorResponse.NONE && resolveNaturalDefense(target) > 0.0) {
            return ArmorResponse.HARD;
        }
        return response;
    }

    /**
     * Whole-body response. Unlike resolveItemArmorResponse, an override whose response is NONE is
     * still promoted to HARD here when the stack's weighted modifier total is positive.
     */
    public static ArmorResponse resolveArmorResponse(LivingEntity target) {
        Optional<ArmorResponse> profileResponse = EntityStatOverrideLoader.armorProfileResponse(target);
        if (profileResponse.isPresent()) {
            return profileResponse.get();
        }
        ArmorResponse response = ArmorResponse.NONE;
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            ArmorResponse piece = ArmorStatOverrideLoader.resolve(stack, slot)
                    .map(ArmorStats::response)
                    .orElseGet(() -> knownArmorResponse(stack));
            if (piece == ArmorResponse.HARD) {
                return ArmorResponse.HARD;
            }
            if (piece == ArmorResponse.MAIL) {
                response = ArmorResponse.MAIL;
            } else if (piece == ArmorResponse.SOFT && response == ArmorResponse.NONE) {
                response = ArmorResponse.SOFT;
            } else if (piece == ArmorResponse.NONE && rawArmorValue(stack, slot) > 0.0) {
                return ArmorResponse.HARD;
            }
        }
        // A null region asks HorseArmorResolver for its whole-body response.
        ArmorResponse horseArmor = HorseArmorResolver.resolveResponse(target, null);
        if (horseArmor == ArmorResponse.HARD) {
            return ArmorResponse.HARD;
        } else if (horseArmor == ArmorResponse.MAIL) {
            response = ArmorResponse.MAIL;
        } else if (horseArmor == ArmorResponse.SOFT && response == ArmorResponse.NONE) {
            response = ArmorResponse.SOFT;
        }
        if (response == ArmorResponse.NONE && resolveNaturalDefense(target) > 0.0) {
            return ArmorResponse.HARD;
        }
        // Last fallback: with nothing worn at all, any positive base defense, such as from an
        // entity override, makes the entity HARD.
        if (response == ArmorResponse.NONE && hasDefenseBackedArmorResponse(target)) {
            return ArmorResponse.HARD;
        }
        return response;
    }

    /**
     * Reads only the chest slot. When that slot is empty, a non-NONE horse armor response on TORSO
     * is returned; failing that, positive defense on an entity with nothing worn gives HARD.
     */
    public static ArmorResponse resolveChestArmorResponse(LivingEntity target) {
        Optional<ArmorResponse> profileResponse = EntityStatOverrideLoader.armorProfileResponse(target);
        if (profileResponse.isPresent()) {
            return profileResponse.get();
        }
        ItemStack chest = target.m_6844_(EquipmentSlot.CHEST);
        if (chest.m_41619_()) {
            ArmorResponse horse = HorseArmorResolver.resolveResponse(target, ArmorRegion.TORSO);
            if (horse != ArmorResponse.NONE) {
                return horse;
            }
            return hasDefenseBackedArmorResponse(target) ? ArmorResponse.HARD : ArmorResponse.NONE;
        }
        return resolveItemArmorResponse(chest, EquipmentSlot.CHEST);
    }

    /**
     * True only when no slot holds a stack, HorseArmorResolver reports no armor, and base defense
     * is still positive, meaning the defense comes from natural armor or overrides.
     */
    public static boolean hasDefenseBackedArmorResponse(LivingEntity target) {
        return !hasWornArmor(target) && resolveBaseDefense(target) > 0.0;
    }

    /**
     * Exponential saturation toward the cap. Raw 40 gives 100 * (1 - e^-0.5) ≈ 39.3, and raw 160
     * gives ≈ 86.5; raw values of zero or below give 0.
     */
    public static double convertUnknownDefense(double rawDefense) {
        if (rawDefense <= 0.0) {
            return 0.0;
        }
        return UNKNOWN_ARMOR_CAP * (1.0 - Math.exp(-rawDefense / UNKNOWN_ARMOR_CURVE_DIVISOR));
    }

    /**
     * Returns 0 for a null or m_41619_ stack, a null slot, or a slot for which m_254934_ is false.
     * Otherwise it feeds the stack's weighted modifier total into the anchor conversion.
     */
    public static double convertUnknownItemDefense(ItemStack stack, EquipmentSlot slot) {
        if (stack == null || stack.m_41619_() || slot == null || !slot.m_254934_()) {
            return 0.0;
        }
        return convertUnknownItemDefense(rawArmorValue(stack, slot), slot);
    }

    /**
     * The anchor conversion is scaled by a per-stack multiplier from VankoCraftEquipmentCompat; it
     * is used only for stacks that have no known defense.
     */
    private static double convertUnknownProfiledItemDefense(ItemStack stack, EquipmentSlot slot) {
        return convertUnknownItemDefense(stack, slot) * VankoCraftEquipmentCompat.armorConversionMultiplier(stack);
    }

    // Maps raw armor points onto the iron/diamond/netherite anchors, then approaches the cap beyond netherite.
    static double convertUnknownItemDefense(double rawDefense, EquipmentSlot slot) {
        // NaN, infinite or non-positive input gives 0. For CHEST the raw anchors are 12, 19 and
        // 20.5 (6*2; 8*2 + 2*1.5; 8*2 + 3*1.5), mapping to 13, 17 and 19. Raw 15.5 lies halfway
        // between 12 and 19, so smoothstep gives 0.5 and the result is 15.0.
        if (!Double.isFinite(rawDefense) || rawDefense <= 0.0 || slot == null || !slot.m_254934_()) {
            return 0.0;
        }
        double ironRaw = armorAnchorRaw(slot, 0);
        double diamondRaw = armorAnchorRaw(slot, 1);
        double netheriteRaw = armorAnchorRaw(slot, 2);
        double ironDefense = armorAnchorDefense(slot, 0);
        double diamondDefense = armorAnchorDefense(slot, 1);
        double netheriteDefense = armorAnchorDefense(slot, 2);
        // Below the first anchor, interpolation starts from raw 0, which maps to defense 0.
        if (rawDefense <= ironRaw) {
            return interpolateArmorAnchor(rawDefense, 0.0, ironRaw, 0.0, ironDefense);
        }
        if (rawDefense <= diamondRaw) {
            return interpolateArmorAnchor(rawDefense, ironRaw, diamondRaw, ironDefense, diamondDefense);
        }
        if (rawDefense <= netheriteRaw) {
            return interpolateArmorAnchor(rawDefense, diamondRaw, netheriteRaw, diamondDefense, netheriteDefense);
        }
        // Past the top anchor, the remaining gap to the cap closes exponentially. Chest raw 100.5,
        // which is 80 past 20.5, gives 19 + 81 * (1 - e^-1) ≈ 70.2.
        return netheriteDefense + (UNKNOWN_ARMOR_CAP - netheriteDefense)
                * (1.0 - Math.exp(-(rawDefense - netheriteRaw) / UNKNOWN_ARMOR_CURVE_DIVISOR));
    }

    // Smoothstep interpolation between two anchor points.
    private static double interpolateArmorAnchor(
            double value,
            double lowerValue,
            double upperValue,
            double lowerDefense,
            double upperDefense
    ) {
        // Progress is clamped to [0, 1] and the span is floored at 1e-6, so equal anchors cannot
        // divide by zero. The curve has zero slope at both ends: progress 0.25 becomes 0.15625.
        double progress = Math.max(0.0, Math.min(1.0, (value - lowerValue) / Math.max(1.0e-6, upperValue - lowerValue)));
        double smooth = progress * progress * (3.0 - 2.0 * progress);
        return lowerDefense + (upperDefense - lowerDefense) * smooth;
    }

    /**
     * Tiers 0, 1 and 2 are the three anchors; tiers 1 and 2 share the armor figure and differ only
     * in toughness. The armor*2 + toughness*1.5 weighting matches rawArmorValue, so anchors and
     * stack totals are comparable. Other slots give 0.
     */
    private static double armorAnchorRaw(EquipmentSlot slot, int tier) {
        double armor = switch (slot) {
            case HEAD -> tier == 0 ? 2.0 : 3.0;
            case CHEST -> tier == 0 ? 6.0 : 8.0;
            case LEGS -> tier == 0 ? 5.0 : 6.0;
            case FEET -> tier == 0 ? 2.0 : 3.0;
            default -> 0.0;
        };
        double toughness = tier == 0 ? 0.0 : (tier == 1 ? 2.0 : 3.0);
        return armor * 2.0 + toughness * 1.5;
    }

    /**
     * Anchor defenses equal the iron, diamond and netherite rows of knownArmorDefense. An
     * unrecognized stack whose raw total lands exactly on an anchor therefore converts to the
     * table value, before the compat multiplier.
     */
    private static double armorAnchorDefense(EquipmentSlot slot, int tier) {
        return switch (tier) {
            case 0 -> switch (slot) {
                case HEAD -> 11.0;
                case CHEST -> 13.0;
                case LEGS -> 11.0;
                case FEET -> 9.0;
                default -> 0.0;
            };
            case 1 -> switch (slot) {
                case HEAD -> 14.0;
                case CHEST -> 17.0;
                case LEGS -> 14.0;
                case FEET -> 12.0;
                default -> 0.0;
            };
            default -> switch (slot) {
                case HEAD -> 17.0;
                case CHEST -> 19.0;
                case LEGS -> 17.0;
                case FEET -> 14.0;
                default -> 0.0;
            };
        };
    }

    /**
     * Per-item defense with durability applied but without any slot coverage. Horse armor items
     * are handed entirely to HorseArmorResolver, while other stacks go through the same override,
     * table and conversion order as the slot loops.
     */
    public static double resolveItemDefense(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41619_() || !slot.m_254934_()) {
            return 0.0;
        }
        if (stack.m_41720_() instanceof HorseArmorItem) {
            return HorseArmorResolver.resolveItemDefense(stack);
        }
        Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
        double known = profiledOrKnownDefense(override, stack, slot);
        double defense = known >= 0.0 ? known : convertUnknownProfiledItemDefense(stack, slot);
        return defense * DurabilityUtil.effectiveness(stack);
    }

    /**
     * An override response wins. After that comes the recognized family, and finally HARD if the
     * stack's weighted modifier total is positive.
     */
    public static ArmorResponse resolveItemArmorResponse(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41619_() || !slot.m_254934_()) {
            return ArmorResponse.NONE;
        }
        if (stack.m_41720_() instanceof HorseArmorItem) {
            return HorseArmorResolver.resolveItemResponse(stack);
        }
        return ArmorStatOverrideLoader.resolve(stack, slot)
                .map(ArmorStats::response)
                .orElseGet(() -> {
                    ArmorResponse known = knownArmorResponse(stack);
                    if (known != ArmorResponse.NONE) {
                        return known;
                    }
                    return rawArmorValue(stack, slot) > 0.0 ? ArmorResponse.HARD : ArmorResponse.NONE;
                });
    }

    /**
     * Checks run in this order: an entity override value, then the ignore tag returning 0, then
     * the attribute gating, then the lesser-dragon stages, and last the saturating conversion.
     */
    private static double resolveNaturalDefense(LivingEntity target) {
        OptionalDouble override = EntityStatOverrideLoader.naturalDefense(target);
        if (override.isPresent()) {
            return override.getAsDouble();
        }
        if (target.m_6095_().m_204039_(ObviLinTags.IGNORE_NATURAL_ARMOR)) {
            return 0.0;
        }

        // The horse armor contribution reported by HorseArmorResolver is subtracted because
        // HorseArmorResolver adds horse armor separately, and the result is clamped at 0.
        double intrinsicArmor = Math.max(
                0.0,
                intrinsicAttributeValue(target, Attributes.f_22284_) - HorseArmorResolver.vanillaArmorAttributeContribution(target)
        );
        // The NATURAL_ARMOR_ENTITIES tag bypasses both the config switch and the attribute
        // threshold.
        boolean forcedByTag = target.m_6095_().m_204039_(ObviLinTags.NATURAL_ARMOR_ENTITIES);
        if (!forcedByTag && (!ObviLinConfig.AUTO_CONVERT_INTRINSIC_MOB_ARMOR.get()
                || intrinsicArmor < ObviLinConfig.NATURAL_ARMOR_ATTRIBUTE_THRESHOLD.get())) {
            return 0.0;
        }
        // Stage examples: intrinsic armor 1 or less gives stage 1 (4); 4.8 gives floor(1.00003) +
        // 1 = stage 2 (8); 20 gives floor(5.00003) + 1 = 6, which is clamped to 5 (20). The 0.0001
        // keeps exact multiples of 3.8 from losing a stage to rounding.
        if (target.m_6095_().m_204039_(ObviLinTags.LESSER_DRAGONS)) {
            // Lesser dragons get a stepped defense of 4 per stage, stages 1 to 5.
            int stage = Math.max(1, Math.min(5, (int) Math.floor(((Math.max(1.0, intrinsicArmor) - 1.0 + 0.0001) / 3.8)) + 1));
            return stage * 4.0;
        }

        double intrinsicToughness = intrinsicAttributeValue(target, Attributes.f_22285_);
        // The item weighting is reused, then the curve and the 0.38 share. Intrinsic armor 10 with
        // toughness 0 gives raw 20, which converts to 100 * (1 - e^-0.25) ≈ 22.1 and then to about
        // 8.4.
        double raw = intrinsicArmor * 2.0 + intrinsicToughness * 1.5;
        return convertUnknownDefense(raw) * INTRINSIC_ARMOR_CONTACT_SHARE;
    }

    /**
     * Sums only the worn and horse armor over the part, with no natural defense and no profile or
     * boss override. The flag turns durability scaling on or off for both.
     */
    private static double resolveWornContactDefense(LivingEntity target, ArmorRegion part, boolean applyDurability) {
        if (part == null) {
            return applyDurability ? resolveBaseDefense(target) : resolveDefenseFloorBase(target);
        }

        double knownDefense = 0.0;
        double unknownDefense = 0.0;
        for (EquipmentSlot slot : armorSlots(part)) {
            ItemStack stack = target.m_6844_(slot);
            if (stack.m_41619_()) {
                continue;
            }
            Optional<ArmorStats> override = ArmorStatOverrideLoader.resolve(stack, slot);
            double known = profiledOrKnownDefense(override, stack, slot);
            double effectiveness = applyDurability ? DurabilityUtil.effectiveness(stack) : 1.0;
            if (known >= 0.0) {
                knownDefense += known * effectiveness * bodyPartSlotCoverage(part, slot);
            } else {
                unknownDefense += convertUnknownProfiledItemDefense(stack, slot) * effectiveness * bodyPartSlotCoverage(part, slot);
            }
        }
        return knownDefense + unknownDefense + HorseArmorResolver.resolvePartDefense(target, part, applyDurability);
    }

    // Recomputes the attribute value while leaving out modifiers that come from worn armor.
    private static double intrinsicAttributeValue(LivingEntity target, Attribute attribute) {
        AttributeInstance instance = target.m_21051_(attribute);
        if (instance == null) {
            return 0.0;
        }

        // Gathers the UUIDs (from m_22209_) of the modifiers for this attribute that each filled
        // armor slot's stack supplies. Instance modifiers with those UUIDs are treated as coming
        // from equipment and skipped.
        Set<UUID> equipmentModifierIds = new HashSet<>();
        for (EquipmentSlot slot : armorSlots()) {
            ItemStack stack = target.m_6844_(slot);
            if (!stack.m_41619_()) {
                stack.m_41638_(slot).get(attribute).stream()
                        .map(AttributeModifier::m_22209_)
                        .forEach(equipmentModifierIds::add);
            }
        }

        // The three operations are replayed in order: additions onto the base, then each
        // MULTIPLY_BASE adds added * amount, then each MULTIPLY_TOTAL multiplies by 1 + amount.
        // Example: base 2 with +4, +0.5 and +0.1 gives 6, then 9, then 9.9.
        double base = instance.m_22115_();
        double added = base;
        for (AttributeModifier modifier : instance.m_22122_()) {
            if (!equipmentModifierIds.contains(modifier.m_22209_())
                    && modifier.m_22217_() == AttributeModifier.Operation.ADDITION) {
                added += modifier.m_22218_();
            }
        }

        double multipliedBase = added;
        for (AttributeModifier modifier : instance.m_22122_()) {
            if (!equipmentModifierIds.contains(modifier.m_22209_())
                    && modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) {
                multipliedBase += added * modifier.m_22218_();
            }
        }

        double result = multipliedBase;
        for (AttributeModifier modifier : instance.m_22122_()) {
            if (!equipmentModifierIds.contains(modifier.m_22209_())
                    && modifier.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) {
                result *= 1.0 + modifier.m_22218_();
            }
        }
        // A negative total is clamped to 0.
        return Math.max(0.0, result);
    }

    /**
     * Returns -1 for unrecognized stacks, and for a recognized stack in a slot outside its row,
     * which profiledOrKnownDefense callers read as unknown. The f_42354_ item is known only in
     * HEAD.
     */
    private static double knownArmorDefense(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_150930_(Items.f_42354_)) {
            return slot == EquipmentSlot.HEAD ? 3.0 : -1.0;
        }
        if (isLeather(stack)) {
            return switch (slot) {
                case HEAD -> 2.0;
                case CHEST -> 3.0;
                case LEGS -> 2.5;
                case FEET -> 2.0;
                default -> -1.0;
            };
        }
        if (isGold(stack)) {
            return switch (slot) {
                case HEAD -> 5.0;
                case CHEST -> 6.0;
                case LEGS -> 5.0;
                case FEET -> 4.0;
                default -> -1.0;
            };
        }
        if (isChainmail(stack)) {
            return switch (slot) {
                case HEAD -> 7.0;
                case CHEST -> 8.0;
                case LEGS -> 7.5;
                case FEET -> 6.0;
                default -> -1.0;
            };
        }
        if (isIron(stack)) {
            return switch (slot) {
                case HEAD -> 11.0;
                case CHEST -> 13.0;
                case LEGS -> 11.0;
                case FEET -> 9.0;
                default -> -1.0;
            };
        }
        if (isDiamond(stack)) {
            return switch (slot) {
                case HEAD -> 14.0;
                case CHEST -> 17.0;
                case LEGS -> 14.0;
                case FEET -> 12.0;
                default -> -1.0;
            };
        }
        if (isNetherite(stack)) {
            return switch (slot) {
                case HEAD -> 17.0;
                case CHEST -> 19.0;
                case LEGS -> 17.0;
                case FEET -> 14.0;
                default -> -1.0;
            };
        }
        return -1.0;
    }

    /**
     * Leather is SOFT, chainmail is MAIL, and f_42354_ plus the gold, iron, diamond and netherite
     * families are HARD; the slot is never consulted.
     */
    private static ArmorResponse knownArmorResponse(ItemStack stack) {
        if (stack.m_150930_(Items.f_42354_)) {
            return ArmorResponse.HARD;
        }
        if (isLeather(stack)) {
            return ArmorResponse.SOFT;
        }
        if (isChainmail(stack)) {
            return ArmorResponse.MAIL;
        }
        if (isGold(stack) || isIron(stack) || isDiamond(stack) || isNetherite(stack)) {
            return ArmorResponse.HARD;
        }
        return ArmorResponse.NONE;
    }

    /**
     * Sums every f_22284_ and f_22285_ modifier amount whatever its operation, weighted 2 and 1.5.
     * For example, 8 and 2 give 19, the diamond chest anchor.
     */
    private static double rawArmorValue(ItemStack stack, EquipmentSlot slot) {
        Multimap<Attribute, AttributeModifier> modifiers = stack.m_41638_(slot);
        double armor = modifiers.get(Attributes.f_22284_).stream().mapToDouble(AttributeModifier::m_22218_).sum();
        double toughness = modifiers.get(Attributes.f_22285_).stream().mapToDouble(AttributeModifier::m_22218_).sum();
        return armor * 2.0 + toughness * 1.5;
    }

    /**
     * An override with a negative defense falls through to the table, so an override that carries
     * only a response still uses the table value.
     */
    private static double profiledOrKnownDefense(Optional<ArmorStats> override, ItemStack stack, EquipmentSlot slot) {
        if (override.isPresent() && override.get().defense() >= 0.0) {
            return override.get().defense();
        }
        return knownArmorDefense(stack, slot);
    }

    /**
     * A fresh array is built on every call; the HEAD, CHEST, LEGS, FEET order only affects which
     * piece triggers an early HARD return.
     */
    private static EquipmentSlot[] armorSlots() {
        return new EquipmentSlot[]{
                EquipmentSlot.HEAD,
                EquipmentSlot.CHEST,
                EquipmentSlot.LEGS,
                EquipmentSlot.FEET
        };
    }

    /**
     * ARM shares the chest slot with TORSO, and LEG reads both legs and feet. With no default
     * branch, every category must be listed here for the switch to compile.
     */
    private static EquipmentSlot[] armorSlots(ArmorRegion part) {
        return switch (part.category()) {
            case HEAD -> new EquipmentSlot[]{EquipmentSlot.HEAD};
            case TORSO, ARM -> new EquipmentSlot[]{EquipmentSlot.CHEST};
            case LEG -> new EquipmentSlot[]{EquipmentSlot.LEGS, EquipmentSlot.FEET};
        };
    }

    /**
     * Any slot other than the four armor slots weighs 0.
     */
    private static double wholeBodyCoverage(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> HEAD_WHOLE_BODY_COVERAGE;
            case CHEST -> CHEST_WHOLE_BODY_COVERAGE;
            case LEGS -> LEGS_WHOLE_BODY_COVERAGE;
            case FEET -> FEET_WHOLE_BODY_COVERAGE;
            default -> 0.0;
        };
    }

    /**
     * Slots outside the part's own set weigh 0; a null part falls back to the whole-body weights.
     */
    private static double bodyPartSlotCoverage(ArmorRegion part, EquipmentSlot slot) {
        if (part == null) {
            return wholeBodyCoverage(slot);
        }
        return switch (part.category()) {
            case HEAD -> slot == EquipmentSlot.HEAD ? 1.0 : 0.0;
            case TORSO, ARM -> slot == EquipmentSlot.CHEST ? 1.0 : 0.0;
            case LEG -> slot == EquipmentSlot.LEGS
                    ? LEG_ARMOR_COVERAGE
                    : (slot == EquipmentSlot.FEET ? FOOT_ARMOR_COVERAGE : 0.0);
        };
    }

    /**
     * True when horse armor is reported or any of the four slots holds a stack for which m_41619_
     * is false.
     */
    private static boolean hasWornArmor(LivingEntity target) {
        if (HorseArmorResolver.hasArmor(target)) {
            return true;
        }
        for (EquipmentSlot slot : armorSlots()) {
            if (!target.m_6844_(slot).m_41619_()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Each family check matches four item constants; these checks drive both the table defense in
     * knownArmorDefense and the response in knownArmorResponse.
     */
    private static boolean isLeather(ItemStack stack) {
        return stack.m_150930_(Items.f_42407_)
                || stack.m_150930_(Items.f_42408_)
                || stack.m_150930_(Items.f_42462_)
                || stack.m_150930_(Items.f_42463_);
    }

    /**
     * Gold is checked after leather in both lookups, so an item matching several families takes
     * the first hit.
     */
    private static boolean isGold(ItemStack stack) {
        return stack.m_150930_(Items.f_42476_)
                || stack.m_150930_(Items.f_42477_)
                || stack.m_150930_(Items.f_42478_)
                || stack.m_150930_(Items.f_42479_);
    }

    private static boolean isChainmail(ItemStack stack) {
        return stack.m_150930_(Items.f_42464_)
                || stack.m_150930_(Items.f_42465_)
                || stack.m_150930_(Items.f_42466_)
                || stack.m_150930_(Items.f_42467_);
    }

    private static boolean isIron(ItemStack stack) {
        return stack.m_150930_(Items.f_42468_)
                || stack.m_150930_(Items.f_42469_)
                || stack.m_150930_(Items.f_42470_)
                || stack.m_150930_(Items.f_42471_);
    }

    private static boolean isDiamond(ItemStack stack) {
        return stack.m_150930_(Items.f_42472_)
                || stack.m_150930_(Items.f_42473_)
                || stack.m_150930_(Items.f_42474_)
                || stack.m_150930_(Items.f_42475_);
    }

    /**
     * Netherite is checked last in both lookups.
     */
    private static boolean isNetherite(ItemStack stack) {
        return stack.m_150930_(Items.f_42480_)
                || stack.m_150930_(Items.f_42481_)
                || stack.m_150930_(Items.f_42482_)
                || stack.m_150930_(Items.f_42483_);
    }
}
