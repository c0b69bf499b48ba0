// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    /** get(age, lifetime): the frame for this point of the particle's life. */
    TextureAtlasSprite m_5819_(int age, int lifetime);

    /** get(random). */
    TextureAtlasSprite m_213979_(RandomSource random);
}
