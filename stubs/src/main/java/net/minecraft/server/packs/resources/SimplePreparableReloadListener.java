// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import net.minecraft.util.profiling.ProfilerFiller;

public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    /** prepare(manager, profiler) */
    protected abstract T m_5944_(ResourceManager manager, ProfilerFiller profiler);

    /** apply(prepared, manager, profiler) */
    protected abstract void m_5787_(T prepared, ResourceManager manager, ProfilerFiller profiler);

    @Override
    public void standInReload(ResourceManager manager) {
        T prepared = m_5944_(manager, ProfilerFiller.INERT);
        m_5787_(prepared, manager, ProfilerFiller.INERT);
    }
}
