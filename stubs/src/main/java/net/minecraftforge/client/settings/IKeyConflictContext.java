// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.settings;

/** When a key mapping is live (e.g. only in game, not in a GUI). */
public interface IKeyConflictContext {
    boolean isActive();
}
