// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.level.Level;

/** The client's copy of the world (isClientSide is true). Particles added here go to the particle engine. */
public class ClientLevel extends Level {
    public ClientLevel() {
        super(true);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        super.m_7106_(particle, x, y, z, dx, dy, dz);
        // Simple particle types are their own options.
        if (particle instanceof ParticleType type) {
            Minecraft.m_91087_().f_91061_.standInCreate(type, particle, this, x, y, z, dx, dy, dz);
        }
    }
}
