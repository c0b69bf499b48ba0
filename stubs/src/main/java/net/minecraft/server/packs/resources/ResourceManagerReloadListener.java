// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload(manager) */
    void m_6213_(ResourceManager manager);

    @Override
    default void standInReload(ResourceManager manager) { m_6213_(manager); }
}
