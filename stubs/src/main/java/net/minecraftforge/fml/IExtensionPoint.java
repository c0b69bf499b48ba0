// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml;

public interface IExtensionPoint<T extends Record> {
}
