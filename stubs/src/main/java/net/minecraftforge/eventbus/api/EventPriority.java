// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.eventbus.api;

// Listeners run in declaration order: HIGHEST first.
public enum EventPriority {
    HIGHEST, HIGH, NORMAL, LOW, LOWEST
}
