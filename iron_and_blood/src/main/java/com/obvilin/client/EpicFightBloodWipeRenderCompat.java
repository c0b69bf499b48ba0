/*
 * Bridges to Epic Fight's player render event through reflection, so this class loads even when
 * Epic Fight is absent. ensureRegistered looks up the event class and three methods once, stores
 * the methods in static fields, and subscribes onRenderEpicFightPlayer on the Forge event bus. The
 * listener then uses those methods to turn off rendering of a player while
 * ClientBloodWipeAnimation reports that player as active.
 */
package com.obvilin.client;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.function.Consumer;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.fml.ModList;

import org.slf4j.Logger;

public final class EpicFightBloodWipeRenderCompat {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String RENDER_EVENT = "yesman.epicfight.api.client.forgeevent.RenderEpicFightPlayerEvent";

    private static boolean registrationAttempted;
    private static Method getPlayerPatch;
    private static Method getOriginal;
    private static Method setShouldRender;

    private EpicFightBloodWipeRenderCompat() {
    }

    public static void ensureRegistered() {
        if (registrationAttempted || !ModList.get().isLoaded("epicfight")) {
            return;
        }
        // Set before the lookups so a failed registration is not retried on later calls.
        registrationAttempted = true;
        try {
            Class<? extends Event> eventType =
                    Class.forName(RENDER_EVENT).asSubclass(Event.class);
            getPlayerPatch = eventType.getMethod("getPlayerPatch");
            setShouldRender = eventType.getMethod("setShouldRender", boolean.class);
            Class<?> entityPatchType =
                    Class.forName("yesman.epicfight.world.capabilities.entitypatch.EntityPatch");
            getOriginal = entityPatchType.getMethod("getOriginal");
            Consumer<Event> listener = EpicFightBloodWipeRenderCompat::onRenderEpicFightPlayer;
            // LOWEST priority runs this after other listeners, so its false render flag is set
            // last; the false argument means cancelled events are not delivered.
            MinecraftForge.EVENT_BUS.addListener(
                    EventPriority.LOWEST,
                    false,
                    eventType,
                    listener
            );
            LOGGER.info("Iron and Blood registered the Epic Fight face-wipe render bridge");
        } catch (ReflectiveOperationException | LinkageError exception) {
            LOGGER.warn("Iron and Blood could not register the optional Epic Fight face-wipe render bridge", exception);
        }
    }

    // Hides Epic Fight's player renderer while the face-wipe animation plays.
    private static void onRenderEpicFightPlayer(Event event) {
        try {
            // A null patch skips the lookup. Any reflection or runtime failure is logged at debug
            // level and leaves the event unchanged.
            Object patch = getPlayerPatch.invoke(event);
            Object original = patch == null ? null : getOriginal.invoke(patch);
            if (original instanceof Player player && ClientBloodWipeAnimation.isActive(player)) {
                setShouldRender.invoke(event, false);
            }
        } catch (ReflectiveOperationException | RuntimeException exception) {
            LOGGER.debug("Iron and Blood could not switch the Epic Fight face-wipe renderer", exception);
        }
    }
}
