// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

public class NetworkEvent extends Event {
    /** What a packet handler gets with its message. */
    public static class Context {
        private final ServerPlayer sender;
        private final Consumer<Throwable> onError;
        private boolean packetHandled;

        /** Stand-in: sender is the sending player for client-to-server packets, null for server-to-client ones. */
        public Context(@Nullable ServerPlayer sender, Consumer<Throwable> onError) {
            this.sender = sender;
            this.onError = onError;
        }

        /** Runs the work at once; a failure is logged by the receiving side, as the game's main thread does. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            try {
                work.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException | Error e) {
                onError.accept(e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Nullable
        public ServerPlayer getSender() {
            return sender;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
