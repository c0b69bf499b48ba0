// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core.particles;

public abstract class ParticleType<T extends ParticleOptions> {
    protected ParticleType(boolean overrideLimiter) {
        // The limiter flag only matters to the particle renderer, which is inert here.
    }
}
