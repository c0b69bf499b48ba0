// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    /** Stand-in: the profiler handed to reload listeners; records nothing. */
    ProfilerFiller INERT = new ProfilerFiller() {
    };
}
