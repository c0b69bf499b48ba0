/*
 * Keeps a per-entity-type table of user-set stat overrides, read lazily from a JSON file in the
 * config folder and rewritten after each change. Every public method first calls ensureLoaded, so
 * the first access reads the file. put, remove and setHumanoid then change the map, rewrite the
 * whole file through save, and clear the resolve cache in EntityStatOverrideLoader so later
 * lookups see the change. All public methods are synchronized on the class, so the map and the
 * loaded flag share one lock. An override with no field set is deleted instead of stored.
 */
package com.obvilin.data;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.obvilin.ObviLinMod;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;

public final class EntityStatsUserOverrides {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Resolves to the config folder, then iron_and_blood/entity_stats.json; save creates the
     * iron_and_blood folder if it is missing.
     */
    private static final Path FILE = FMLPaths.CONFIGDIR.get()
            .resolve("iron_and_blood")
            .resolve("entity_stats.json");

    /**
     * A LinkedHashMap keeps insertion order, so save writes entries in the order they were first
     * added or read from disk. Replacing an existing key keeps its position.
     */
    private static final Map<ResourceLocation, EntityStats> OVERRIDES = new LinkedHashMap<>();

    /**
     * reloadFromDisk sets this even when the file is missing or unreadable, so a failed load is
     * not retried on each call; only a direct reloadFromDisk call reads the file again.
     */
    private static boolean loaded;

    private EntityStatsUserOverrides() {
    }

    public static synchronized Optional<EntityStats> resolve(EntityType<?> type) {
        ensureLoaded();
        return Optional.ofNullable(OVERRIDES.get(ForgeRegistries.ENTITY_TYPES.getKey(type)));
    }

    public static synchronized Map<ResourceLocation, EntityStats> entries() {
        ensureLoaded();
        // Map.copyOf gives an unmodifiable snapshot: callers cannot change OVERRIDES, later edits
        // do not show in it, and its iteration order is unspecified, unlike OVERRIDES.
        return Map.copyOf(OVERRIDES);
    }

    public static synchronized Optional<EntityStats> userOverride(ResourceLocation entityId) {
        ensureLoaded();
        return Optional.ofNullable(OVERRIDES.get(entityId));
    }

    public static synchronized void put(ResourceLocation entityId, EntityStats stats) {
        ensureLoaded();
        // Ids outside the entity registry are rejected before anything changes, because
        // reloadFromDisk would drop such an entry anyway.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
            throw new IllegalArgumentException("Unknown entity id: " + entityId);
        }
        // A stats value with every field unset acts as a delete for this id.
        if (isEmpty(stats)) {
            OVERRIDES.remove(entityId);
        } else {
            OVERRIDES.put(entityId, stats);
        }
        // save throws IllegalStateException if the write fails; that reaches the caller after
        // OVERRIDES has changed but before the cache is cleared.
        save();
        EntityStatOverrideLoader.clearResolveCache();
    }

    public static synchronized void remove(ResourceLocation entityId) {
        ensureLoaded();
        // The file is saved and the cache cleared only when an entry was actually removed. There
        // is no registry check here, so an id that is no longer registered can still be removed.
        if (OVERRIDES.remove(entityId) != null) {
            save();
            EntityStatOverrideLoader.clearResolveCache();
        }
    }

    public static synchronized void setHumanoid(ResourceLocation entityId, Boolean humanoid) {
        ensureLoaded();
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
            throw new IllegalArgumentException("Unknown entity id: " + entityId);
        }
        // Every field is copied from the previous override and only humanoid is replaced. With no
        // previous override, the other fields are unset: null, or NaN for the two multipliers,
        // which isEmpty and save treat as unset because NaN is not finite. Example:
        // setHumanoid(id, null) on an entry whose only field is humanoid=true gives an all-unset
        // record, so the entry is deleted.
        EntityStats previous = OVERRIDES.get(entityId);
        EntityStats next = new EntityStats(
                previous == null ? null : previous.defense(),
                previous == null ? null : previous.naturalDefense(),
                previous == null ? null : previous.maxHealth(),
                previous == null ? null : previous.maxStamina(),
                previous == null ? Double.NaN : previous.staminaMultiplier(),
                previous == null ? null : previous.sizeVariants(),
                previous == null ? null : previous.armorProfile(),
                humanoid,
                previous == null ? null : previous.naturalBodyDamage(),
                previous == null ? null : previous.naturalDefenseDamage(),
                previous == null ? Double.NaN : previous.naturalDamageMultiplier(),
                previous == null ? null : previous.vanillaMobDamage(),
                previous == null ? null : previous.canBleed());
        if (isEmpty(next)) {
            OVERRIDES.remove(entityId);
        } else {
            OVERRIDES.put(entityId, next);
        }
        save();
        EntityStatOverrideLoader.clearResolveCache();
    }

    /**
     * The map is cleared before reading, so entries deleted from the file disappear. loaded is set
     * first, so any early return or failure below leaves an empty table that is still marked
     * loaded.
     */
    static synchronized void reloadFromDisk() {
        OVERRIDES.clear();
        loaded = true;
        // A missing file simply means no overrides.
        if (!Files.isRegularFile(FILE)) {
            return;
        }
        try {
            // If reading or parsing the whole document fails, control goes to the outer catch
            // before any entry is stored.
            JsonElement root = JsonParser.parseString(Files.readString(FILE, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) {
                return;
            }
            // The root must be an object holding an "entries" array. A missing key returns null
            // and leaves the table empty.
            JsonArray entries = root.getAsJsonObject().getAsJsonArray("entries");
            if (entries == null) {
                return;
            }
            for (JsonElement entry : entries) {
                try {
                    // Non-object elements are skipped silently, with no log line.
                    if (!entry.isJsonObject()) {
                        continue;
                    }
                    JsonObject object = entry.getAsJsonObject();
                    ResourceLocation id = ResourceLocation.m_135820_(string(object, "entity"));
                    // Entries for types not in the entity registry are dropped here, so they also
                    // vanish from the file at the next save.
                    if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
                        continue;
                    }
                    // An absent key becomes null, or NaN for the two multipliers. A key holding
                    // the wrong kind of value, such as "defense": "high", makes getAsDouble throw,
                    // and the catch below skips only that entry.
                    OVERRIDES.put(id, new EntityStats(
                            optionalDouble(object, "defense"),
                            optionalDouble(object, "natural_defense"),
                            optionalDouble(object, "max_health"),
                            optionalDouble(object, "max_stamina"),
                            optionalDouble(object, "stamina_multiplier") == null ? Double.NaN : optionalDouble(object, "stamina_multiplier"),
                            object.has("size_variants") ? object.get("size_variants").getAsBoolean() : null,
                            object.has("armor_profile") ? object.get("armor_profile").getAsString() : null,
                            object.has("humanoid") ? object.get("humanoid").getAsBoolean() : null,
                            optionalDouble(object, "natural_body_damage"),
                            optionalDouble(object, "natural_defense_damage"),
                            optionalDouble(object, "natural_damage_multiplier") == null ? Double.NaN : optionalDouble(object, "natural_damage_multiplier"),
                            optionalBoolean(object, "vanilla_mob_damage"),
                            optionalBoolean(object, "can_bleed")));
                } catch (RuntimeException exception) {
                    // An entry with an invalid value is skipped and the remaining entries are still read.
                    ObviLinMod.LOGGER.warn("Skipping invalid entity stat override entry in {}", FILE, exception);
                }
            }
        } catch (IOException | RuntimeException exception) {
            // Load errors are only logged, never thrown, so callers just see an empty table.
            ObviLinMod.LOGGER.warn("Could not load entity stat overrides from {}", FILE, exception);
        }
    }

    /**
     * This method takes no lock of its own and relies on each caller already holding the class
     * lock.
     */
    private static void ensureLoaded() {
        if (!loaded) {
            reloadFromDisk();
        }
    }

    /**
     * The file is rebuilt from OVERRIDES alone, and only set fields are written, so the output
     * reads back the same way through reloadFromDisk.
     */
    private static void save() {
        JsonArray entries = new JsonArray();
        OVERRIDES.forEach((id, stats) -> {
            JsonObject object = new JsonObject();
            object.addProperty("entity", id.toString());
            add(object, "defense", stats.defense());
            add(object, "natural_defense", stats.naturalDefense());
            add(object, "max_health", stats.maxHealth());
            add(object, "max_stamina", stats.maxStamina());
            // The finite check keeps NaN, the unset marker, out of the JSON; Gson without special
            // float handling would reject NaN.
            if (Double.isFinite(stats.staminaMultiplier())) {
                object.addProperty("stamina_multiplier", stats.staminaMultiplier());
            }
            if (stats.sizeVariants() != null) {
                object.addProperty("size_variants", stats.sizeVariants());
            }
            // A blank armor profile counts as unset, matching isEmpty.
            if (stats.armorProfile() != null && !stats.armorProfile().isBlank()) {
                object.addProperty("armor_profile", stats.armorProfile());
            }
            if (stats.humanoid() != null) {
                object.addProperty("humanoid", stats.humanoid());
            }
            add(object, "natural_body_damage", stats.naturalBodyDamage());
            add(object, "natural_defense_damage", stats.naturalDefenseDamage());
            if (Double.isFinite(stats.naturalDamageMultiplier())) {
                object.addProperty("natural_damage_multiplier", stats.naturalDamageMultiplier());
            }
            if (stats.vanillaMobDamage() != null) {
                object.addProperty("vanilla_mob_damage", stats.vanillaMobDamage());
            }
            if (stats.canBleed() != null) {
                object.addProperty("can_bleed", stats.canBleed());
            }
            entries.add(object);
        });
        JsonObject root = new JsonObject();
        root.add("entries", entries);
        try {
            Files.createDirectories(FILE.getParent());
            // The whole file is overwritten. A failure becomes an IllegalStateException, unlike
            // load errors, which are only logged.
            Files.writeString(FILE, GSON.toJson(root) + System.lineSeparator(), StandardCharsets.UTF_8);
        } catch (IOException exception) {
            throw new IllegalStateException("Could not save entity stat overrides to " + FILE, exception);
        }
    }

    private static String string(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsString() : "";
    }

    /**
     * A present key must hold a number. Otherwise getAsDouble throws, and the per-entry catch
     * turns that into a skipped entry.
     */
    private static Double optionalDouble(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsDouble() : null;
    }

    private static Boolean optionalBoolean(JsonObject object, String key) {
        return object.has(key) ? object.get(key).getAsBoolean() : null;
    }

    /**
     * null means unset and writes no property.
     */
    private static void add(JsonObject object, String key, Double value) {
        if (value != null) {
            object.addProperty(key, value);
        }
    }

    /**
     * Returns true only when every field is unset: null, a non-finite multiplier, or a null or
     * blank armor profile. This must stay in step with save and the EntityStats fields. A new
     * field left out here would make an override holding only that field count as empty, so it
     * would be deleted.
     */
    private static boolean isEmpty(EntityStats stats) {
        return stats.defense() == null
                && stats.naturalDefense() == null
                && stats.maxHealth() == null
                && stats.maxStamina() == null
                && !Double.isFinite(stats.staminaMultiplier())
                && stats.sizeVariants() == null
                && (stats.armorProfile() == null || stats.armorProfile().isBlank())
                && stats.humanoid() == null
                && stats.naturalBodyDamage() == null
                && stats.naturalDefenseDamage() == null
                && !Double.isFinite(stats.naturalDamageMultiplier())
                && stats.vanillaMobDamage() == null
                && stats.canBleed() == null;
    }
}
