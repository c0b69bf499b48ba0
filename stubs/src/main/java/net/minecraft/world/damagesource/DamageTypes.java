// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public interface DamageTypes {
    ResourceKey<DamageType> f_268671_ = key("fall");
    ResourceKey<DamageType> f_268515_ = key("magic");
    ResourceKey<DamageType> f_268530_ = key("indirect_magic");
    ResourceKey<DamageType> f_268493_ = key("wither");
    ResourceKey<DamageType> f_268482_ = key("dragon_breath");
    ResourceKey<DamageType> f_268464_ = key("mob_attack");
    ResourceKey<DamageType> f_268511_ = key("mob_attack_no_aggro");
    ResourceKey<DamageType> f_268566_ = key("player_attack");
    ResourceKey<DamageType> f_268724_ = key("fell_out_of_world");
    ResourceKey<DamageType> f_286973_ = key("outside_border");
    ResourceKey<DamageType> f_286979_ = key("generic_kill");
    ResourceKey<DamageType> f_268450_ = key("in_wall");
    ResourceKey<DamageType> f_268722_ = key("drown");
    ResourceKey<DamageType> f_268441_ = key("starve");
    ResourceKey<DamageType> f_268444_ = key("freeze");
    // Stand-in internal keys (used by DamageSources).
    ResourceKey<DamageType> IN_FIRE = key("in_fire");
    ResourceKey<DamageType> ON_FIRE = key("on_fire");
    ResourceKey<DamageType> LAVA = key("lava");
    ResourceKey<DamageType> GENERIC = key("generic");
    ResourceKey<DamageType> ARROW = key("arrow");
    ResourceKey<DamageType> TRIDENT = key("trident");

    private static ResourceKey<DamageType> key(String path) {
        return ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation("minecraft", path));
    }

    /** Stand-in: every vanilla damage type (msgId, exhaustion) by key, for whoever fills the DAMAGE_TYPE registry. */
    static Map<ResourceKey<DamageType>, DamageType> standInVanilla() {
        return Vanilla.TYPES;
    }

    /** Stand-in: membership of vanilla damage types in the vanilla minecraft:* damage type tags. */
    static boolean standInVanillaTagged(TagKey<DamageType> tag, ResourceLocation id) {
        // Minecraft reads damage type tags from data packs; here membership comes only from this
        // fixed table, so only minecraft types in minecraft tags can match and data-pack edits to
        // these tags are not seen.
        ResourceLocation tagId = tag.f_203868_();
        if (!"minecraft".equals(tagId.m_135827_()) || !"minecraft".equals(id.m_135827_())) return false;
        Set<String> members = Vanilla.TAGS.get(tagId.m_135815_());
        return members != null && members.contains(id.m_135815_());
    }

    final class Vanilla {
        private Vanilla() {}
        static final Map<ResourceKey<DamageType>, DamageType> TYPES;
        static final Map<String, Set<String>> TAGS = new LinkedHashMap<>();
        static {
            Map<ResourceKey<DamageType>, DamageType> types = new LinkedHashMap<>();
            String[][] defs = {
                {"in_fire", "inFire", "0.1"}, {"lightning_bolt", "lightningBolt", "0.1"}, {"on_fire", "onFire", "0"},
                {"lava", "lava", "0.1"}, {"hot_floor", "hotFloor", "0.1"}, {"in_wall", "inWall", "0"},
                {"cramming", "cramming", "0"}, {"drown", "drown", "0"}, {"starve", "starve", "0"},
                {"cactus", "cactus", "0.1"}, {"fall", "fall", "0"}, {"fly_into_wall", "flyIntoWall", "0"},
                {"fell_out_of_world", "outOfWorld", "0"}, {"generic", "generic", "0"}, {"magic", "magic", "0"},
                {"wither", "wither", "0"}, {"dragon_breath", "dragonBreath", "0"}, {"dry_out", "dryout", "0.1"},
                {"sweet_berry_bush", "sweetBerryBush", "0.1"}, {"freeze", "freeze", "0"}, {"stalagmite", "stalagmite", "0"},
                {"falling_block", "fallingBlock", "0.1"}, {"falling_anvil", "anvil", "0.1"},
                {"falling_stalactite", "fallingStalactite", "0.1"}, {"sting", "sting", "0.1"},
                {"mob_attack", "mob", "0.1"}, {"mob_attack_no_aggro", "mob", "0.1"}, {"player_attack", "player", "0.1"},
                {"arrow", "arrow", "0.1"}, {"trident", "trident", "0.1"}, {"mob_projectile", "mob", "0.1"},
                {"fireworks", "fireworks", "0.1"}, {"fireball", "fireball", "0.1"},
                {"unattributed_fireball", "onFire", "0.1"}, {"wither_skull", "witherSkull", "0.1"},
                {"thrown", "thrown", "0.1"}, {"indirect_magic", "indirectMagic", "0"}, {"thorns", "thorns", "0.1"},
                {"explosion", "explosion", "0.1"}, {"player_explosion", "explosion.player", "0.1"},
                {"sonic_boom", "sonic_boom", "0"}, {"bad_respawn_point", "badRespawnPoint", "0.1"},
                {"outside_border", "outsideBorder", "0"}, {"generic_kill", "genericKill", "0"}};
            // Each entry keeps only the message id and exhaustion; Minecraft's damage types also
            // carry scaling, effects and a death message type, which this stub drops.
            for (String[] definition : defs) types.put(key(definition[0]), new DamageType(definition[1], Float.parseFloat(definition[2])));
            TYPES = Collections.unmodifiableMap(types);
            String armor = "on_fire in_wall cramming drown fly_into_wall generic wither dragon_breath starve fall freeze "
                + "stalagmite magic indirect_magic fell_out_of_world generic_kill sonic_boom outside_border";
            tag("bypasses_armor", armor);
            tag("bypasses_shield", armor + " falling_anvil falling_stalactite");
            tag("bypasses_invulnerability", "fell_out_of_world generic_kill");
            tag("bypasses_cooldown", "");
            tag("bypasses_effects", "starve");
            tag("bypasses_resistance", "fell_out_of_world generic_kill");
            tag("bypasses_enchantments", "sonic_boom");
            tag("is_fire", "in_fire on_fire lava hot_floor unattributed_fireball fireball");
            tag("is_projectile", "arrow trident mob_projectile unattributed_fireball fireball wither_skull thrown");
            tag("is_explosion", "fireworks explosion player_explosion bad_respawn_point");
            tag("is_fall", "fall stalagmite");
            tag("is_drowning", "drown");
            tag("is_freezing", "freeze");
            tag("is_lightning", "lightning_bolt");
            tag("no_anger", "mob_attack_no_aggro");
            tag("no_impact", "drown");
            tag("witch_resistant_to", "magic indirect_magic sonic_boom thorns");
            tag("damages_helmet", "falling_anvil falling_block falling_stalactite");
            tag("always_most_significant_fall", "fell_out_of_world");
        }

        private static void tag(String name, String members) {
            TAGS.put(name, Set.of(members.isEmpty() ? new String[0] : members.split(" ")));
        }
    }
}
