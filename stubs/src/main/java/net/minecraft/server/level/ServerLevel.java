// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** The server-side level: its server, saved data, players as ServerPlayer, and the tick. */
public class ServerLevel extends Level {
    @Nullable
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage = new DimensionDataStorage();

    public ServerLevel(@Nullable MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public ServerLevel(@Nullable MinecraftServer server, ResourceKey<Level> dimension) {
        super(false, dimension);
        this.server = server;
    }

    @Nullable
    @Override
    public MinecraftServer m_7654_() {
        return server;
    }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity entity : standInEntities()) {
            if (entity instanceof ServerPlayer player) {
                players.add(player);
            }
        }
        return players;
    }

    @Nullable
    public Entity m_8791_(UUID uuid) {
        for (Entity entity : standInEntities()) {
            if (entity.m_20148_().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public DimensionDataStorage m_8895_() {
        return dataStorage;
    }

    /** sendParticles: recorded; returns how many players are within 32 blocks. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count,
                                                   double dx, double dy, double dz, double speed) {
        standInRecord("particles " + particleId(particle) + " " + count + " " + fmt(x) + " " + fmt(y) + " " + fmt(z));
        int sent = 0;
        for (ServerPlayer player : m_6907_()) {
            if (player.m_20182_().m_82531_(x, y, z) < 32.0D * 32.0D) {
                sent++;
            }
        }
        return sent;
    }

    /** One server tick of the level: time advances, every entity ticks, removed ones leave (a dead mob discards itself after its death ticks). */
    public void standInTick() {
        gameTime++;
        dayTime++;
        for (Entity entity : standInEntities()) {
            if (!entity.m_213877_()) {
                entity.m_8119_();
            }
        }
        for (Entity entity : standInEntities()) {
            if (entity.m_213877_()) {
                standInRemoveEntity(entity);
            }
        }
    }
}
