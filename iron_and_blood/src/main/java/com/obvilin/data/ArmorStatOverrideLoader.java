/*
 * Resolves the defense value and ArmorResponse for an item in an equipment slot from four override
 * sources: config item entries, config tag entries, datapack item entries and datapack tag
 * entries, falling back to VankoCraftEquipmentCompat. Results are memoized per item and slot in
 * RESOLVE_CACHE, which every reload, config change and snapshot install or clear empties. On a
 * server, createServerSnapshot flattens the resolved stats into SyncedArmorStat rows. On a client,
 * installServerSnapshot switches resolve to those rows until clearServerSnapshot runs.
 */
package com.obvilin.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvilin.ObviLinMod;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.compat.VankoCraftEquipmentCompat;
import com.obvilin.config.ObviLinConfig;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Equipable;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.ForgeRegistries;

public class ArmorStatOverrideLoader extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Datapack item overrides, rebuilt by apply; a later file's entry for the same item replaces
     * an earlier one.
     */
    private static final Map<Item, ArmorOverride> ITEM_OVERRIDES = new HashMap<>();
    /**
     * Datapack tag overrides in load order; resolution takes the first matching tag that has a
     * value for the slot.
     */
    private static final List<TagOverride> TAG_OVERRIDES = new ArrayList<>();
    /**
     * Config item overrides, swapped in whole as an immutable copy by reloadConfigOverrides so
     * readers never see a half-built map.
     */
    private static volatile Map<Item, ArmorOverride> CONFIG_ITEM_OVERRIDES = Map.of();
    private static volatile List<TagOverride> CONFIG_TAG_OVERRIDES = List.of();
    /**
     * Per-item, per-slot stats received from a server; they are consulted only while
     * SERVER_SNAPSHOT_ACTIVE is true.
     */
    private static volatile Map<Item, Map<EquipmentSlot, ArmorStats>> SERVER_SYNCED_OVERRIDES = Map.of();
    private static volatile boolean SERVER_SNAPSHOT_ACTIVE;
    /**
     * Holds empty Optionals too, so misses are cached; any change to the sources above must clear
     * it or stale results persist.
     */
    private static final Map<ArmorCacheKey, Optional<ArmorStats>> RESOLVE_CACHE = new ConcurrentHashMap<>();

    public ArmorStatOverrideLoader() {
        super(GSON, "armor_stats");
    }

    /**
     * The key holds only the stack's Item and the slot, so every stack of one item shares a single
     * cached answer. Inputs failing either guard return empty without a cache entry.
     */
    public static Optional<ArmorStats> resolve(ItemStack stack, EquipmentSlot slot) {
        if (stack.m_41619_() || !slot.m_254934_()) {
            return Optional.empty();
        }
        return RESOLVE_CACHE.computeIfAbsent(
            new ArmorCacheKey(stack.m_41720_(), slot),
            ignored -> resolveUncached(stack, slot)
        );
    }

    private static Optional<ArmorStats> resolveUncached(ItemStack stack, EquipmentSlot slot) {
        // With a server snapshot installed, local config and datapack overrides are ignored
        // entirely; only synced rows and the compat fallback apply.
        if (SERVER_SNAPSHOT_ACTIVE) {
            Map<EquipmentSlot, ArmorStats> synced = SERVER_SYNCED_OVERRIDES.get(stack.m_41720_());
            if (synced != null) {
                ArmorStats stats = synced.get(slot);
                if (stats != null) {
                    return Optional.of(stats);
                }
            }
            return VankoCraftEquipmentCompat.resolveArmor(stack, slot);
        }

        Optional<ArmorStats> explicit = resolveExplicitUncached(stack, slot);
        if (explicit.isPresent()) {
            return explicit;
        }
        return VankoCraftEquipmentCompat.resolveArmor(stack, slot);
    }

    /**
     * Precedence is config item, config tags newest first, datapack item, then datapack tags in
     * load order. A direct item match returns its result even when empty for this slot, so no tag
     * is consulted for that item. In that case the caller still falls back to the compat lookup.
     */
    private static Optional<ArmorStats> resolveExplicitUncached(ItemStack stack, EquipmentSlot slot) {
        ArmorOverride configDirect = CONFIG_ITEM_OVERRIDES.get(stack.m_41720_());
        if (configDirect != null) {
            return configDirect.stats(slot);
        }

        // Config tag entries are checked newest first, so later entries take precedence.
        List<TagOverride> configTags = CONFIG_TAG_OVERRIDES;
        for (int index = configTags.size() - 1; index >= 0; index--) {
            TagOverride override = configTags.get(index);
            if (stack.m_204117_(override.tag())) {
                Optional<ArmorStats> stats = override.override().stats(slot);
                if (stats.isPresent()) {
                    return stats;
                }
            }
        }

        ArmorOverride direct = ITEM_OVERRIDES.get(stack.m_41720_());
        if (direct != null) {
            return direct.stats(slot);
        }

        // Unlike config tags, these are scanned forward, so among datapack files the earliest
        // matching tag wins.
        for (TagOverride override : TAG_OVERRIDES) {
            if (stack.m_204117_(override.tag())) {
                Optional<ArmorStats> stats = override.override().stats(slot);
                if (stats.isPresent()) {
                    return stats;
                }
            }
        }

        return Optional.empty();
    }

    /**
     * Walks every registered item in id order and the four armor slots, calling
     * resolveExplicitUncached directly. This bypasses the cache and any installed snapshot, so the
     * rows reflect this side's own config and datapacks.
     */
    public static List<SyncedArmorStat> createServerSnapshot() {
        List<SyncedArmorStat> snapshot = new ArrayList<>();
        ForgeRegistries.ITEMS.getEntries().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                Item item = entry.getValue();
                ItemStack stack = item.m_7968_();
                for (EquipmentSlot slot : new EquipmentSlot[] {
                    EquipmentSlot.HEAD,
                    EquipmentSlot.CHEST,
                    EquipmentSlot.LEGS,
                    EquipmentSlot.FEET
                }) {
                    Optional<ArmorStats> stats = resolveExplicitUncached(stack, slot);
                    // The compat fallback is only tried when the item itself declares that slot,
                    // which keeps non-armor items out of the snapshot.
                    if (stats.isEmpty() && declaresArmorSlot(stack, slot)) {
                        stats = VankoCraftEquipmentCompat.resolveArmor(stack, slot);
                    }
                    // Rows that fail isSyncable are dropped here; installServerSnapshot applies
                    // the same checks on the receiving side.
                    stats.filter(ArmorStatOverrideLoader::isSyncable)
                        .ifPresent(value -> snapshot.add(new SyncedArmorStat(
                            entry.getKey().m_135782_(), slot, value.defense(), value.response())));
                }
            });
        return List.copyOf(snapshot);
    }

    /**
     * An Equipable item counts only for its own declared slot. Anything else counts if its
     * modifiers for the slot are non-empty under either of the two attributes checked.
     */
    private static boolean declaresArmorSlot(ItemStack stack, EquipmentSlot slot) {
        Equipable equipable = Equipable.m_269088_(stack);
        if (equipable != null) {
            return equipable.m_40402_() == slot;
        }
        return !stack.m_41638_(slot).get(Attributes.f_22284_).isEmpty()
            || !stack.m_41638_(slot).get(Attributes.f_22285_).isEmpty();
    }

    private static boolean isSyncable(ArmorStats stats) {
        return stats != null
            && stats.response() != null
            && Double.isFinite(stats.defense())
            && stats.defense() >= 0.0D;
    }

    /**
     * Invalid rows and ids not found in the local registry are skipped silently. A later row for
     * the same item and slot overwrites an earlier one.
     */
    public static void installServerSnapshot(List<SyncedArmorStat> entries) {
        Map<Item, EnumMap<EquipmentSlot, ArmorStats>> mutable = new LinkedHashMap<>();
        for (SyncedArmorStat entry : entries) {
            if (entry == null || entry.itemId() == null || entry.slot() == null || !entry.slot().m_254934_()
                || entry.response() == null || !Double.isFinite(entry.defense()) || entry.defense() < 0.0D) {
                continue;
            }
            Item item = ForgeRegistries.ITEMS.getValue(entry.itemId());
            if (item == null) {
                continue;
            }
            mutable.computeIfAbsent(item, ignored -> new EnumMap<>(EquipmentSlot.class))
                .put(entry.slot(), new ArmorStats(entry.defense(), entry.response()));
        }
        Map<Item, Map<EquipmentSlot, ArmorStats>> installed = new LinkedHashMap<>();
        // Each per-slot EnumMap is frozen before the whole map is published through the volatile
        // field.
        mutable.forEach((item, slots) -> installed.put(item, Map.copyOf(slots)));
        SERVER_SYNCED_OVERRIDES = Map.copyOf(installed);
        // The flag is set after the map is assigned, so a resolve that sees the flag also finds
        // the new map.
        SERVER_SNAPSHOT_ACTIVE = true;
        RESOLVE_CACHE.clear();
        ObviLinMod.LOGGER.info("Installed {} server-authoritative armor tooltip entries.", entries.size());
    }

    public static void clearServerSnapshot() {
        SERVER_SYNCED_OVERRIDES = Map.of();
        SERVER_SNAPSHOT_ACTIVE = false;
        RESOLVE_CACHE.clear();
    }

    /**
     * Each entry has the form selector|defense, optionally followed by key=value fields. An
     * example is "#mod:plates|5|type=mail", which becomes a tag override giving defense 5 with
     * MAIL in every slot. Response defaults to HARD. A bad entry is logged with its index and
     * skipped, without affecting the rest.
     */
    public static void reloadConfigOverrides() {
        Map<Item, ArmorOverride> itemOverrides = new HashMap<>();
        List<TagOverride> tagOverrides = new ArrayList<>();
        List<? extends String> entries = ObviLinConfig.ARMOR_DEFENSE_OVERRIDES.get();
        for (int index = 0; index < entries.size(); index++) {
            String raw = entries.get(index);
            // The -1 limit keeps trailing empty fields, which the option loop then skips. So
            // "item|3|" is accepted.
            String[] fields = raw == null ? new String[0] : raw.split("\\|", -1);
            if (fields.length < 2) {
                warnInvalidConfigEntry(index, raw, "expected item_or_#tag|defense");
                continue;
            }

            String selector = fields[0].trim();
            double defense;
            try {
                defense = Double.parseDouble(fields[1].trim());
            } catch (NumberFormatException exception) {
                warnInvalidConfigEntry(index, raw, "defense is not a number");
                continue;
            }
            // Double.parseDouble accepts "NaN" and "Infinity", so this check rejects them after
            // parsing.
            if (!Double.isFinite(defense) || defense < 0.0D) {
                warnInvalidConfigEntry(index, raw, "defense must be finite and non-negative");
                continue;
            }

            ArmorResponse response = ArmorResponse.HARD;
            boolean valid = true;
            for (int fieldIndex = 2; fieldIndex < fields.length; fieldIndex++) {
                String option = fields[fieldIndex].trim();
                if (option.isEmpty()) {
                    continue;
                }
                int separator = option.indexOf('=');
                // The separator test rejects "=soft" (empty key) and "response=" (empty value).
                if (separator <= 0 || separator == option.length() - 1) {
                    warnInvalidConfigEntry(index, raw, "optional fields must use key=value");
                    valid = false;
                    break;
                }
                String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
                String value = option.substring(separator + 1).trim();
                try {
                    switch (key) {
                        // Only response, also spelled type, is recognised. Any other key lands in
                        // the catch and skips the entry. If the key repeats, the last value wins.
                        case "response", "type" -> response = parseConfigResponse(value);
                        default -> throw new IllegalArgumentException("unknown option '" + key + "'");
                    }
                } catch (IllegalArgumentException exception) {
                    warnInvalidConfigEntry(index, raw, exception.getMessage());
                    valid = false;
                    break;
                }
            }
            if (!valid) {
                continue;
            }

            boolean tagSelector = selector.startsWith("#");
            String idText = tagSelector ? selector.substring(1).trim() : selector;
            ResourceLocation id = ResourceLocation.m_135820_(idText);
            if (id == null) {
                warnInvalidConfigEntry(index, raw, tagSelector ? "invalid item tag id" : "invalid item id");
                continue;
            }

            // Config overrides carry no per-slot values, so the one defense applies to every slot.
            ArmorOverride override = new ArmorOverride(defense, new EnumMap<>(EquipmentSlot.class), response);
            if (tagSelector) {
                // Tag ids are not checked against existing tags, unlike item ids below.
                tagOverrides.add(new TagOverride(TagKey.m_203882_(Registries.f_256913_, id), override));
                continue;
            }
            if (!ForgeRegistries.ITEMS.containsKey(id)) {
                warnInvalidConfigEntry(index, raw, "unknown item id");
                continue;
            }
            // A repeated item selector replaces the earlier entry, while repeated tag selectors
            // are all kept and the later one wins.
            itemOverrides.put(ForgeRegistries.ITEMS.getValue(id), override);
        }

        CONFIG_ITEM_OVERRIDES = Map.copyOf(itemOverrides);
        CONFIG_TAG_OVERRIDES = List.copyOf(tagOverrides);
        RESOLVE_CACHE.clear();
        ObviLinMod.LOGGER.info(
            "Loaded {} config item armor overrides and {} config tag armor overrides.",
            itemOverrides.size(), tagOverrides.size()
        );
    }

    private static void warnInvalidConfigEntry(int index, String raw, String reason) {
        ObviLinMod.LOGGER.warn(
            "Skipping armor_defense_overrides.entries[{}] '{}': {}.",
            index, raw, reason
        );
    }

    /**
     * This parser is strict, unlike parseResponse, which maps unknown text to HARD.
     */
    private static ArmorResponse parseConfigResponse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "none" -> ArmorResponse.NONE;
            case "soft" -> ArmorResponse.SOFT;
            case "mail" -> ArmorResponse.MAIL;
            case "hard" -> ArmorResponse.HARD;
            case "shield" -> ArmorResponse.SHIELD;
            default -> throw new IllegalArgumentException("response must be none, soft, mail, hard, or shield");
        };
    }

    /**
     * Files are processed in id-string order so that overwrite and first-match rules give the same
     * result on every load. A runtime exception inside one file skips the rest of that file, but
     * entries already added from it stay.
     */
    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        ITEM_OVERRIDES.clear();
        TAG_OVERRIDES.clear();
        RESOLVE_CACHE.clear();
        objects.entrySet().stream()
            .sorted(Map.Entry.comparingByKey((left, right) -> left.toString().compareTo(right.toString())))
            .forEach(entry -> {
                if (!entry.getValue().isJsonObject()) {
                    ObviLinMod.LOGGER.warn("Skipping non-object armor stat override {}", entry.getKey());
                    return;
                }
                try {
                    loadEntry(entry.getKey(), entry.getValue().getAsJsonObject());
                } catch (RuntimeException exception) {
                    ObviLinMod.LOGGER.warn("Skipping malformed armor stat override {}: {}", entry.getKey(), exception.getMessage());
                }
            });
        ObviLinMod.LOGGER.info("Loaded {} item armor overrides and {} tag armor overrides.", ITEM_OVERRIDES.size(), TAG_OVERRIDES.size());
    }

    /**
     * An object with an entries array is treated only as a container. Its other keys are ignored,
     * and non-object elements are skipped. Strings in items starting with # are tags. Strings in
     * tags are tags with or without the #. A non-string element throws, and apply then catches it.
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
        ArmorOverride override = readOverride(source, object);
        if (override == null) {
            return;
        }
        if (object.has("items")) {
            for (JsonElement element : GsonHelper.m_13933_(object, "items")) {
                String value = element.getAsString();
                if (value.startsWith("#")) {
                    addTagOverride(source, value.substring(1), override);
                } else {
                    addItemOverride(source, value, override);
                }
            }
        }
        if (object.has("tags")) {
            for (JsonElement element : GsonHelper.m_13933_(object, "tags")) {
                String value = element.getAsString();
                addTagOverride(source, value.startsWith("#") ? value.substring(1) : value, override);
            }
        }
    }

    /**
     * Response defaults to "hard". A file needs a defense value, a defense_by_slot value, or both,
     * and otherwise yields null with a warning.
     */
    private static ArmorOverride readOverride(ResourceLocation source, JsonObject object) {
        ArmorResponse response = parseResponse(GsonHelper.m_13851_(object, "response", "hard"));
        Double defense = object.has("defense") ? GsonHelper.m_144784_(object, "defense") : null;
        EnumMap<EquipmentSlot, Double> bySlot = new EnumMap<>(EquipmentSlot.class);
        if (object.has("defense_by_slot")) {
            JsonObject slots = GsonHelper.m_13930_(object, "defense_by_slot");
            readSlotValue(slots, bySlot, EquipmentSlot.HEAD, "head", "helmet");
            readSlotValue(slots, bySlot, EquipmentSlot.CHEST, "chest", "chestplate");
            readSlotValue(slots, bySlot, EquipmentSlot.LEGS, "legs", "leggings");
            readSlotValue(slots, bySlot, EquipmentSlot.FEET, "feet", "boots");
        }
        if (defense == null && bySlot.isEmpty()) {
            ObviLinMod.LOGGER.warn("Armor stat override {} has no defense or slot values.", source);
            return null;
        }
        return new ArmorOverride(defense, bySlot, response);
    }

    /**
     * When both keys are present, the primary name wins, so "head" beats "helmet".
     */
    private static void readSlotValue(JsonObject object, EnumMap<EquipmentSlot, Double> values,
                                      EquipmentSlot slot, String primary, String alias) {
        if (object.has(primary)) {
            values.put(slot, GsonHelper.m_144784_(object, primary));
        } else if (object.has(alias)) {
            values.put(slot, GsonHelper.m_144784_(object, alias));
        }
    }

    private static void addItemOverride(ResourceLocation source, String value, ArmorOverride override) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            ObviLinMod.LOGGER.warn("Invalid item id {} in armor stat override {}", value, source);
            return;
        }
        if (!ForgeRegistries.ITEMS.containsKey(id)) {
            ObviLinMod.LOGGER.warn("Unknown item id {} in armor stat override {}", value, source);
            return;
        }
        Item item = ForgeRegistries.ITEMS.getValue(id);
        ITEM_OVERRIDES.put(item, override);
    }

    private static void addTagOverride(ResourceLocation source, String value, ArmorOverride override) {
        ResourceLocation id = ResourceLocation.m_135820_(value);
        if (id == null) {
            ObviLinMod.LOGGER.warn("Invalid item tag {} in armor stat override {}", value, source);
            return;
        }
        TAG_OVERRIDES.add(new TagOverride(TagKey.m_203882_(Registries.f_256913_, id), override));
    }

    private static ArmorResponse parseResponse(String value) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "soft" -> ArmorResponse.SOFT;
            case "mail" -> ArmorResponse.MAIL;
            case "none" -> ArmorResponse.NONE;
            case "shield" -> ArmorResponse.SHIELD;
            default -> ArmorResponse.HARD;
        };
    }

    /**
     * A per-slot value beats the shared defense. For defense 4 with only head 2 given, head
     * resolves to 2 and chest to 4. With no shared defense, any slot without a value yields empty.
     */
    private record ArmorOverride(Double defense, EnumMap<EquipmentSlot, Double> defenseBySlot, ArmorResponse response) {
        Optional<ArmorStats> stats(EquipmentSlot slot) {
            Double defenseValue = defenseBySlot.getOrDefault(slot, defense);
            if (defenseValue == null) {
                return Optional.empty();
            }
            return Optional.of(new ArmorStats(defenseValue, response));
        }
    }

    private record TagOverride(TagKey<Item> tag, ArmorOverride override) {
    }

    /**
     * Key for RESOLVE_CACHE.
     */
    private record ArmorCacheKey(Item item, EquipmentSlot slot) {
    }

    /**
     * Wire row for server-to-client sync. createServerSnapshot emits only rows with a finite,
     * non-negative defense and a non-null response.
     */
    public record SyncedArmorStat(ResourceLocation itemId, EquipmentSlot slot, double defense, ArmorResponse response) {
    }
}
