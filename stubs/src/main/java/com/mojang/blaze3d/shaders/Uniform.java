// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private float value;

    public Uniform(String name) {
        this.name = name;
    }

    public void m_5985_(float value) {
        this.value = value;
    }

    /** Stand-in: the last value set. */
    public float standInValue() {
        return value;
    }
}
