// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public enum ItemDisplayContext {
    NONE,
    FIRST_PERSON_LEFT_HAND,
    FIRST_PERSON_RIGHT_HAND
}
