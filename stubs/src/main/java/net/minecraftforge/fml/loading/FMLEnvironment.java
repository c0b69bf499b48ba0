// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this JVM plays. One JVM holds both sides, as in single-player, so CLIENT; settable by the stand-in. */
    public static Dist dist = Dist.CLIENT;
}
