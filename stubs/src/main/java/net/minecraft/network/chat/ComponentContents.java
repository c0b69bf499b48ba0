// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat;

public interface ComponentContents {
    /** Stand-in: this part's resolved plain text (without siblings). */
    default String standInText() { return ""; }
}
