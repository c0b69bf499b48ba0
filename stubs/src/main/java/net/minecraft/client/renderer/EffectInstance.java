// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import java.util.HashMap;
import java.util.Map;

/** A post-effect program: its uniforms are kept by name (created on first request). */
public class EffectInstance implements AutoCloseable {
    private final String name;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public EffectInstance(String name) {
        this.name = name;
    }

    public Uniform m_108960_(String uniform) {
        return uniforms.computeIfAbsent(uniform, Uniform::new);
    }

    public String standInName() {
        return name;
    }

    @Override
    public void close() {
    }
}
