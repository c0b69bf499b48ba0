/*
 * Loads boss profiles from JSON files under "boss_profiles" on each resource reload and keys them
 * by entity type for lookup through get. apply empties the shared static map, then passes each
 * JSON object to load. load resolves the "entity" id against the Forge entity registry and stores
 * a BossProfile built from the object's numeric fields. Non-object files and files that throw
 * while parsing are logged and skipped, so one bad file does not stop the others from loading.
 */
package com.obvilin.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvilin.ObviLinMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.registries.ForgeRegistries;

public class BossProfileLoader extends SimpleJsonResourceReloadListener {
    private static final Gson GSON = new Gson();
    /**
     * Static and shared by every loader instance. apply is the only writer, so get returns
     * whatever the most recent reload left here.
     */
    private static final Map<EntityType<?>, BossProfile> PROFILES = new HashMap<>();

    public BossProfileLoader() {
        super(GSON, "boss_profiles");
    }

    /**
     * Empty when the entity type has no profile, which is different from a profile that uses all
     * defaults.
     */
    public static Optional<BossProfile> get(EntityType<?> type) {
        return Optional.ofNullable(PROFILES.get(type));
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager,
                         ProfilerFiller profiler) {
        // Profiles from earlier reloads are dropped before loading.
        PROFILES.clear();
        // Files are not sorted here. If two profiles name the same entity, the one iterated later
        // replaces the earlier.
        for (Map.Entry<ResourceLocation, JsonElement> entry : objects.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                ObviLinMod.LOGGER.warn("Skipping non-object boss profile {}", entry.getKey());
                continue;
            }
            // A RuntimeException raised while reading one file, such as a field that is not a
            // number, skips only that file. Profiles already stored stay in place.
            try {
                load(entry.getKey(), entry.getValue().getAsJsonObject());
            } catch (RuntimeException exception) {
                ObviLinMod.LOGGER.warn("Skipping malformed boss profile {}: {}", entry.getKey(), exception.getMessage());
            }
        }
        ObviLinMod.LOGGER.info("Loaded {} Iron and Blood boss profiles.", PROFILES.size());
    }

    private static void load(ResourceLocation source, JsonObject object) {
        // An id string that parses to null is logged as invalid and the file adds no profile.
        ResourceLocation entityId = ResourceLocation.m_135820_(GsonHelper.m_13906_(object, "entity"));
        if (entityId == null) {
            ObviLinMod.LOGGER.warn("Invalid entity id in boss profile {}", source);
            return;
        }
        // Entities missing from the registry are skipped, logged only at debug level, so profiles
        // can name entities that are not present.
        if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
            ObviLinMod.LOGGER.debug("Skipping unloaded entity {} in boss profile {}", entityId, source);
            return;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
        // Absent multiplier keys default to 1.0. Absent defense, max_health or hp, and
        // final_stamina stay null, so callers can tell an unset value from an explicit zero.
        BossProfile profile = new BossProfile(
                optionalDouble(object, "defense"),
                GsonHelper.m_144742_(object, "perched_defense_multiplier", 1.0),
                GsonHelper.m_144742_(object, "damage_taken_multiplier", 1.0),
                GsonHelper.m_144742_(object, "stamina_damage_taken_multiplier", 1.0),
                GsonHelper.m_144742_(object, "wounded_threshold_multiplier", 1.0),
                GsonHelper.m_144742_(object, "bleeding_multiplier", 1.0),
                optionalDouble(object, "max_health", "hp"),
                optionalDouble(object, "final_stamina"),
                GsonHelper.m_144742_(object, "stamina_multiplier", 1.0)
        );
        PROFILES.put(type, profile);
    }

    private static Double optionalDouble(JsonObject object, String key) {
        // Returns null rather than a default when the key is missing. A present key is read as a
        // double.
        return object.has(key) ? GsonHelper.m_144784_(object, key) : null;
    }

    /**
     * "max_health" wins over "hp" when both are present.
     */
    private static Double optionalDouble(JsonObject object, String primary, String alias) {
        if (object.has(primary)) {
            return GsonHelper.m_144784_(object, primary);
        }
        // Falls back to the single-key overload for the alias, so the result is null only when
        // neither key is present.
        return optionalDouble(object, alias);
    }
}
