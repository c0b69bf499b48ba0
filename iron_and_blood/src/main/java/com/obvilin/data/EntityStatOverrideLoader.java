/*
 * Loads entity stat overrides from the JSON resources in the entity_stats folder on each resource
 * reload and answers per-entity stat queries from them. apply clears all state and reloads user
 * overrides, then parses every file in sorted order into exact entity-type overrides and an
 * ordered list of tag overrides. resolve picks the exact override, or else the first matching tag
 * override, lays any user override over it field by field, and memoizes the result per type. The
 * typed accessors unwrap single fields into empty-or-value results, and armor profile names become
 * per-region defense values and an ArmorResponse.
 */
package com.obvilin.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.obvilin.ObviLinMod;
import com.obvilin.combat.ArmorRegion;
import com.obvilin.combat.ArmorResponse;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalDouble;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.GsonHelper;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class EntityStatOverrideLoader extends SimpleJsonResourceReloadListener {
	private static final Gson GSON = new Gson();
	/**
	 * Exact per-type overrides; a later put for the same type replaces the earlier one, so the
	 * file sorted last wins.
	 */
	private static final Map<EntityType<?>, EntityStats> ENTITY_OVERRIDES = new HashMap<>();
	/**
	 * Kept in load order because resolveUncached takes the first tag the type matches, so for tags
	 * the file sorted first wins.
	 */
	private static final List<TagOverride> TAG_OVERRIDES = new ArrayList<>();
	// Memo for resolve(EntityType<?>). Cleared on reload.
	private static final Map<EntityType<?>, Optional<EntityStats>> RESOLVE_CACHE = new HashMap<>();
	/**
	 * False from markReloadPending until apply has processed every file; volatile, so a read on
	 * another thread sees the latest write.
	 */
	private static volatile boolean READY;

	public EntityStatOverrideLoader() {
		// The folder name under which the listener collects JSON files, keyed by resource
		// location.
		super(GSON, "entity_stats");
	}

	public static void markReloadPending() {
		READY = false;
	}

	public static boolean isReady() {
		return READY;
	}

	public static Optional<EntityStats> resolve(LivingEntity entity) {
		// Resolves by the EntityType returned for this entity, so all entities of one type share a
		// cached result.
		return resolve(entity.m_6095_());
	}

	public static Optional<EntityStats> resolve(EntityType<?> type) {
		// Empty results are cached too, so a type with no override is computed only once until the
		// cache is cleared.
		return RESOLVE_CACHE.computeIfAbsent(type, EntityStatOverrideLoader::resolveUncached);
	}

	private static Optional<EntityStats> resolveUncached(EntityType<?> type) {
		// An exact override wins over every tag override; tags are scanned only when no exact
		// override exists.
		EntityStats base = ENTITY_OVERRIDES.get(type);
		if (base == null) {
			for (TagOverride tagOverride : TAG_OVERRIDES) {
				if (type.m_204039_(tagOverride.tag())) {
					base = tagOverride.stats();
					break;
				}
			}
		}
		final EntityStats resolvedBase = base;
		// A user override is merged over the base, or used alone if there is no base; with
		// neither, the result is empty.
		return EntityStatsUserOverrides.resolve(type)
				.map(user -> merge(resolvedBase, user))
				.or(() -> Optional.ofNullable(resolvedBase));
	}

	// Defense override, empty = no override.
	public static OptionalDouble defenseOverride(LivingEntity entity) {
		// Empty when the type has no stats or its defense field is unset; the next three accessors
		// follow the same pattern.
		return resolve(entity).map(EntityStats::defense)
				.filter(v -> v != null)
				.map(OptionalDouble::of)
				.orElseGet(OptionalDouble::empty);
	}

	public static OptionalDouble naturalDefense(LivingEntity entity) {
		return resolve(entity).map(EntityStats::naturalDefense)
				.filter(v -> v != null)
				.map(OptionalDouble::of)
				.orElseGet(OptionalDouble::empty);
	}

	public static OptionalDouble maxHealth(LivingEntity entity) {
		return resolve(entity).map(EntityStats::maxHealth)
				.filter(v -> v != null)
				.map(OptionalDouble::of)
				.orElseGet(OptionalDouble::empty);
	}

	public static OptionalDouble maxStamina(LivingEntity entity) {
		return resolve(entity).map(EntityStats::maxStamina)
				.filter(v -> v != null)
				.map(OptionalDouble::of)
				.orElseGet(OptionalDouble::empty);
	}

	public static double staminaMultiplier(LivingEntity entity) {
		// Falls back to 1.0, the neutral factor, when the type has no stats.
		return resolve(entity).map(EntityStats::staminaMultiplier).orElse(1.0);
	}

	public static Optional<Boolean> sizeVariants(LivingEntity entity) {
		// Empty when nothing resolves or the field is unset, so callers can tell an explicit false
		// from no override.
		return resolve(entity).map(EntityStats::sizeVariants).filter(v -> v != null);
	}

	public static Optional<Boolean> humanoid(LivingEntity entity) {
		return resolve(entity).map(EntityStats::humanoid).filter(v -> v != null);
	}

	public static Optional<Boolean> canBleed(LivingEntity entity) {
		return resolve(entity).map(EntityStats::canBleed).filter(v -> v != null);
	}

	public static OptionalDouble bodyPartDefense(LivingEntity entity, ArmorRegion bodyPart) {
		if (bodyPart == null) {
			return OptionalDouble.empty();
		}
		// Blank or unknown profile names yield empty, because profileDefense returns -1.0 for
		// unknown names and the non-negative filter drops it. For example, a profile of " Iron "
		// on TORSO is trimmed and lowercased to iron and gives 13.0.
		return resolve(entity).map(EntityStats::armorProfile)
				.filter(profile -> profile != null && !profile.isBlank())
				.map(profile -> profileDefense(profile, bodyPart))
				.filter(defense -> defense >= 0.0)
				.map(OptionalDouble::of)
				.orElseGet(OptionalDouble::empty);
	}

	public static Optional<ArmorResponse> armorProfileResponse(LivingEntity entity) {
		return resolve(entity).map(EntityStats::armorProfile)
				.filter(profile -> profile != null && !profile.isBlank())
				.flatMap(EntityStatOverrideLoader::profileResponse);
	}

	@Override
	protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager resourceManager, ProfilerFiller profiler) {
		// All maps and the memo are cleared first, so entries removed from datapacks and results
		// computed from old data do not survive the reload.
		ENTITY_OVERRIDES.clear();
		TAG_OVERRIDES.clear();
		RESOLVE_CACHE.clear();
		// Reload the user-defined overrides from disk.
		EntityStatsUserOverrides.reloadFromDisk();
		objects.entrySet().stream()
				.sorted(Comparator.comparing(entry -> entry.getKey().toString()))
				.forEach(entry -> {
					if (!entry.getValue().isJsonObject()) {
						ObviLinMod.LOGGER.warn("Skipping non-object entity stat override {}", entry.getKey());
						return;
					}
					try {
						loadEntry(entry.getKey(), entry.getValue().getAsJsonObject());
					} catch (RuntimeException exception) {
						ObviLinMod.LOGGER.warn("Skipping malformed entity stat override {}: {}", entry.getKey(), exception.getMessage());
					}
				});
		// Set only after every file is processed and user overrides are reloaded, so a resolve
		// after readiness sees both fresh sources.
		READY = true;
		ObviLinMod.LOGGER.info("Loaded {} entity stat overrides and {} entity tag stat overrides.", ENTITY_OVERRIDES.size(), TAG_OVERRIDES.size());
	}

	/**
	 * Drops memoized results so the next resolve recomputes from the current maps and user
	 * overrides without a full reload.
	 */
	public static void clearResolveCache() {
		RESOLVE_CACHE.clear();
	}

	private static EntityStats merge(EntityStats base, EntityStats user) {
		// Each user field that is set wins; an unset one falls back to the base, or to null when
		// there is no base. The two multipliers count as unset when they are not finite and then
		// fall back to the base value or 1.0. For example, base defense 5.0 with user defense null
		// and user maxHealth 40.0 gives defense 5.0 and maxHealth 40.0.
		return new EntityStats(
				user.defense() != null ? user.defense() : (base == null ? null : base.defense()),
				user.naturalDefense() != null ? user.naturalDefense() : (base == null ? null : base.naturalDefense()),
				user.maxHealth() != null ? user.maxHealth() : (base == null ? null : base.maxHealth()),
				user.maxStamina() != null ? user.maxStamina() : (base == null ? null : base.maxStamina()),
				Double.isFinite(user.staminaMultiplier()) ? user.staminaMultiplier() : (base == null ? 1.0 : base.staminaMultiplier()),
				user.sizeVariants() != null ? user.sizeVariants() : (base == null ? null : base.sizeVariants()),
				user.armorProfile() != null ? user.armorProfile() : (base == null ? null : base.armorProfile()),
				user.humanoid() != null ? user.humanoid() : (base == null ? null : base.humanoid()),
				user.naturalBodyDamage() != null ? user.naturalBodyDamage() : (base == null ? null : base.naturalBodyDamage()),
				user.naturalDefenseDamage() != null ? user.naturalDefenseDamage() : (base == null ? null : base.naturalDefenseDamage()),
				Double.isFinite(user.naturalDamageMultiplier()) ? user.naturalDamageMultiplier() : (base == null ? 1.0 : base.naturalDamageMultiplier()),
				user.vanillaMobDamage() != null ? user.vanillaMobDamage() : (base == null ? null : base.vanillaMobDamage()),
				user.canBleed() != null ? user.canBleed() : (base == null ? null : base.canBleed()));
	}

	private static void loadEntry(ResourceLocation source, JsonObject object) {
		// A wrapper object with an entries array is handled by recursing into each object element;
		// its other keys are ignored and non-object elements are skipped silently.
		if (object.has("entries")) {
			for (JsonElement entry : GsonHelper.m_13933_(object, "entries")) {
				if (entry.isJsonObject()) {
					loadEntry(source, entry.getAsJsonObject());
				}
			}
			return;
		}

		// Absent keys stay null so merge can tell them apart from set values; the two multipliers
		// default to 1.0 instead.
		EntityStats stats = new EntityStats(
				optionalDouble(object, "defense"),
				optionalDouble(object, "natural_defense"),
				optionalDouble(object, "max_health", "hp"),
				optionalDouble(object, "max_stamina", "stamina"),
				GsonHelper.m_144742_(object, "stamina_multiplier", 1.0),
				object.has("size_variants") ? GsonHelper.m_13912_(object, "size_variants") : null,
				object.has("armor_profile") ? GsonHelper.m_13906_(object, "armor_profile") : null,
				object.has("humanoid") ? GsonHelper.m_13912_(object, "humanoid") : null,
				optionalDouble(object, "natural_body_damage"),
				optionalDouble(object, "natural_defense_damage"),
				GsonHelper.m_144742_(object, "natural_damage_multiplier", 1.0),
				object.has("vanilla_mob_damage") ? GsonHelper.m_13912_(object, "vanilla_mob_damage") : null,
				object.has("can_bleed") ? GsonHelper.m_13912_(object, "can_bleed") : null
		);

		// One stats object can be attached to a single entity, a mixed list and a tag list all at
		// once, and every target shares the same instance.
		if (object.has("entity")) {
			addEntityOverride(source, GsonHelper.m_13906_(object, "entity"), stats);
		}
		if (object.has("entities")) {
			for (JsonElement element : GsonHelper.m_13933_(object, "entities")) {
				// A non-string element throws here, which apply catches as a malformed file.
				String id = element.getAsString();
				// In the entities list a leading # marks a tag id; in the tags list the # is
				// optional.
				if (id.startsWith("#")) {
					addTagOverride(source, id.substring(1), stats);
				} else {
					addEntityOverride(source, id, stats);
				}
			}
		}
		if (object.has("tags")) {
			for (JsonElement element : GsonHelper.m_13933_(object, "tags")) {
				String id = element.getAsString();
				addTagOverride(source, id.startsWith("#") ? id.substring(1) : id, stats);
			}
		}
	}

	private static Double optionalDouble(JsonObject object, String name) {
		return object.has(name) ? GsonHelper.m_144784_(object, name) : null;
	}

	private static Double optionalDouble(JsonObject object, String primary, String alias) {
		// The primary key wins when both keys are present: {"max_health": 20, "hp": 10} gives
		// 20.0.
		if (object.has(primary)) {
			return GsonHelper.m_144784_(object, primary);
		}
		return optionalDouble(object, alias);
	}

	private static void addEntityOverride(ResourceLocation source, String id, EntityStats stats) {
		ResourceLocation entityId = ResourceLocation.m_135820_(id);
		// A null result means the id string did not parse, and it is logged as a warning instead
		// of skipped quietly.
		if (entityId == null) {
			ObviLinMod.LOGGER.warn("Invalid entity id {} in entity stat override {}", id, source);
			return;
		}
		// Entries may name entities that are not registered (e.g. from mods
		// that are not installed); those are skipped quietly.
		if (!ForgeRegistries.ENTITY_TYPES.containsKey(entityId)) {
			ObviLinMod.LOGGER.debug("Skipping unloaded entity id {} in entity stat override {}", id, source);
			return;
		}
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(entityId);
		ENTITY_OVERRIDES.put(type, stats);
	}

	private static void addTagOverride(ResourceLocation source, String id, EntityStats stats) {
		ResourceLocation tagId = ResourceLocation.m_135820_(id);
		if (tagId == null) {
			ObviLinMod.LOGGER.warn("Invalid entity tag {} in entity stat override {}", id, source);
			return;
		}
		// Tag ids are not checked against loaded tags here; membership is tested only when resolve
		// runs.
		TAG_OVERRIDES.add(new TagOverride(TagKey.m_203882_(Registries.f_256939_, tagId), stats));
	}

	private static double profileDefense(String profile, ArmorRegion bodyPart) {
		// Names are matched after trimming and lowercasing, and several spellings share one
		// profile. The inner switches list every ArmorRegion constant, and unknown names return
		// -1.0 as a sentinel.
		return switch (profile.trim().toLowerCase(Locale.ROOT)) {
		case "cloth" -> switch (bodyPart) {
		case HEAD -> 0.2;
		case TORSO -> 0.4;
		case LEFT_ARM, RIGHT_ARM -> 0.2;
		case LEFT_LEG, RIGHT_LEG -> 0.3;
		};
		case "leather" -> switch (bodyPart) {
		case HEAD -> 2.0;
		case TORSO -> 3.0;
		case LEFT_ARM, RIGHT_ARM -> 2.5;
		case LEFT_LEG, RIGHT_LEG -> 2.4;
		};
		case "gold", "golden" -> switch (bodyPart) {
		case HEAD -> 5.0;
		case TORSO -> 6.0;
		case LEFT_ARM, RIGHT_ARM -> 5.0;
		case LEFT_LEG, RIGHT_LEG -> 4.8;
		};
		case "chain", "chainmail", "mail" -> switch (bodyPart) {
		case HEAD -> 7.0;
		case TORSO -> 8.0;
		case LEFT_ARM, RIGHT_ARM -> 7.0;
		case LEFT_LEG, RIGHT_LEG -> 7.2;
		};
		case "iron" -> switch (bodyPart) {
		case HEAD -> 11.0;
		case TORSO -> 13.0;
		case LEFT_ARM, RIGHT_ARM -> 11.0;
		case LEFT_LEG, RIGHT_LEG -> 10.6;
		};
		default -> -1.0;
		};
	}

	private static Optional<ArmorResponse> profileResponse(String profile) {
		// Uses the same name normalization and aliases as profileDefense; cloth and leather map to
		// soft, and gold and iron map to hard.
		return switch (profile.trim().toLowerCase(Locale.ROOT)) {
		case "cloth" -> Optional.of(ArmorResponse.SOFT);
		case "leather" -> Optional.of(ArmorResponse.SOFT);
		case "gold", "golden" -> Optional.of(ArmorResponse.HARD);
		case "chain", "chainmail", "mail" -> Optional.of(ArmorResponse.MAIL);
		case "iron" -> Optional.of(ArmorResponse.HARD);
		default -> Optional.empty();
		};
	}

	/**
	 * Pairs a tag key with its stats, stored as a list entry so that load order is kept.
	 */
	private record TagOverride(TagKey<EntityType<?>> tag, EntityStats stats) {
	}
}
