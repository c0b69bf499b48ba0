// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.settings;

public enum KeyConflictContext implements IKeyConflictContext {
    IN_GAME;

    @Override
    public boolean isActive() {
        return true;
    }
}
