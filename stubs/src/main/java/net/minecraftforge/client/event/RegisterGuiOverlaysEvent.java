// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    private final Map<String, IGuiOverlay> overlays = new LinkedHashMap<>();

    public RegisterGuiOverlaysEvent() {
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        checkNew(id);
        overlays.put(id, overlay);
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        checkNew(id);
        Map<String, IGuiOverlay> rest = new LinkedHashMap<>(overlays);
        overlays.clear();
        overlays.put(id, overlay);
        overlays.putAll(rest);
    }

    private void checkNew(String id) {
        if (overlays.containsKey(id)) throw new IllegalStateException("Overlay already registered: " + id);
    }

    /** Stand-in: id -> overlay, in drawing order (first drawn first). */
    public Map<String, IGuiOverlay> getOverlays() { return overlays; }
}
