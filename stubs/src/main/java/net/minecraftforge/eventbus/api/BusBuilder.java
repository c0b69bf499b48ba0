// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.eventbus.api;

public final class BusBuilder {
    private BusBuilder() {
    }

    public static BusBuilder builder() {
        return new BusBuilder();
    }

    public IEventBus build() {
        return new EventBusImpl();
    }
}
