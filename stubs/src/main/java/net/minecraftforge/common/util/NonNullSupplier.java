// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullSupplier<T> {
    T get();
}
