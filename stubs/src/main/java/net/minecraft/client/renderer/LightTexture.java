// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

public class LightTexture implements AutoCloseable {
    public void m_109896_() {
    }

    @Override
    public void close() {
    }
}
