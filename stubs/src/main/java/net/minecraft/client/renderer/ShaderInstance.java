// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

public class ShaderInstance implements AutoCloseable {
    @Override
    public void close() {
    }
}
