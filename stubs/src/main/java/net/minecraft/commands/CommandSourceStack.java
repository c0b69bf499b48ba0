// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.commands;

import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Who runs a command. Stand-in: built with an optional entity, a level, a permission level, a server and an output
 *  that receives (text, true) for success messages and (text, false) for failures. */
public class CommandSourceStack {
    private static final Logger LOGGER = LoggerFactory.getLogger(MinecraftServer.class);
    private final @Nullable Entity entity;
    private final @Nullable Level level;
    private final int permissionLevel;
    private final @Nullable MinecraftServer server;
    private final BiConsumer<Component, Boolean> output;

    /** A null level is taken from the entity; a null server from the level when it is a ServerLevel. */
    public CommandSourceStack(@Nullable Entity entity, @Nullable Level level, int permissionLevel,
                              @Nullable MinecraftServer server, BiConsumer<Component, Boolean> output) {
        this.entity = entity;
        this.level = level != null ? level : entity != null ? entity.m_9236_() : null;
        this.permissionLevel = permissionLevel;
        this.server = server != null ? server : this.level instanceof ServerLevel serverLevel ? serverLevel.m_7654_() : null;
        this.output = output;
    }

    /** getPlayer(): null when the source is not a player */
    public @Nullable ServerPlayer m_230896_() { return entity instanceof ServerPlayer player ? player : null; }

    /** sendSuccess(supplier, broadcastToOps): to the caller; when asked, also "[name: text]" to the other
     *  operators online and to the server log. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        output.accept(text, true);
        if (!broadcastToOps) return;
        Component line = Component.m_237113_("[" + (entity != null ? entity.m_7755_().getString() : "Server") + ": " + text.getString() + "]");
        if (server != null) {
            for (ServerPlayer op : server.m_6846_().m_11314_()) {
                if (op != entity && server.m_6846_().standInIsOp(op.m_36316_())) op.m_213846_(line);
            }
        }
        LOGGER.info(line.getString());
    }

    /** hasPermission(level) */
    public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** sendFailure */
    public void m_81352_(Component message) { output.accept(message, false); }

    public @Nullable Entity standInEntity() { return entity; }

    public @Nullable Level standInLevel() { return level; }

    public @Nullable MinecraftServer standInServer() { return server; }
}
