// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.player;

/** Movement keys of the client player. */
public class Input {
    public boolean f_108572_;
}
