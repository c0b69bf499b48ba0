/*
 * Derives editing data for settings in ObviLinConfig.SPEC by resolving each ConfigValue to its
 * spec entry through its path. That entry supplies the help text, numeric bounds and range test.
 * parse turns user text into an Integer or Double and rejects anything the spec's own test
 * refuses, while format writes Doubles back without a trailing ".0". priority, matches, step and
 * isFraction work from the dotted key that key() builds, and step calls isFraction, which in turn
 * calls bounds.
 */
package com.obvilin.config;

import java.util.List;
import java.util.Locale;
import java.util.Optional;

import net.minecraftforge.common.ForgeConfigSpec;

/**
 * Turns entries of ObviLinConfig.SPEC into the keys, help text, bounds, parsed values, ordering,
 * search matches, step sizes and labels used to show and edit them.
 */
public final class ConfigPresentation {
    /**
     * A key's position in this list is the priority it gets, 0 to 16, so these sort ahead of
     * unlisted booleans (100) and all other settings (200).
     */
    public static final List<String> COMMON_KEYS = List.of(
        "damage_conversion.physical_hp_damage_multiplier",
        "damage_conversion.hard_armor_defense_multiplier",
        "thermal_damage.burning_damage_multiplier",
        "thermal_damage.burning_defense_reduction",
        "blood_visuals.particles",
        "blood_visuals.ground_pools",
        "blood_visuals.ground_blood_lifetime_seconds",
        "blood_visuals.humanoid_armor_blood",
        "blood_visuals.humanoid_wound_overlays",
        "blood_visuals.screen_splashes",
        "blood_visuals.require_armor_removal_to_clean",
        "body_damage.enable_player_body_damage",
        "recovery.external_healing_multiplier",
        "hud.body_damage_hud_enabled",
        "physiological_effects.enable_low_health_darkness",
        "client_feedback.attack_camera_shake",
        "stealth_defense.enabled"
    );

    private ConfigPresentation() {
    }

    public static String key(ForgeConfigSpec.ConfigValue<?> value) {
        // For example, the path [hud, body_damage_hud_enabled] becomes
        // "hud.body_damage_hud_enabled".
        return String.join(".", value.getPath());
    }

    public static ForgeConfigSpec.ValueSpec spec(ForgeConfigSpec.ConfigValue<?> value) {
        // The value must belong to ObviLinConfig.SPEC, because the lookup is by path in that
        // spec alone.
        return ObviLinConfig.SPEC.getSpec().get(value.getPath());
    }

    public static String comment(ForgeConfigSpec.ConfigValue<?> value) {
        String comment = spec(value).getComment();
        // In multiline mode this blanks every line that starts with "Range: ", then strips the
        // surrounding whitespace; a null comment gives "".
        return comment == null ? "" : comment.replaceAll("(?m)^Range: [^\\r\\n]*", "").strip();
    }

    public static Optional<Bounds> bounds(ForgeConfigSpec.ConfigValue<?> value) {
        ForgeConfigSpec.Range<?> range = spec(value).getRange();
        // Bounds exist only when both ends of the range are Numbers; settings without a range, or
        // with non-numeric ends, give empty.
        if (range == null || !(range.getMin() instanceof Number min) || !(range.getMax() instanceof Number max)) {
            return Optional.empty();
        }
        return Optional.of(new Bounds(min.doubleValue(), max.doubleValue()));
    }

    public static Object parse(ForgeConfigSpec.ConfigValue<?> value, String text) {
        Object parsed;
        if (value instanceof ForgeConfigSpec.IntValue) {
            // Text like "1.5" makes Integer.valueOf throw NumberFormatException, a subclass of
            // IllegalArgumentException, so callers can catch a single type for every rejection
            // here.
            parsed = Integer.valueOf(text.trim());
        } else if (value instanceof ForgeConfigSpec.DoubleValue) {
            double number = Double.parseDouble(text.trim());
            // Double.parseDouble accepts "NaN" and "Infinity", so those are refused explicitly.
            if (!Double.isFinite(number)) {
                throw new IllegalArgumentException("A finite number is required");
            }
            parsed = number;
        } else {
            throw new IllegalArgumentException("Not a numeric setting");
        }
        // The spec's test applies the configured range, so a well-formed number outside it still
        // fails.
        if (!spec(value).test(parsed)) {
            throw new IllegalArgumentException("Value outside the allowed range");
        }
        return parsed;
    }

    public static String format(Object value) {
        // Zero and non-finite values skip the trimming, so 2.0 gives "2", 0.25 stays "0.25" and
        // 0.0 prints as "0.0".
        if (value instanceof Double number && number != 0.0D && Double.isFinite(number)) {
            String result = Double.toString(number);
            return result.endsWith(".0") ? result.substring(0, result.length() - 2) : result;
        }
        return String.valueOf(value);
    }

    public static int priority(ForgeConfigSpec.ConfigValue<?> value) {
        int commonIndex = COMMON_KEYS.indexOf(key(value));
        if (commonIndex >= 0) {
            return commonIndex;
        }
        // Any key not in COMMON_KEYS falls here, and booleans get 100 so they rank ahead of
        // non-boolean settings at 200.
        return value instanceof ForgeConfigSpec.BooleanValue ? 100 : 200;
    }

    public static boolean matches(String query, String... fields) {
        String text = String.join(" ", fields).toLowerCase(Locale.ROOT).replace('_', ' ');
        // Each query word must appear somewhere in the joined fields, and underscores count as
        // spaces on both sides; a blank query splits to a single empty word, which matches
        // everything.
        for (String word : query.toLowerCase(Locale.ROOT).replace('_', ' ').trim().split("\\s+")) {
            if (!text.contains(word)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The checks run in order and the first match wins, so an IntValue whose key ends in "_ticks"
     * steps by 20 rather than 1.
     */
    public static double step(ForgeConfigSpec.ConfigValue<?> value) {
        String key = key(value);
        if (key.endsWith("_ticks")) {
            return 20.0D;
        }
        if (value instanceof ForgeConfigSpec.IntValue) {
            return 1.0D;
        }
        if (key.endsWith("_seconds") || key.contains("absorption_seconds_")) {
            return 1.0D;
        }
        if (key.contains("multiplier") || key.contains("exponent") || key.endsWith("_scale")) {
            return 0.1D;
        }
        if (isFraction(value)) {
            return 0.01D;
        }
        // The default is cast to Number; with no rule above matching, a default of 0.5 gives 0.01,
        // 5 gives 0.1 and 25 gives 1.
        double defaultValue = ((Number) value.getDefault()).doubleValue();
        return Math.abs(defaultValue) < 1.0D ? 0.01D : Math.abs(defaultValue) < 10.0D ? 0.1D : 1.0D;
    }

    public static boolean isFraction(ForgeConfigSpec.ConfigValue<?> value) {
        String key = key(value);
        // A key containing "exponent" is never a fraction, even with a 0 to 1 range; any other key
        // qualifies by one of these words or by bounds of exactly 0 and 1.
        return !key.contains("exponent") && (key.contains("ratio") || key.contains("fraction") || key.contains("reduction")
            || key.contains("coverage") || key.contains("weight")
            || bounds(value).map(range -> range.min() == 0.0D && range.max() == 1.0D).orElse(false));
    }

    public static String fallbackLabel(String key) {
        StringBuilder result = new StringBuilder();
        // Underscores become spaces, so "ground_blood_lifetime_seconds" becomes "Ground Blood
        // Lifetime Seconds".
        for (String word : key.replace('_', ' ').split("\\s+")) {
            if (word.isBlank()) {
                continue;
            }
            if (!result.isEmpty()) {
                result.append(' ');
            }
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        // These replace substrings anywhere in the label, not whole words only.
        return result.toString()
            .replace("Hud", "HUD")
            .replace("Hp", "HP")
            .replace("Xp", "XP")
            .replace("Parcool", "ParCool")
            .replace("Epicfight", "Epic Fight");
    }

    public record Bounds(double min, double max) {
    }
}
