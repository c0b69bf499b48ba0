// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.platform;

/** A fixed 854x480 framebuffer at GUI scale 2 (427x240 scaled). */
public class Window {
    private int width = 854;
    private int height = 480;
    private int guiScale = 2;

    public int m_85441_() {
        return width;
    }

    public int m_85442_() {
        return height;
    }

    /** Stand-in: scaled GUI size used when a screen is opened. */
    public int standInGuiWidth() {
        return (int) Math.ceil(width / (double) guiScale);
    }

    public int standInGuiHeight() {
        return (int) Math.ceil(height / (double) guiScale);
    }
}
