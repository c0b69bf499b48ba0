// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.event;

import net.minecraftforge.eventbus.api.Event;

/** Client connection lifecycle: the local player was recreated (Clone) or the client left (LoggingOut). */
public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {
    }

    public static class Clone extends ClientPlayerNetworkEvent {
        public Clone() {
        }
    }

    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {
        }
    }
}
