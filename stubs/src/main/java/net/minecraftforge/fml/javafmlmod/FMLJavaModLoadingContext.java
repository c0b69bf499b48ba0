// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml.javafmlmod;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class FMLJavaModLoadingContext {
    private static final FMLJavaModLoadingContext INSTANCE = new FMLJavaModLoadingContext();
    private volatile IEventBus modEventBus;

    public static FMLJavaModLoadingContext get() {
        return INSTANCE;
    }

    /** The loading mod's own bus (made on first use when no loader set one). */
    public synchronized IEventBus getModEventBus() {
        if (modEventBus == null) {
            modEventBus = BusBuilder.builder().build();
        }
        return modEventBus;
    }

    /** Stand-in: set by standin.ModLoader before the mod is constructed. */
    public synchronized void setModEventBus(IEventBus bus) {
        modEventBus = bus;
    }
}
