// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.texture;

public interface SpriteTicker extends AutoCloseable {
    void m_247697_(int x, int y);

    @Override
    void close();
}
