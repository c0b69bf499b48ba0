// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

public interface PreparableReloadListener {
    /** Stand-in reload entry, run by the stand-in's reload driver (vanilla runs prepare/apply on executors). */
    default void standInReload(ResourceManager manager) {
    }
}
