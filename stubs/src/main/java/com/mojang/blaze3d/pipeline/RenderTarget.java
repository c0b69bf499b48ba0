// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.pipeline;

public abstract class RenderTarget {
    public void m_83947_(boolean setViewport) {
    }
}
