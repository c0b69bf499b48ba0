// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat;

public interface FormattedText {
    /** The full plain text. */
    String getString();
}
