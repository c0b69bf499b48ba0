// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.blaze3d.pipeline.RenderTarget;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.resources.ResourceLocation;

/**
 * A post-processing chain read from its JSON (assets/<ns>/shaders/post/<name>.json): one PostPass per
 * entry of "passes". Processing draws nothing. The mod reads the private field "passes" by reflection.
 */
public class PostChain implements AutoCloseable {
    private final List<PostPass> passes = new ArrayList<>();
    private final ResourceLocation location;
    private int width;
    private int height;

    public PostChain(TextureManager textures, ResourceManager resources, RenderTarget target, ResourceLocation location) throws IOException {
        this.location = location;
        if (resources == null) throw new IOException("No resources to read " + location);
        Resource resource = resources.m_213713_(location).orElseThrow(() -> new IOException("Missing post chain " + location));
        try (InputStream stream = resource.m_215507_()) {
            JsonElement root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (!root.isJsonObject()) throw new IOException("Invalid post chain " + location);
            JsonObject json = root.getAsJsonObject();
            if (json.has("passes")) {
                // Only each pass's name is read, while the game also reads the targets and each
                // pass's inputs, outputs and uniforms, and loads the program.
                for (JsonElement pass : json.getAsJsonArray("passes")) passes.add(new PostPass(pass.getAsJsonObject().get("name").getAsString()));
            }
        } catch (RuntimeException malformed) {
            throw new IOException("Invalid post chain " + location + ": " + malformed.getMessage(), malformed);
        }
    }

    public void m_110023_(float partialTick) {
    }

    /**
     * This only stores the size, while the game also resizes its targets and updates each pass.
     */
    public void m_110025_(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public void close() {
        passes.forEach(PostPass::close);
    }
}
