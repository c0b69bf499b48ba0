package com.obvilin.compat;

import java.util.Map;

/** Multiplier-only casting-cost tuning for selected Iron's Spells spells. */
public final class IronSpellsCastingBalance {
    /**
     * Both multipliers are 1.0, so changesMana and changesCooldown are false.
     */
    private static final Adjustment UNCHANGED = new Adjustment(1.0D, 1.0D);

    /**
     * Per-spell multipliers; the listed spells get longer cooldowns or a higher mana cost.
     */
    private static final Map<String, Adjustment> ADJUSTMENTS = Map.ofEntries(
            Map.entry("irons_spellbooks:magic_missile", cooldown(1.5D)),
            Map.entry("irons_spellbooks:firebolt", cooldown(1.5D)),
            Map.entry("irons_spellbooks:icicle", cooldown(1.5D)),
            Map.entry("irons_spellbooks:ball_lightning", cooldown(2.0D)),
            Map.entry("irons_spellbooks:wither_skull", cooldown(2.5D)),
            Map.entry("irons_spellbooks:lightning_bolt", cooldown(1.4D)),
            // Eldritch Blast keeps its authored cooldown but costs more mana.
            Map.entry("irons_spellbooks:eldritch_blast", mana(1.5D)));

    private IronSpellsCastingBalance() {
    }

    public static Adjustment adjustment(String spellId) {
        // A null or unlisted ID falls back to UNCHANGED.
        if (spellId == null) {
            return UNCHANGED;
        }
        return ADJUSTMENTS.getOrDefault(spellId, UNCHANGED);
    }

    /**
     * Scales the authored cooldown by the spell's multiplier; non-finite or negative
     * authored values are returned unchanged.
     */
    public static double adjustedCooldownSeconds(String spellId, double authoredSeconds) {
        // For example, a 4 s authored firebolt cooldown becomes 6 s, while an unlisted spell is
        // multiplied by 1.
        if (!Double.isFinite(authoredSeconds) || authoredSeconds < 0.0D) {
            return authoredSeconds;
        }
        return authoredSeconds * adjustment(spellId).cooldownMultiplier();
    }

    public record Adjustment(double manaMultiplier, double cooldownMultiplier) {
        /**
         * Any table entry below 1 or not finite throws during class initialization, so the table
         * can only raise costs.
         */
        public Adjustment {
            if (!Double.isFinite(manaMultiplier)
                    || manaMultiplier < 1.0D
                    || !Double.isFinite(cooldownMultiplier)
                    || cooldownMultiplier < 1.0D) {
                throw new IllegalArgumentException("Casting balance may only preserve or increase costs");
            }
        }

        /**
         * Exactly 1.0 counts as no change.
         */
        public boolean changesMana() {
            return manaMultiplier > 1.0D;
        }

        public boolean changesCooldown() {
            return cooldownMultiplier > 1.0D;
        }
    }

    private static Adjustment mana(double multiplier) {
        return new Adjustment(multiplier, 1.0D);
    }

    private static Adjustment cooldown(double multiplier) {
        return new Adjustment(1.0D, multiplier);
    }
}
