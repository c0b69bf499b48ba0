// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

/** A server-side player without a network connection: messages sent to it are kept in a list. */
public class ServerPlayer extends Player {
    @Nullable private final MinecraftServer server;
    private final List<Component> messages = new ArrayList<>();

    public ServerPlayer(@Nullable MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.m_274561_(0.0, 0.0, 0.0), 0.0F, profile);
        this.server = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    @Nullable
    @Override
    public MinecraftServer m_20194_() { return server != null ? server : super.m_20194_(); }

    /** sendSystemMessage. */
    public void m_213846_(Component message) { messages.add(message); }
    public void sendSystemMessage(Component message) { m_213846_(message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { messages.add(message); }

    /** Stand-in: every message sent to this player, oldest first. */
    public List<Component> standInMessages() { return Collections.unmodifiableList(messages); }

    public void standInClearMessages() { messages.clear(); }
}
