/*
 * Loads weapon stat overrides from the JSON files under "weapon_stats" and from the
 * weapon_damage_overrides config list, then answers per-item lookups for melee stats, projectile
 * stats, projectile capture and numeric config values. A data reload runs apply. apply empties
 * every data-driven table and cache, fills per-item maps and ordered tag lists through loadEntry,
 * and then rebuilds the config snapshot with reloadConfigOverrides. Melee and projectile lookups
 * are memoized per Item. Once installServerSnapshot has run, all four public lookups read only the
 * synced maps, and resolveConfig returns empty, until clearServerSnapshot or the next apply
 * switches back. createServerSnapshot builds the list that installServerSnapshot consumes on the
 * other side.
 */
package com.obvilin.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvilin.ObviLinMod;
import com.obvilin.combat.NaturalAttackType;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.config.ObviLinConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class WeaponStatOverrideLoader extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Melee stats for exact items from JSON. An item match here is checked before any tag in
     * resolveUncached.
     */
    private static final Map<Item, WeaponStats> ITEM_OVERRIDES = new HashMap<>();
    /**
     * Tag rules kept in load order. resolveUncached returns the first tag that matches, so an
     * earlier tag shadows a later one.
     */
    private static final List<TagOverride> TAG_OVERRIDES = new ArrayList<>();
    /**
     * Keyed only by Item and stores misses as Optional.empty, so the first stack seen for an item
     * decides the answer for all its stacks until the cache is cleared by apply or a snapshot
     * change.
     */
    private static final Map<Item, Optional<WeaponStats>> RESOLVE_CACHE = new ConcurrentHashMap<>();
    private static final Map<Item, WeaponStats> ITEM_PROJECTILE_OVERRIDES = new HashMap<>();
    private static final List<TagOverride> TAG_PROJECTILE_OVERRIDES = new ArrayList<>();
    private static final Map<Item, Optional<WeaponStats>> PROJECTILE_RESOLVE_CACHE = new ConcurrentHashMap<>();
    /**
     * Items flagged to capture projectiles, either explicitly or because they carry projectile
     * stats.
     */
    private static final Set<Item> ITEM_PROJECTILE_LAUNCHERS = new HashSet<>();
    private static final List<TagKey<Item>> TAG_PROJECTILE_LAUNCHERS = new ArrayList<>();
    /**
     * The synced fields are replaced with whole immutable maps, never mutated, so a reader on
     * another thread sees either the old or the new set complete.
     */
    private static volatile Map<Item, WeaponStats> SERVER_SYNCED_OVERRIDES = Map.of();
    private static volatile Map<Item, WeaponStats> SERVER_SYNCED_PROJECTILE_OVERRIDES = Map.of();
    private static volatile Set<Item> SERVER_SYNCED_PROJECTILE_LAUNCHERS = Set.of();
    /**
     * Written after the synced maps in installServerSnapshot, so a thread that reads true also
     * sees the maps that go with it.
     */
    private static volatile boolean SERVER_SNAPSHOT_ACTIVE;
    /**
     * Holds the item map and tag list together so one volatile read gives a consistent pair.
     */
    private static volatile ConfigOverrides CONFIG_OVERRIDES = ConfigOverrides.EMPTY;

    public WeaponStatOverrideLoader() {
        // "weapon_stats" is the data folder this listener reads its JSON from.
        super(GSON, "weapon_stats");
    }

    /**
     * In local mode, results come from the cache, filled by resolveUncached. In snapshot mode they
     * come straight from the synced melee map with no caching.
     */
    public static Optional<WeaponStats> resolve(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }
        if (SERVER_SNAPSHOT_ACTIVE) {
            return Optional.ofNullable(SERVER_SYNCED_OVERRIDES.get(stack.m_41720_()));
        }
        // The lambda ignores its key and uses the captured stack for tag checks, which is why the
        // cache is effectively keyed by the first stack seen.
        return RESOLVE_CACHE.computeIfAbsent(stack.m_41720_(), item -> resolveUncached(stack));
    }

    /**
     * Prefers projectile-specific stats and falls back to melee stats. For example, an item with
     * only a melee rule returns its melee stats here, and one with both returns the projectile
     * stats.
     */
    public static Optional<WeaponStats> resolveProjectile(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }
        if (SERVER_SNAPSHOT_ACTIVE) {
            WeaponStats projectile = SERVER_SYNCED_PROJECTILE_OVERRIDES.get(stack.m_41720_());
            return projectile != null
                ? Optional.of(projectile)
                : Optional.ofNullable(SERVER_SYNCED_OVERRIDES.get(stack.m_41720_()));
        }
        Optional<WeaponStats> projectile = PROJECTILE_RESOLVE_CACHE.computeIfAbsent(
            stack.m_41720_(), item -> resolveProjectileUncached(stack)
        );
        // A cached empty projectile result still reaches resolve, which applies its own snapshot
        // check and cache.
        return projectile.isPresent() ? projectile : resolve(stack);
    }

    /**
     * Not cached, so every call in local mode may scan the whole launcher tag list.
     */
    public static boolean capturesProjectiles(ItemStack stack) {
        if (stack.m_41619_()) {
            return false;
        }
        if (SERVER_SNAPSHOT_ACTIVE) {
            return SERVER_SYNCED_PROJECTILE_LAUNCHERS.contains(stack.m_41720_());
        }
        if (ITEM_PROJECTILE_LAUNCHERS.contains(stack.m_41720_())) {
            return true;
        }
        for (TagKey<Item> tag : TAG_PROJECTILE_LAUNCHERS) {
            if (stack.m_204117_(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Config overrides are purely local and are ignored while a server snapshot is active, so they
     * do not mix with server-authoritative stats.
     */
    public static Optional<NumericOverride> resolveConfig(ItemStack stack) {
        if (stack.m_41619_()) {
            return Optional.empty();
        }
        if (SERVER_SNAPSHOT_ACTIVE) {
            return Optional.empty();
        }

        // Reading the volatile once keeps the item and tag lookups on the same snapshot even if a
        // reload swaps it mid-call.
        ConfigOverrides overrides = CONFIG_OVERRIDES;
        NumericOverride direct = overrides.items().get(stack.m_41720_());
        if (direct != null) {
            return Optional.of(direct);
        }
        // Later tag entries take precedence over earlier ones.
        List<ConfigTagOverride> tags = overrides.tags();
        for (int index = tags.size() - 1; index >= 0; index--) {
            ConfigTagOverride override = tags.get(index);
            if (stack.m_204117_(override.tag())) {
                return Optional.of(override.stats());
            }
        }
        return Optional.empty();
    }

    /**
     * Parses entries of the form selector|body|defense[|key=value...]. For example,
     * "#mymod:blades|4.5|2|bleed=false|stun=0.5" yields a tag rule with body 4.5, defense 2,
     * bleedingCapable false, stamina 1.0 and stun 0.5. Bad entries are logged and skipped one by
     * one, and the finished result replaces the previous snapshot in one write.
     */
    public static void reloadConfigOverrides() {
        Map<Item, NumericOverride> itemOverrides = new HashMap<>();
        List<ConfigTagOverride> tagOverrides = new ArrayList<>();
        List<? extends String> entries = ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get();
        for (int index = 0; index < entries.size(); index++) {
            String raw = entries.get(index);
            // The -1 limit keeps trailing empty fields. "x|1|" therefore gives three fields whose
            // last is empty and fails number parsing, and a null entry gives zero fields.
            String[] fields = raw == null ? new String[0] : raw.split("\\|", -1);
            if (fields.length < 3) {
                warnInvalidConfigEntry(index, raw, "expected at least item_or_#tag|body_damage|defense_damage");
                continue;
            }

            String selector = fields[0].trim();
            double bodyDamage;
            double defenseDamage;
            try {
                bodyDamage = Double.parseDouble(fields[1].trim());
                defenseDamage = Double.parseDouble(fields[2].trim());
            } catch (NumberFormatException exception) {
                warnInvalidConfigEntry(index, raw, "damage values are not numbers");
                continue;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so finiteness is checked separately
            // from parse failures.
            if (!Double.isFinite(bodyDamage) || !Double.isFinite(defenseDamage) || bodyDamage < 0 || defenseDamage < 0) {
                warnInvalidConfigEntry(index, raw, "damage values must be finite and non-negative");
                continue;
            }

            // A null bleeding or category means the entry leaves that property unset, while the
            // multipliers default to 1.0.
            Boolean bleedingOverride = null;
            WeaponCategory categoryOverride = null;
            double staminaDamageMultiplier = 1.0;
            double stunMultiplier = 1.0;
            boolean validOptions = true;
            for (int fieldIndex = 3; fieldIndex < fields.length; fieldIndex++) {
                String option = fields[fieldIndex].trim();
                int separator = option.indexOf('=');
                // Rejects a missing '=', an empty key ("=2") and an empty value ("stun="). Because
                // the option is trimmed first, an empty field from a trailing '|' also fails here
                // and drops the whole entry.
                if (separator <= 0 || separator == option.length() - 1) {
                    warnInvalidConfigEntry(index, raw, "optional fields must use key=value");
                    validOptions = false;
                    break;
                }
                String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = option.substring(separator + 1).trim();
                try {
                    // If a key repeats, its last value wins. Several spellings map to the same
                    // setting.
                    switch (key) {
                        case "bleeding", "bleed" -> bleedingOverride = parseStrictBoolean(value);
                        case "category" -> categoryOverride = parseConfigCategory(value);
                        case "stamina", "stamina_damage", "stamina_multiplier" ->
                            staminaDamageMultiplier = parseNonNegativeMultiplier(value);
                        case "stun", "stun_multiplier", "shaken" -> stunMultiplier = parseSwitchOrMultiplier(value);
                        // Unknown keys and every parse error share the catch below, so any bad
                        // option discards the entire entry rather than just that option.
                        default -> throw new IllegalArgumentException(
                            "unknown option '" + key + "'"
                        );
                    }
                } catch (IllegalArgumentException exception) {
                    warnInvalidConfigEntry(index, raw, exception.getMessage());
                    validOptions = false;
                    break;
                }
            }
            if (!validOptions) {
                continue;
            }

            boolean tagSelector = selector.startsWith("#");
            String idText = tagSelector ? selector.substring(1).trim() : selector;
            // A null result is treated as an unparseable id.
            ResourceLocation id = ResourceLocation.m_135820_(idText);
            if (id == null) {
                warnInvalidConfigEntry(
                    index, raw, tagSelector ? "invalid item tag id" : "invalid item id"
                );
                continue;
            }

            NumericOverride stats = new NumericOverride(
                bodyDamage,
                defenseDamage,
                bleedingOverride,
                categoryOverride,
                staminaDamageMultiplier,
                stunMultiplier
            );
            // Tag ids are stored without checking that the tag exists, while item ids must already
            // be in the item registry.
            if (tagSelector) {
                tagOverrides.add(new ConfigTagOverride(
                    TagKey.m_203882_(Registries.f_256913_, id), stats
                ));
            } else if (!ForgeRegistries.ITEMS.containsKey(id)) {
                warnInvalidConfigEntry(index, raw, "unknown item id");
            } else {
                // A repeated item id replaces the earlier entry's stats.
                itemOverrides.put(ForgeRegistries.ITEMS.getValue(id), stats);
            }
        }
        // Immutable copies keep readers from seeing later changes to the local collections.
        CONFIG_OVERRIDES = new ConfigOverrides(
            Map.copyOf(itemOverrides),
            List.copyOf(tagOverrides)
        );
        ObviLinMod.LOGGER.info(
            "Loaded {} config item weapon overrides and {} config tag weapon overrides.",
            itemOverrides.size(),
            tagOverrides.size()
        );
    }

    private static void warnInvalidConfigEntry(int index, String raw, String reason) {
        ObviLinMod.LOGGER.warn(
            "Skipping weapon_damage_overrides.entries[{}] '{}': {}.",
            index,
            raw,
            reason
        );
    }

    /**
     * Case-insensitive. Any other text throws, and the message names bleeding because this parser
     * is used only for that option.
     */
    private static boolean parseStrictBoolean(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return true;
        }
        if ("false".equalsIgnoreCase(value)) {
            return false;
        }
        throw new IllegalArgumentException("bleeding must be true or false");
    }

    /**
     * "stun=false" becomes 0.0 and "stun=true" becomes 1.0. Any other value must be a non-negative
     * finite number.
     */
    private static double parseSwitchOrMultiplier(String value) {
        if ("true".equalsIgnoreCase(value)) {
            return 1.0;
        }
        if ("false".equalsIgnoreCase(value)) {
            return 0.0;
        }
        return parseNonNegativeMultiplier(value);
    }

    /**
     * Wraps NumberFormatException in a plain IllegalArgumentException so the caller's warning gets
     * a readable reason. NaN, infinities and negatives are rejected.
     */
    private static double parseNonNegativeMultiplier(String value) {
        double parsed;
        try {
            parsed = Double.parseDouble(value);
        } catch (NumberFormatException exception) {
            throw new IllegalArgumentException("multiplier must be a number");
        }
        if (!Double.isFinite(parsed) || parsed < 0) {
            throw new IllegalArgumentException("multiplier must be finite and non-negative");
        }
        return parsed;
    }

    /**
     * Strict: an unknown name fails the config entry. parseCategory, used for JSON, falls back to
     * FALLBACK instead.
     */
    private static WeaponCategory parseConfigCategory(String value) {
        try {
            return WeaponCategory.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException exception) {
            throw new IllegalArgumentException("unknown weapon category '" + value + "'");
        }
    }

    /**
     * An exact item match is checked before tags, and tags are tried in load order with the first
     * match winning.
     */
    private static Optional<WeaponStats> resolveUncached(ItemStack stack) {
        WeaponStats direct = ITEM_OVERRIDES.get(stack.m_41720_());
        if (direct != null) {
            return Optional.of(direct);
        }
        for (TagOverride override : TAG_OVERRIDES) {
            if (stack.m_204117_(override.tag())) {
                return Optional.of(override.stats());
            }
        }
        return Optional.empty();
    }

    /**
     * Same precedence as resolveUncached, but over the projectile tables.
     */
    private static Optional<WeaponStats> resolveProjectileUncached(ItemStack stack) {
        WeaponStats direct = ITEM_PROJECTILE_OVERRIDES.get(stack.m_41720_());
        if (direct != null) {
            return Optional.of(direct);
        }
        for (TagOverride override : TAG_PROJECTILE_OVERRIDES) {
            if (stack.m_204117_(override.tag())) {
                return Optional.of(override.stats());
            }
        }
        return Optional.empty();
    }

    /**
     * Walks the item registry sorted by id so the list has a stable order. It includes only items
     * with some local rule, sending the full melee result from WeaponStatsResolver and projectile
     * stats only when a projectile rule exists.
     */
    public static List<SyncedWeaponStat> createServerSnapshot() {
        List<SyncedWeaponStat> snapshot = new ArrayList<>();
        ForgeRegistries.ITEMS.getEntries().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                Item item = entry.getValue();
                // The stack used for all checks on this item comes from m_7968_.
                ItemStack stack = item.m_7968_();
                if (!hasLocalExplicitRule(stack)) {
                    return;
                }

                WeaponStats melee = WeaponStatsResolver.resolve(stack, 1.0f);
                WeaponStats projectile = hasLocalProjectileRule(stack)
                    ? WeaponStatsResolver.resolveProjectile(stack, 1.0f)
                    : null;
                snapshot.add(new SyncedWeaponStat(
                    entry.getKey().m_135782_(),
                    melee,
                    projectile,
                    capturesProjectiles(stack)
                ));
            });
        // The returned list is immutable.
        return List.copyOf(snapshot);
    }

    /**
     * Builds new synced tables from a received list and switches lookups into snapshot mode. An
     * entry is dropped if it is null, has no id, has invalid melee stats, has projectile stats
     * that are invalid, or names an item unknown locally. For a repeated id, the later entry wins.
     */
    public static void installServerSnapshot(List<SyncedWeaponStat> entries) {
        Map<Item, WeaponStats> melee = new LinkedHashMap<>();
        Map<Item, WeaponStats> projectile = new LinkedHashMap<>();
        Set<Item> launchers = new HashSet<>();
        for (SyncedWeaponStat entry : entries) {
            if (entry == null
                || entry.itemId() == null
                || !validSyncedStats(entry.meleeStats())
                || entry.projectileStats() != null && !validSyncedStats(entry.projectileStats())) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(entry.itemId());
            if (item == null) {
                continue;
            }
            melee.put(item, entry.meleeStats());
            if (entry.projectileStats() != null) {
                projectile.put(item, entry.projectileStats());
            }
            if (entry.capturesProjectiles()) {
                launchers.add(item);
            }
        }
        SERVER_SYNCED_OVERRIDES = Map.copyOf(melee);
        SERVER_SYNCED_PROJECTILE_OVERRIDES = Map.copyOf(projectile);
        SERVER_SYNCED_PROJECTILE_LAUNCHERS = Set.copyOf(launchers);
        // The flag is set only after all three maps are published, matching the read order in the
        // lookups.
        SERVER_SNAPSHOT_ACTIVE = true;
        // The caches hold results from local files, so they are cleared whenever the source of
        // truth changes.
        RESOLVE_CACHE.clear();
        PROJECTILE_RESOLVE_CACHE.clear();
        ObviLinMod.LOGGER.info(
            "Installed {} server-authoritative weapon stat entries.", melee.size()
        );
    }

    /**
     * Returns lookups to local mode. The caches are emptied so they refill from local data rather
     * than synced results.
     */
    public static void clearServerSnapshot() {
        SERVER_SYNCED_OVERRIDES = Map.of();
        SERVER_SYNCED_PROJECTILE_OVERRIDES = Map.of();
        SERVER_SYNCED_PROJECTILE_LAUNCHERS = Set.of();
        SERVER_SNAPSHOT_ACTIVE = false;
        RESOLVE_CACHE.clear();
        PROJECTILE_RESOLVE_CACHE.clear();
    }

    /**
     * Rejects null stats or category and any damage or multiplier that is negative or non-finite.
     * For example, a bodyDamage of NaN makes the whole entry invalid.
     */
    private static boolean validSyncedStats(WeaponStats stats) {
        return stats != null
            && stats.category() != null
            && Double.isFinite(stats.bodyDamage()) && stats.bodyDamage() >= 0
            && Double.isFinite(stats.defenseDamage()) && stats.defenseDamage() >= 0
            && Double.isFinite(stats.staminaDamageMultiplier())
            && stats.staminaDamageMultiplier() >= 0
            && Double.isFinite(stats.stunMultiplier()) && stats.stunMultiplier() >= 0;
    }

    /**
     * Uses the uncached helpers so the answer reflects local files and config, independent of the
     * caches and the snapshot flag.
     */
    private static boolean hasLocalExplicitRule(ItemStack stack) {
        return resolveUncached(stack).isPresent()
            || resolveConfigUncached(stack).isPresent()
            || hasLocalProjectileRule(stack)
            || capturesProjectilesUncached(stack);
    }

    private static boolean hasLocalProjectileRule(ItemStack stack) {
        return resolveProjectileUncached(stack).isPresent();
    }

    private static boolean capturesProjectilesUncached(ItemStack stack) {
        if (ITEM_PROJECTILE_LAUNCHERS.contains(stack.m_41720_())) {
            return true;
        }
        for (TagKey<Item> tag : TAG_PROJECTILE_LAUNCHERS) {
            if (stack.m_204117_(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same lookup as resolveConfig, minus the snapshot check, so snapshot creation still sees
     * config rules. The last matching tag wins.
     */
    private static Optional<NumericOverride> resolveConfigUncached(ItemStack stack) {
        ConfigOverrides overrides = CONFIG_OVERRIDES;
        NumericOverride direct = overrides.items().get(stack.m_41720_());
        if (direct != null) {
            return Optional.of(direct);
        }
        List<ConfigTagOverride> tags = overrides.tags();
        for (int index = tags.size() - 1; index >= 0; index--) {
            ConfigTagOverride override = tags.get(index);
            if (stack.m_204117_(override.tag())) {
                return Optional.of(override.stats());
            }
        }
        return Optional.empty();
    }

    /**
     * Every data reload leaves snapshot mode first, then empties all tables and caches before
     * refilling them, so no rule survives from a previous load.
     */
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
        clearServerSnapshot();
        ITEM_OVERRIDES.clear();
        TAG_OVERRIDES.clear();
        RESOLVE_CACHE.clear();
        ITEM_PROJECTILE_OVERRIDES.clear();
        TAG_PROJECTILE_OVERRIDES.clear();
        PROJECTILE_RESOLVE_CACHE.clear();
        ITEM_PROJECTILE_LAUNCHERS.clear();
        TAG_PROJECTILE_LAUNCHERS.clear();

        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            // Each file is handled on its own, so one non-object or failing file is logged and the
            // rest still load.
            if (!entry.getValue().isJsonObject()) {
                ObviLinMod.LOGGER.warn("Skipping non-object weapon stat override {}", entry.getKey());
                continue;
            }
            try {
                loadEntry(entry.getKey(), entry.getValue().getAsJsonObject());
            } catch (RuntimeException exception) {
                ObviLinMod.LOGGER.warn(
                    "Skipping invalid weapon stat override {}: {}", entry.getKey(), exception.getMessage()
                );
            }
        }
        // The launcher count adds item and tag launcher entries together.
        ObviLinMod.LOGGER.info(
            "Loaded {} item weapon overrides, {} tag weapon overrides, and {} special projectile launchers.",
            ITEM_OVERRIDES.size(),
            TAG_OVERRIDES.size(),
            ITEM_PROJECTILE_LAUNCHERS.size() + TAG_PROJECTILE_LAUNCHERS.size()
        );
        // Config overrides are rebuilt after each data reload, so item ids in the config are
        // resolved against the current registry.
        reloadConfigOverrides();
    }

    /**
     * An object with an "entries" array is only a container. Its other keys are ignored, object
     * elements are loaded recursively and non-object elements are skipped.
     */
    private static void loadEntry(ResourceLocation source, JsonObject object) {
        if (object.has("entries")) {
            for (JsonElement element : GsonHelper.m_13933_(object, "entries")) {
                if (element.isJsonObject()) {
                    loadEntry(source, element.getAsJsonObject());
                }
            }
            return;
        }

        WeaponStats stats = parseStats(object);
        WeaponStats projectileStats = null;
        // "projectile" is used only when it is a JSON object. Any other value is ignored.
        if (object.has("projectile") && object.get("projectile").isJsonObject()) {
            projectileStats = parseStats(object.getAsJsonObject("projectile"));
        }
        // Giving projectile stats implies capture, and "captures_projectiles" can turn capture on
        // without them.
        boolean capturesProjectiles = projectileStats != null
            || GsonHelper.m_13855_(object, "captures_projectiles", false);
        if (object.has("items")) {
            for (JsonElement element : GsonHelper.m_13933_(object, "items")) {
                String value = element.getAsString();
                // Inside "items", a leading '#' makes the value a tag selector.
                if (value.startsWith("#")) {
                    addTagOverride(
                        source,
                        value.substring(1),
                        stats,
                        projectileStats,
                        capturesProjectiles
                    );
                } else {
                    addItemOverride(
                        source,
                        value,
                        stats,
                        projectileStats,
                        capturesProjectiles
                    );
                }
            }
        }
        if (object.has("tags")) {
            for (JsonElement element : GsonHelper.m_13933_(object, "tags")) {
                String value = element.getAsString();
                addTagOverride(
                    source,
                    value.startsWith("#") ? value.substring(1) : value,
                    stats,
                    projectileStats,
                    capturesProjectiles
                );
            }
        }
    }

    /**
     * Example: {"lethality":3,"penetration":1} gives body 3, defense 1, bleeding true, category
     * FALLBACK and both multipliers 1.0. The fifth constructor value is always the negation of
     * bleeding_capable.
     */
    private static WeaponStats parseStats(JsonObject object) {
        double bodyDamage = damageValue(object, "body_damage", "lethality");
        double defenseDamage = damageValue(object, "defense_damage", "penetration");
        boolean bleeding = GsonHelper.m_13855_(object, "bleeding_capable", true);
        WeaponCategory category = parseCategory(GsonHelper.m_13851_(object, "category", "fallback"));
        double staminaDamageMultiplier = GsonHelper.m_144742_(object, "stamina_damage_multiplier", 1.0);
        double stunMultiplier = GsonHelper.m_144742_(object, "stun_multiplier", 1.0);
        return new WeaponStats(
            bodyDamage,
            defenseDamage,
            bleeding,
            category,
            !bleeding,
            staminaDamageMultiplier,
            stunMultiplier,
            NaturalAttackType.NONE
        );
    }

    /**
     * Unknown or unparseable ids are logged and skipped. A later override for the same item
     * replaces its melee stats.
     */
    private static void addItemOverride(
        ResourceLocation source,
        String value,
        WeaponStats stats,
        WeaponStats projectileStats,
        boolean capturesProjectiles
    ) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            ObviLinMod.LOGGER.warn("Invalid item id {} in weapon stat override {}", value, source);
            return;
        }
        if (ForgeRegistries.ITEMS.containsKey(id)) {
            Item item = ForgeRegistries.ITEMS.getValue(id);
            ITEM_OVERRIDES.put(item, stats);
            if (projectileStats != null) {
                ITEM_PROJECTILE_OVERRIDES.put(item, projectileStats);
            }
            if (capturesProjectiles) {
                ITEM_PROJECTILE_LAUNCHERS.add(item);
            }
        } else {
            ObviLinMod.LOGGER.warn("Unknown item id {} in weapon stat override {}", value, source);
        }
    }

    /**
     * When both keys are present, the canonical key wins and the legacy key is read only in its
     * absence.
     */
    private static double damageValue(JsonObject object, String canonicalKey, String legacyKey) {
        return object.has(canonicalKey)
            ? GsonHelper.m_144784_(object, canonicalKey)
            : GsonHelper.m_144784_(object, legacyKey);
    }

    /**
     * Tags are not checked against existing tags. Each call appends, so a repeated tag is matched
     * at its first position.
     */
    private static void addTagOverride(
        ResourceLocation source,
        String value,
        WeaponStats stats,
        WeaponStats projectileStats,
        boolean capturesProjectiles
    ) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            ObviLinMod.LOGGER.warn("Invalid item tag {} in weapon stat override {}", value, source);
            return;
        }
        TagKey<Item> tag = TagKey.m_203882_(Registries.f_256913_, id);
        TAG_OVERRIDES.add(new TagOverride(tag, stats));
        if (projectileStats != null) {
            TAG_PROJECTILE_OVERRIDES.add(new TagOverride(tag, projectileStats));
        }
        if (capturesProjectiles) {
            TAG_PROJECTILE_LAUNCHERS.add(tag);
        }
    }

    /**
     * Lenient: case-insensitive, with unknown names falling back to FALLBACK instead of failing
     * the entry.
     */
    private static WeaponCategory parseCategory(String value) {
        try {
            return WeaponCategory.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return WeaponCategory.FALLBACK;
        }
    }

    // Reload entry point; delegates to apply.
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> objects, ResourceManager manager, ProfilerFiller filler) {
        apply(objects, manager, filler);
    }

    /**
     * Pairs a tag with stats in the ordered JSON tag lists.
     */
    private record TagOverride(TagKey<Item> tag, WeaponStats stats) {
    }

    /**
     * The numeric form of a config rule. A null bleedingCapable or category means the entry did
     * not set it, and the multipliers are 1.0 unless given.
     */
    public record NumericOverride(
        double bodyDamage,
        double defenseDamage,
        Boolean bleedingCapable,
        WeaponCategory category,
        double staminaDamageMultiplier,
        double stunMultiplier
    ) {
    }

    /**
     * Config tag lists keep config order and are scanned from the end, so the last matching entry
     * wins.
     */
    private record ConfigTagOverride(TagKey<Item> tag, NumericOverride stats) {
    }

    private record ConfigOverrides(
        Map<Item, NumericOverride> items,
        List<ConfigTagOverride> tags
    ) {
        /**
         * The starting value before any config load, so config lookups find nothing instead of
         * failing on null.
         */
        private static final ConfigOverrides EMPTY = new ConfigOverrides(Map.of(), List.of());
    }

    /**
     * One item's server-side result. projectileStats is null when the item has no projectile rule.
     */
    public record SyncedWeaponStat(
        ResourceLocation itemId,
        WeaponStats meleeStats,
        WeaponStats projectileStats,
        boolean capturesProjectiles
    ) {
    }
}
