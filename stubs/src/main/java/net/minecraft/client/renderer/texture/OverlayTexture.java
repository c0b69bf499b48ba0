// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.texture;

public class OverlayTexture implements AutoCloseable {
    /** No hurt/white overlay: u 0, v 10 packed as (v << 16) | u. */
    public static final int f_118083_ = 10 << 16;

    @Override
    public void close() {
    }
}
