// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.texture;

public interface Tickable {
    void m_7673_();
}
