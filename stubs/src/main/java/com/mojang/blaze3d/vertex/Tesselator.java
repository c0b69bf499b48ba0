// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class Tesselator {
    private final BufferBuilder builder = new BufferBuilder(256);

    /** Stand-in: the builder this tesselator draws from. */
    public BufferBuilder standInBuilder() {
        return builder;
    }
}
