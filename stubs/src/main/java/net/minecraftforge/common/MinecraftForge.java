// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common;

import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;

public class MinecraftForge {
    /** The game (FORGE) bus. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();
}
