// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

/** A point in space; Vec3 implements it. */
public interface Position {
}
