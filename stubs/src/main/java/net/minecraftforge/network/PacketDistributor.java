// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Who a server-to-client packet goes to. */
public class PacketDistributor<T> {
    /** Players within this distance of an entity track it. */
    private static final double TRACKING_RANGE = 64.0D;

    public static final PacketDistributor<ServerPlayer> PLAYER = new PacketDistributor<>(player -> List.of(player));
    public static final PacketDistributor<Entity> TRACKING_ENTITY = new PacketDistributor<>(entity -> tracking(entity, false));
    public static final PacketDistributor<Entity> TRACKING_ENTITY_AND_SELF = new PacketDistributor<>(entity -> tracking(entity, true));

    private final Function<T, List<ServerPlayer>> resolver;

    private PacketDistributor(Function<T, List<ServerPlayer>> resolver) {
        this.resolver = resolver;
    }

    public PacketTarget with(Supplier<T> input) {
        return new PacketTarget(() -> resolver.apply(input.get()));
    }

    /**
     * Forge takes the receivers from the server's entity tracker, whose range depends on the
     * entity type; this stub checks each player against the fixed TRACKING_RANGE of 64 instead.
     */
    private static List<ServerPlayer> tracking(Entity entity, boolean self) {
        List<ServerPlayer> players = new ArrayList<>();
        for (Player player : entity.m_9236_().m_6907_()) {
            if (player instanceof ServerPlayer serverPlayer && player != entity
                    && player.m_20280_(entity) <= TRACKING_RANGE * TRACKING_RANGE) {
                players.add(serverPlayer);
            }
        }
        if (self && entity instanceof ServerPlayer serverPlayer) {
            players.add(serverPlayer);
        }
        return players;
    }

    public static class PacketTarget {
        private final Supplier<List<ServerPlayer>> players;

        PacketTarget(Supplier<List<ServerPlayer>> players) {
            this.players = players;
        }

        /** Stand-in: the receiving players, resolved when the packet is sent. */
        public List<ServerPlayer> players() {
            return players.get();
        }
    }
}
