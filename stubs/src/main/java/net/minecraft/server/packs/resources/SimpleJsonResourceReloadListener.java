// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(SimpleJsonResourceReloadListener.class);
    private static final String SUFFIX = ".json";
    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    /** Reads data/<ns>/<directory>/**.json; the id is ns:relative/path without ".json". */
    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> result = new HashMap<>();
        int prefix = directory.length() + 1;
        for (Map.Entry<ResourceLocation, Resource> entry : manager.listResources(directory, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = entry.getKey();
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(prefix, path.length() - SUFFIX.length()));
            try (Reader reader = new InputStreamReader(entry.getValue().m_215507_(), StandardCharsets.UTF_8)) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                if (json == null) {
                    LOGGER.error("Couldn't load data file {} from {} as it's null or empty", id, file);
                } else if (result.putIfAbsent(id, json) != null) {
                    // A second file with the same id is dropped and the first kept, and this
                    // exception is caught below and only logged; in Minecraft the later file
                    // replaces the first and this exception is not caught, so it escapes prepare.
                    throw new IllegalStateException("Duplicate data file ignored with ID " + id);
                }
            } catch (IOException | RuntimeException e) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, e);
            }
        }
        return result;
    }

    /** apply (SRG name); calls the readable-named apply below, which the loaders override. */
    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> objects, ResourceManager manager, ProfilerFiller profiler) {
        apply(objects, manager, profiler);
    }

    protected void apply(Map<ResourceLocation, JsonElement> objects, ResourceManager manager, ProfilerFiller profiler) {
    }
}
