/*
 * Stores blood exposure percentages in one compound under a fixed key on an item's tag. It holds
 * one double per BodyPart name, a weapon entry and a washed flag. Readers clamp values to 0–100
 * and return 0 when anything is missing. Adding exposure raises an entry and clears the washed
 * flag, while wash lowers every entry and sets the flag. isOnlyBloodstainDifference reports
 * whether two stacks differ only inside that compound.
 */
package com.obvilin.fleshbone.visual;

import com.obvilin.fleshbone.anatomy.BodyPart;

import java.util.Objects;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

public final class ArmorBloodStainData {
    private static final String ROOT = "ObviLinArmorBlood";
    private static final String WASHED = "WashedClean";
    private static final String WEAPON = "Weapon";

    private ArmorBloodStainData() {
    }

    public static double exposurePercent(ItemStack stack, BodyPart part) {
        // Null arguments, or a stack failing either guard, give 0 rather than an exception. A
        // stored NaN, infinity or out-of-range value reads as 0 or is clamped into 0–100.
        if (stack == null || stack.m_41619_() || part == null || !stack.m_41782_()) {
            return 0.0;
        }
        CompoundTag root = stack.m_41737_(ROOT);
        if (root == null) {
            return 0.0;
        }
        return clamp(root.m_128459_(part.name()), 0.0, 100.0);
    }

    /**
     * The largest of the weapon entry and every body-part entry; 0 when nothing is stored.
     */
    public static double exposurePercent(ItemStack stack) {
        double maximum = weaponExposurePercent(stack);
        for (BodyPart part : BodyPart.values()) {
            maximum = Math.max(maximum, exposurePercent(stack, part));
        }
        return maximum;
    }

    public static double weaponExposurePercent(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return 0.0;
        }
        CompoundTag root = stack.m_41737_(ROOT);
        return root == null ? 0.0 : clamp(root.m_128459_(WEAPON), 0.0, 100.0);
    }

    public static boolean washedClean(ItemStack stack) {
        if (stack == null || stack.m_41619_() || !stack.m_41782_()) {
            return false;
        }
        CompoundTag root = stack.m_41737_(ROOT);
        return root != null && root.m_128471_(WASHED);
    }

    public static boolean isOnlyBloodstainDifference(ItemStack before, ItemStack after) {
        if (before == null || after == null || before.m_41619_() || after.m_41619_()) {
            return false;
        }
        // True only when the item check holds, counts match, the blood compounds differ, and
        // everything else in the tags is equal.
        return isOnlyBloodstainTagDifference(
                ItemStack.m_41656_(before, after),
                before.m_41613_(),
                after.m_41613_(),
                before.m_41783_(),
                after.m_41783_());
    }

    static boolean isOnlyBloodstainTagDifference(boolean sameItem, int beforeCount,
                                                 int afterCount, CompoundTag beforeTag,
                                                 CompoundTag afterTag) {
        if (!sameItem || beforeCount != afterCount) {
            return false;
        }
        CompoundTag beforeBlood = bloodTag(beforeTag);
        CompoundTag afterBlood = bloodTag(afterTag);
        // Identical blood compounds give false, so two identical stacks do not count as a
        // bloodstain-only difference.
        if (Objects.equals(beforeBlood, afterBlood)) {
            return false;
        }
        return Objects.equals(tagWithoutBlood(beforeTag), tagWithoutBlood(afterTag));
    }

    public static boolean addExposure(ItemStack stack, BodyPart part,
                                      double amountPercent) {
        // Rejects NaN, infinite and non-positive amounts, so a call can never lower exposure.
        if (stack == null || stack.m_41619_() || part == null
                || !Double.isFinite(amountPercent) || amountPercent <= 0.0) {
            return false;
        }
        return addExposure(stack, part.name(), amountPercent, exposurePercent(stack, part));
    }

    public static boolean addWeaponExposure(ItemStack stack, double amountPercent) {
        if (stack == null || stack.m_41619_() || !Double.isFinite(amountPercent)
                || amountPercent <= 0.0) {
            return false;
        }
        return addExposure(stack, WEAPON, amountPercent,
                weaponExposurePercent(stack));
    }

    public static boolean wash(ItemStack stack, double amountPercent) {
        if (stack == null || stack.m_41619_() || !Double.isFinite(amountPercent)
                || amountPercent <= 0.0) {
            return false;
        }
        CompoundTag root = stack.m_41698_(ROOT);
        // The result is true when the flag was not yet set or any entry held blood. Washing a
        // stack already marked clean with no blood left returns false, which lets callers skip
        // replacing it.
        boolean changed = !root.m_128471_(WASHED);
        for (BodyPart part : BodyPart.values()) {
            changed |= wash(root, part.name(), amountPercent);
        }
        changed |= wash(root, WEAPON, amountPercent);
        // Set even when no entry was reduced, so the first wash always marks the stack.
        root.m_128379_(WASHED, true);
        return changed;
    }

    private static boolean addExposure(ItemStack stack, String key,
                                       double amountPercent, double previous) {
        // From 98 adding 5 gives 100 and returns true. From 100 the result stays 100, which fails
        // the epsilon test, so nothing is written and the washed flag is kept.
        double updated = clamp(previous + amountPercent, 0.0, 100.0);
        if (updated <= previous + 1.0e-6) {
            return false;
        }
        CompoundTag root = stack.m_41698_(ROOT);
        root.m_128347_(key, updated);
        root.m_128473_(WASHED);
        return true;
    }

    private static boolean wash(CompoundTag root, String key, double amountPercent) {
        double previous = clamp(root.m_128459_(key), 0.0, 100.0);
        // Missing, zero or invalid entries are removed and report no change.
        if (previous <= 0.0) {
            root.m_128473_(key);
            return false;
        }
        // From 7, washing by 5 stores 2; from 3 the result is 0, so the key is removed. Any
        // positive previous value reports a change.
        double updated = Math.max(0.0, previous - amountPercent);
        if (updated <= 1.0e-6) {
            root.m_128473_(key);
        } else {
            root.m_128347_(key, updated);
        }
        return true;
    }

    private static double clamp(double value, double minimum, double maximum) {
        // NaN and infinities map to the minimum, not to a bound nearest their sign.
        if (!Double.isFinite(value)) {
            return minimum;
        }
        return Math.max(minimum, Math.min(maximum, value));
    }

    private static CompoundTag bloodTag(CompoundTag tag) {
        return tag == null ? null : tag.m_128469_(ROOT);
    }

    /**
     * Removes the blood compound from the copy so the comparison ignores it. The null return for
     * the m_128456_ case lets such a tag line up with a null input tag.
     */
    private static CompoundTag tagWithoutBlood(CompoundTag tag) {
        if (tag == null) {
            return null;
        }
        CompoundTag copy = tag.m_6426_();
        copy.m_128473_(ROOT);
        return copy.m_128456_() ? null : copy;
    }
}
