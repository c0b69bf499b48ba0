// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.gui.overlay;

/** The HUD that draws the registered overlays (inert: no rendering in the stand-in). */
public class ForgeGui {
    public ForgeGui() {
    }

    public void setupOverlayRenderState(boolean blend, boolean depthTest) {
    }
}
