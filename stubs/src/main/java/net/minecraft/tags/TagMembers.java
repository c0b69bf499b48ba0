// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** Stand-in: tag membership (tag -> ids of its members), filled by the datapack reload or by tests. */
public final class TagMembers {
    private static final Map<TagKey<?>, Set<ResourceLocation>> MEMBERS = new ConcurrentHashMap<>();

    private TagMembers() {
    }

    public static boolean contains(TagKey<?> tag, ResourceLocation id) {
        Set<ResourceLocation> members = MEMBERS.get(tag);
        return members != null && members.contains(id);
    }

    public static void add(TagKey<?> tag, ResourceLocation id) {
        MEMBERS.computeIfAbsent(tag, t -> ConcurrentHashMap.newKeySet()).add(id);
    }

    public static void clear() { MEMBERS.clear(); }

    /** Every tag that has members. */
    public static Set<TagKey<?>> tags() { return Set.copyOf(MEMBERS.keySet()); }

    /** The member ids of one tag (empty if none). */
    public static Set<ResourceLocation> members(TagKey<?> tag) {
        Set<ResourceLocation> members = MEMBERS.get(tag);
        return members == null ? Set.of() : Set.copyOf(members);
    }

    /** The registry key for a data/<ns>/tags/<folder> folder: the four legacy plural folders, else the folder is the
     *  registry name (damage_type...). */
    public static ResourceKey<? extends Registry<?>> registryForFolder(String folder) {
        return switch (folder) {
            case "items" -> Registries.f_256913_;
            case "entity_types" -> Registries.f_256939_;
            case "blocks" -> ResourceKey.m_135788_(new ResourceLocation("block"));
            case "fluids" -> ResourceKey.m_135788_(new ResourceLocation("fluid"));
            case "game_events" -> ResourceKey.m_135788_(new ResourceLocation("game_event"));
            default -> ResourceKey.m_135788_(new ResourceLocation(folder));
        };
    }
}
