// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.util;

/** A line of styled characters as laid out by a font; nothing reads its characters here. */
public interface FormattedCharSequence {
}
