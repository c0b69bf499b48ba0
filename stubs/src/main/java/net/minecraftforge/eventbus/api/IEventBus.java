// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

public interface IEventBus {
    /** A Class: its public static @SubscribeEvent methods; any other object: its public instance ones. */
    void register(Object target);

    /** The event type is found from the lambda or method reference itself. */
    <T extends Event> void addListener(Consumer<T> consumer);

    <T extends Event> void addListener(EventPriority priority, boolean receiveCanceled, Class<T> eventType,
            Consumer<? super T> consumer);

    /** Calls the listeners synchronously; true when the event ended up cancelled. */
    boolean post(Event event);
}
