/*
 * Names six body regions, each mapped to a coarser category, with left-side and extremity checks
 * and lenient parsing from text.
 */
package com.obvilin.combat;

import java.util.Locale;

public enum ArmorRegion {
    HEAD(Category.HEAD),
    TORSO(Category.TORSO),
    LEFT_ARM(Category.ARM),
    RIGHT_ARM(Category.ARM),
    LEFT_LEG(Category.LEG),
    RIGHT_LEG(Category.LEG);

    private final Category category;

    ArmorRegion(Category category) { this.category = category; }
    public Category category() { return category; }
    /**
     * Only the arm and leg regions have a side, so HEAD and TORSO are never left.
     */
    public boolean isLeft() { return this == LEFT_ARM || this == LEFT_LEG; }
    public boolean isExtremity() { return category == Category.ARM || category == Category.LEG; }

    public static ArmorRegion fromName(String name, ArmorRegion fallback) {
        // Null, blank and unknown names all return the caller's fallback; other names are trimmed
        // and upper-cased in the root locale, so " left_arm " parses to LEFT_ARM.
        if (name == null || name.isBlank()) return fallback;
        try {
            return ArmorRegion.valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    public enum Category { HEAD, TORSO, ARM, LEG }
}
