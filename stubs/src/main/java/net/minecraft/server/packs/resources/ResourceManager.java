// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.Map;
import java.util.function.Predicate;
import net.minecraft.resources.ResourceLocation;

public interface ResourceManager extends ResourceProvider {
    /** Stand-in listing (vanilla listResources): every resource below {@code directory} whose id passes the filter;
     *  ids are namespace:directory/relative/path. */
    default Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        return Map.of();
    }
}
