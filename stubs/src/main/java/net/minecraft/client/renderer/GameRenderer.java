// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;
import org.jetbrains.annotations.Nullable;

public class GameRenderer {
    private final Camera mainCamera = new Camera();
    private final LightTexture lightTexture = new LightTexture();

    public Camera m_109153_() {
        return mainCamera;
    }

    public LightTexture m_109154_() {
        return lightTexture;
    }

    /** A shader getter (no shaders are compiled in the stand-in). */
    @Nullable
    public static ShaderInstance m_172817_() {
        return null;
    }

    @Nullable
    public static ShaderInstance m_172829_() {
        return null;
    }
}
