// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import com.mojang.authlib.GameProfile;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();

    public PlayerList(MinecraftServer server) { this.server = server; }

    /** getPlayers(): the players of every level of the server. */
    public List<ServerPlayer> m_11314_() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.standInLevels()) players.addAll(level.m_6907_());
        return players;
    }

    /** Stand-in: makes the profile an operator / asks whether it is one. */
    public void standInOp(GameProfile profile) { ops.add(profile.getId()); }

    public boolean standInIsOp(GameProfile profile) { return ops.contains(profile.getId()); }
}
