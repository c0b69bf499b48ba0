// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.eventbus.api.Event;

/** Posted on the mod bus during loading. */
public class RegisterCapabilitiesEvent extends Event {
    public RegisterCapabilitiesEvent() {
    }

    public <T> void register(Class<T> type) {
        CapabilityManager.INSTANCE.byName(type.getName()).markRegistered();
    }
}
