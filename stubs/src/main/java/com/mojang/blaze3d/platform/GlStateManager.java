// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    public enum SourceFactor { ONE, SRC_ALPHA, ZERO }

    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA, ZERO }
}
