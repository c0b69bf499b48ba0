/*
 * Maps a damage source to an armor bypass ratio between 0 and 1 by checking fixed tables in a set
 * order. getArmorBypassRatio first reads a spell id and a school id from the source through
 * reflection (readSpellIds, invokeNoArg, normalizeId). It then tries the spell id table, then the
 * damage type id, where one namespace is handled by its own path-keyed table, and finally the
 * school id. The first hit wins, and a miss everywhere gives 0. isKnownMagicDamage only tests that
 * result for a positive ratio, and every table is an immutable map built once during class
 * initialization.
 */
package com.obvilin.compat;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;

import org.jetbrains.annotations.Nullable;

/**
 * Armor bypass ratios for magic damage, looked up by spell id first, then by
 * damage type, then by spell school.
 */
public final class MagicArmorBypassRules {
    /**
     * Highest-priority table, keyed by the spell id read from the source; a match here returns
     * before the damage type is looked at, so a spell id irons_spellbooks:fireball gives 0.40
     * whatever its damage type or school. Map.ofEntries rejects duplicate keys, so listing an id
     * twice makes class initialization fail.
     */
    private static final Map<ResourceLocation, Double> SPELL_OVERRIDES = Map.ofEntries(
            entry("irons_spellbooks:arrow_volley", 0.10),
            entry("irons_spellbooks:fire_arrow", 0.25),
            entry("irons_spellbooks:poison_arrow", 0.20),
            entry("irons_spellbooks:magic_arrow", 0.25),
            entry("irons_spellbooks:magic_missile", 0.30),
            entry("irons_spellbooks:icicle", 0.25),
            entry("irons_spellbooks:ice_spikes", 0.25),
            entry("irons_spellbooks:snowball", 0.20),
            entry("irons_spellbooks:spectral_hammer", 0.20),
            entry("irons_spellbooks:earthquake", 0.30),
            entry("irons_spellbooks:stomp", 0.20),
            entry("irons_spellbooks:root", 0.20),

            entry("irons_spellbooks:fireball", 0.40),
            entry("irons_spellbooks:magma_bomb", 0.40),
            entry("irons_spellbooks:starfall", 0.45),
            entry("irons_spellbooks:shockwave", 0.60),
            entry("irons_spellbooks:sonic_boom", 0.70),
            entry("irons_spellbooks:gust", 0.35),
            entry("irons_spellbooks:firebolt", 0.55),
            entry("irons_spellbooks:fire_breath", 0.60),
            entry("irons_spellbooks:flaming_barrage", 0.55),
            entry("irons_spellbooks:flaming_strike", 0.55),
            entry("irons_spellbooks:scorch", 0.65),
            entry("irons_spellbooks:wall_of_fire", 0.55),
            entry("irons_spellbooks:heat_surge", 0.65),
            entry("irons_spellbooks:soulfire_ray", 0.75),
            entry("irons_spellbooks:ray_of_frost", 0.50),
            entry("irons_spellbooks:cone_of_cold", 0.55),
            entry("irons_spellbooks:frostbite", 0.70),
            entry("irons_spellbooks:frostwave", 0.50),
            entry("irons_spellbooks:blizzard", 0.50),
            entry("irons_spellbooks:ice_tomb", 0.35),
            entry("irons_spellbooks:ice_block", 0.25),

            entry("irons_spellbooks:lightning_bolt", 0.85),
            entry("irons_spellbooks:chain_lightning", 0.85),
            entry("irons_spellbooks:ball_lightning", 0.85),
            entry("irons_spellbooks:electrocute", 0.90),
            entry("irons_spellbooks:lightning_lance", 0.80),
            entry("irons_spellbooks:thunderstorm", 0.85),
            entry("irons_spellbooks:thunder_step", 0.80),
            entry("irons_spellbooks:volt_strike", 0.80),

            entry("irons_spellbooks:blood_needles", 0.65),
            entry("irons_spellbooks:blood_slash", 0.60),
            entry("irons_spellbooks:acupuncture", 0.75),
            entry("irons_spellbooks:devour", 0.90),
            entry("irons_spellbooks:ray_of_siphoning", 0.90),
            entry("irons_spellbooks:heartstop", 1.00),
            entry("irons_spellbooks:wither_skull", 0.90),
            entry("irons_spellbooks:divine_smite", 0.85),
            entry("irons_spellbooks:guiding_bolt", 0.75),
            entry("irons_spellbooks:sunbeam", 0.80),
            entry("irons_spellbooks:wisp", 0.75),
            entry("irons_spellbooks:black_hole", 0.90),
            entry("irons_spellbooks:dragon_breath", 0.70),
            entry("irons_spellbooks:gravity_fissure", 0.75),
            entry("irons_spellbooks:shadow_slash", 0.70),
            entry("irons_spellbooks:summon_swords", 0.35),
            entry("irons_spellbooks:eldritch_blast", 0.90),
            entry("irons_spellbooks:sculk_tentacles", 0.85),
            entry("irons_spellbooks:void_tentacles", 0.85),
            entry("irons_spellbooks:abyssal_shroud", 0.90),
            entry("irons_spellbooks:acid_orb", 0.80),
            entry("irons_spellbooks:blight", 0.90),
            entry("irons_spellbooks:poison_breath", 0.95),
            entry("irons_spellbooks:poison_splash", 0.95),
            entry("irons_spellbooks:firefly_swarm", 0.65),

            entry("traveloptics:aqua_missiles", 0.35),
            entry("traveloptics:bubble_spray", 0.30),
            entry("traveloptics:coral_barrage", 0.25),
            entry("traveloptics:flood_slash", 0.35),
            entry("traveloptics:hydroshot", 0.40),
            entry("traveloptics:jet_steam", 0.50),
            entry("traveloptics:skypiercer", 0.45),
            entry("traveloptics:tsunami", 0.45),
            entry("traveloptics:vortex_of_the_deep", 0.55),
            entry("traveloptics:blackout", 0.90),
            entry("traveloptics:psychic_bolt", 0.90),
            entry("traveloptics:reversal", 1.00),
            entry("traveloptics:shadowed_miasma", 0.90),
            entry("traveloptics:void_devourer", 0.90),
            entry("traveloptics:void_eruption", 0.85),
            entry("traveloptics:death_laser", 0.85),
            entry("traveloptics:rapid_laser", 0.80),
            entry("traveloptics:em_pulse", 0.90),
            entry("traveloptics:galena_shatter", 0.45),
            entry("traveloptics:meteor_storm", 0.40),
            entry("traveloptics:lava_bomb", 0.45),
            entry("traveloptics:tectonic_rift", 0.30),
            entry("traveloptics:annihilation", 0.75),
            entry("traveloptics:nullflare", 0.75),
            entry("traveloptics:sword_of_the_ancients", 0.35),
            entry("traveloptics:aerial_collapse", 0.60),
            entry("traveloptics:stele_cascade", 0.30)
    );

    /**
     * Consulted only after the spell id misses and only for damage types outside the goety
     * namespace; keys are full damage type ids, so damage with no readable spell id can still get
     * a ratio.
     */
    private static final Map<ResourceLocation, Double> DAMAGE_TYPE_OVERRIDES = Map.ofEntries(
            entry("irons_spellbooks:fire_field", 0.55),
            entry("irons_spellbooks:dragon_breath_pool", 0.70),
            entry("irons_spellbooks:poison_cloud", 0.95),
            entry("irons_spellbooks:heartstop", 1.00),
            entry("irons_spellbooks:blood_cauldron", 0.95),

            entry("traveloptics:aqua_magic", 0.40),
            entry("traveloptics:extended_water_bolt", 0.35),
            entry("traveloptics:blizzard_damage", 0.50),
            entry("traveloptics:nullflare_fire", 0.55),
            entry("traveloptics:nullflare_ice", 0.45),
            entry("traveloptics:nullflare_blast", 0.75),
            entry("traveloptics:blackout", 0.90),
            entry("traveloptics:lingering_strain", 0.85),
            entry("traveloptics:voidstrike_reaper_bonus_damage", 0.90),
            entry("traveloptics:void_uppercut", 0.60),
            entry("traveloptics:aerial_collapse", 0.60),
            entry("traveloptics:asteroid_impact_crater", 0.35),
            entry("traveloptics:primordial_crest", 0.55),
            entry("traveloptics:tectonic_crest", 0.25),
            entry("traveloptics:reversal", 1.00)
    );

    /**
     * Paths in the goety namespace treated as non-magic: a match returns 0 outright, so
     * isKnownMagicDamage reports false for them.
     */
    private static final Set<String> GOETY_PHYSICAL_DAMAGE_TYPES = Set.of("summon");

    /**
     * Keyed by path only, not by full id, because the caller has already checked the namespace;
     * any goety path missing here and from the physical set falls back to 0.60.
     */
    private static final Map<String, Double> GOETY_MAGIC_BYPASS = Map.ofEntries(
            Map.entry("acid", 0.55),
            Map.entry("boiling", 0.50),
            Map.entry("bubble_stream", 0.35),
            Map.entry("choke", 0.90),
            Map.entry("death", 1.00),
            Map.entry("direct_drench", 0.20),
            Map.entry("direct_freeze", 0.50),
            Map.entry("direct_shock", 0.85),
            Map.entry("doom", 0.95),
            Map.entry("drench", 0.30),
            Map.entry("fire_breath", 0.60),
            Map.entry("frost_breath", 0.55),
            Map.entry("hellfire", 0.65),
            Map.entry("ice_bouquet", 0.40),
            Map.entry("ice_spike", 0.30),
            Map.entry("indirect_drench", 0.30),
            Map.entry("indirect_freeze", 0.50),
            Map.entry("indirect_hellfire", 0.65),
            Map.entry("indirect_shock", 0.85),
            Map.entry("life_leech", 0.90),
            Map.entry("lightning", 0.90),
            Map.entry("magic_bolt", 0.60),
            Map.entry("magic_fire", 0.60),
            Map.entry("magic_fireball", 0.55),
            Map.entry("no_owner_magic_fireball", 0.55),
            Map.entry("phobia", 0.90),
            Map.entry("rage", 0.70),
            Map.entry("rot", 0.85),
            Map.entry("shock", 0.85),
            Map.entry("soul_leech", 0.90),
            Map.entry("spike", 0.30),
            Map.entry("swarm", 0.70),
            Map.entry("sword", 0.45),
            Map.entry("venom", 0.90),
            Map.entry("voided", 0.95),
            Map.entry("wind_blast", 0.30)
    );

    /**
     * Looked up twice, first with the damage type id and then with the spell's school id. Each
     * school appears with and without the _magic suffix, so irons_spellbooks:fire and
     * irons_spellbooks:fire_magic both give 0.55.
     */
    private static final Map<ResourceLocation, Double> SCHOOL_DEFAULTS = Map.ofEntries(
            entry("irons_spellbooks:evocation_magic", 0.25),
            entry("irons_spellbooks:evocation", 0.25),
            entry("irons_spellbooks:ice_magic", 0.45),
            entry("irons_spellbooks:ice", 0.45),
            entry("irons_spellbooks:fire_magic", 0.55),
            entry("irons_spellbooks:fire", 0.55),
            entry("irons_spellbooks:nature_magic", 0.60),
            entry("irons_spellbooks:nature", 0.60),
            entry("irons_spellbooks:ender_magic", 0.75),
            entry("irons_spellbooks:ender", 0.75),
            entry("irons_spellbooks:holy_magic", 0.80),
            entry("irons_spellbooks:holy", 0.80),
            entry("irons_spellbooks:lightning_magic", 0.85),
            entry("irons_spellbooks:lightning", 0.85),
            entry("irons_spellbooks:blood_magic", 0.85),
            entry("irons_spellbooks:blood", 0.85),
            entry("irons_spellbooks:eldritch_magic", 0.90),
            entry("irons_spellbooks:eldritch", 0.90)
    );

    private MagicArmorBypassRules() {
    }

    /**
     * Worked example: a source whose spell id is absent from SPELL_OVERRIDES, whose damage type id
     * is in no table and whose school id is irons_spellbooks:ice falls through every damage type
     * check and returns 0.45 from the final school step.
     */
    public static double getArmorBypassRatio(DamageSource source) {
        SpellIds spellIds = readSpellIds(source);
        // The spell id is null when the source has no public spell() method or no id could be read
        // from the spell, in which case the lookup goes straight to the damage type.
        if (spellIds.spellId() != null) {
            Double override = SPELL_OVERRIDES.get(spellIds.spellId());
            if (override != null) {
                return clamp01(override);
            }
        }

        ResourceLocation typeId = damageTypeId(source);
        if (typeId != null) {
            // Every goety damage type returns from inside this block, so it never reaches
            // DAMAGE_TYPE_OVERRIDES or either school lookup below.
            if ("goety".equals(typeId.m_135827_())) {
                if (GOETY_PHYSICAL_DAMAGE_TYPES.contains(typeId.m_135815_())) {
                    return 0.0D;
                }
                return clamp01(GOETY_MAGIC_BYPASS.getOrDefault(typeId.m_135815_(), 0.60D));
            }
            Double override = DAMAGE_TYPE_OVERRIDES.get(typeId);
            if (override != null) {
                return clamp01(override);
            }
            // The damage type id may itself be a school id, so the school table is tried with it
            // before falling back to the spell's school id.
            Double schoolDefault = SCHOOL_DEFAULTS.get(typeId);
            if (schoolDefault != null) {
                return clamp01(schoolDefault);
            }
        }

        // Reached only when neither the spell id nor the damage type matched; schoolId comes from
        // the spell's getSchoolType object.
        if (spellIds.schoolId() != null) {
            Double schoolDefault = SCHOOL_DEFAULTS.get(spellIds.schoolId());
            if (schoolDefault != null) {
                return clamp01(schoolDefault);
            }
        }

        // Nothing matched, which includes sources with no damage type key and no readable spell; 0
        // means no armor is bypassed and makes isKnownMagicDamage false.
        return 0.0D;
    }

    /**
     * Every table value and the 0.60 goety fallback are positive, so this is true for any match
     * except the goety physical paths, and false when nothing matched.
     */
    public static boolean isKnownMagicDamage(DamageSource source) {
        return getArmorBypassRatio(source) > 0.0D;
    }

    @Nullable
    private static ResourceLocation damageTypeId(DamageSource source) {
        // m_203543_ yields an Optional; when it is empty, null is returned, and that skips the
        // whole damage type section of getArmorBypassRatio.
        return source.m_269150_().m_203543_()
                .map(key -> key.m_135782_())
                .orElse(null);
    }

    /**
     * Works only through reflection: the source must expose a public no-arg spell(), and the spell
     * must offer getSpellId or getSpellResource and getSchoolType. Any step that fails leaves that
     * id null instead of throwing.
     */
    private static SpellIds readSpellIds(DamageSource source) {
        Object spell = invokeNoArg(source, "spell");
        if (spell == null) {
            return SpellIds.EMPTY;
        }

        String defaultNamespace = defaultNamespace(source, spell);
        // getSpellResource is tried only when getSpellId is missing, throws, returns null or
        // yields no id after normalizing.
        ResourceLocation spellId = normalizeId(invokeNoArg(spell, "getSpellId"), defaultNamespace);
        if (spellId == null) {
            spellId = normalizeId(invokeNoArg(spell, "getSpellResource"), defaultNamespace);
        }

        ResourceLocation schoolId = null;
        Object school = invokeNoArg(spell, "getSchoolType");
        if (school != null) {
            // Same fallback pattern as the spell id, getId first and then getDamageType, and both
            // use the spell's default namespace.
            schoolId = normalizeId(invokeNoArg(school, "getId"), defaultNamespace);
            if (schoolId == null) {
                schoolId = normalizeId(invokeNoArg(school, "getDamageType"), defaultNamespace);
            }
        }

        return new SpellIds(spellId, schoolId);
    }

    @Nullable
    private static Object invokeNoArg(Object target, String methodName) {
        try {
            Method method = target.getClass().getMethod(methodName);
            method.setAccessible(true);
            return method.invoke(target);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    @Nullable
    private static ResourceLocation normalizeId(@Nullable Object value, String defaultNamespace) {
        if (value instanceof ResourceLocation id) {
            return id;
        }
        if (value == null) {
            return null;
        }

        String text = value.toString();
        int left = text.indexOf('[');
        if (left >= 0 && text.endsWith("]")) {
            text = text.substring(left + 1, text.length() - 1);
        }
        if (!text.contains(":")) {
            text = defaultNamespace + ":" + text;
        }
        return ResourceLocation.m_135820_(text);
    }

    /**
     * Chooses the namespace for bare ids by class name prefix: if either the source's or the
     * spell's class lies under com.gametechbc.traveloptics, bare ids get traveloptics, otherwise
     * irons_spellbooks.
     */
    private static String defaultNamespace(DamageSource source, Object spell) {
        String sourceClass = source.getClass().getName();
        String spellClass = spell.getClass().getName();
        if (sourceClass.startsWith("com.gametechbc.traveloptics")
                || spellClass.startsWith("com.gametechbc.traveloptics")) {
            return "traveloptics";
        }
        return "irons_spellbooks";
    }

    /**
     * Runs while the static tables are built; an id that m_135820_ cannot parse throws here, which
     * aborts class initialization instead of silently dropping a rule.
     */
    private static Map.Entry<ResourceLocation, Double> entry(String id, double bypassRatio) {
        ResourceLocation resourceLocation = ResourceLocation.m_135820_(id);
        if (resourceLocation == null) {
            throw new IllegalArgumentException("Invalid magic armor bypass id: " + id);
        }
        return Map.entry(resourceLocation, bypassRatio);
    }

    /**
     * Bounds each returned ratio to [0, 1], so 1.2 becomes 1.0 and -0.1 becomes 0.0; the current
     * table values already lie inside that range.
     */
    private static double clamp01(double value) {
        return Math.max(0.0D, Math.min(1.0D, value));
    }

    /**
     * Either id may be null on its own; EMPTY is shared whenever the source exposes no spell.
     */
    private record SpellIds(@Nullable ResourceLocation spellId,
                            @Nullable ResourceLocation schoolId) {
        private static final SpellIds EMPTY = new SpellIds(null, null);
    }
}
