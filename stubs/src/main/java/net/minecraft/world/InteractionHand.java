// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
