// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int f_244129_, int f_244503_) {
}
