// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record LiteralContents(String text) implements ComponentContents {
    @Override
    public String standInText() { return text; }

    @Override
    public String toString() { return "literal{" + text + "}"; }
}
