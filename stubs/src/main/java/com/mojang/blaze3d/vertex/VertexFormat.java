// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.vertex;

public class VertexFormat {
    private final String name;

    public VertexFormat(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "VertexFormat[" + name + "]";
    }

    public enum Mode { LINES, TRIANGLES, QUADS }
}
