// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import org.jetbrains.annotations.Nullable;

/** One model face: packed vertex data (8 ints per vertex: x, y, z, colour, u, v, light, normal) and its sprite. */
public class BakedQuad {
    private final int[] vertices;
    @Nullable private final TextureAtlasSprite sprite;

    public BakedQuad(int[] vertices, @Nullable TextureAtlasSprite sprite) {
        this.vertices = vertices;
        this.sprite = sprite;
    }

    /** getVertices(). */
    public int[] m_111303_() {
        return vertices;
    }

    @Nullable
    public TextureAtlasSprite m_173410_() {
        return sprite;
    }
}
