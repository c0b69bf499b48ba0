// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import org.jetbrains.annotations.Nullable;

/** Textures by id; replacing or releasing one closes it. Tickable textures tick with the client. */
public class TextureManager implements AutoCloseable {
    private final Map<ResourceLocation, AbstractTexture> textures = new HashMap<>();

    public void m_118495_(ResourceLocation id, AbstractTexture texture) {
        AbstractTexture old = textures.put(id, texture);
        if (old != null && old != texture) old.close();
    }

    public void m_118513_(ResourceLocation id) {
        AbstractTexture old = textures.remove(id);
        if (old != null) old.close();
    }

    /** Stand-in (getTexture without loading): the registered texture or null. */
    @Nullable
    public AbstractTexture standInGet(ResourceLocation id) {
        return textures.get(id);
    }

    /** Stand-in (tick). */
    public void standInTick() {
        for (AbstractTexture texture : List.copyOf(textures.values())) {
            if (texture instanceof Tickable tickable) tickable.m_7673_();
        }
    }

    @Override
    public void close() {
        textures.values().forEach(AbstractTexture::close);
        textures.clear();
    }
}
