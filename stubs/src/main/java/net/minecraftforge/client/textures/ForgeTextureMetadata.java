// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.textures;

/** Forge's extra sprite metadata (none is read in the stand-in). */
public class ForgeTextureMetadata {
    public ForgeTextureMetadata() {
    }
}
