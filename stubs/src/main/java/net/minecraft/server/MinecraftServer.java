// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;

/** Stand-in: the integrated server; the stand-in's driver adds the levels and advances the tick counter. */
public class MinecraftServer {
    private final List<ServerLevel> levels = new ArrayList<>();
    private final PlayerList playerList = new PlayerList(this);
    private int tickCount;

    public MinecraftServer() {
    }

    /** getTickCount() */
    public int m_129921_() { return tickCount; }

    /** getPlayerList() */
    public PlayerList m_6846_() { return playerList; }

    public void standInAddLevel(ServerLevel level) { levels.add(level); }

    public List<ServerLevel> standInLevels() { return List.copyOf(levels); }

    /** Advances the server tick counter by one. */
    public void standInTick() { tickCount++; }
}
