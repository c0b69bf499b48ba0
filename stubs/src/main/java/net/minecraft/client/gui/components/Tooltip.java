// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

public class Tooltip {
    private final Component message;

    private Tooltip(Component message) {
        this.message = message;
    }

    public static Tooltip m_257550_(Component message) {
        return new Tooltip(message);
    }

    /** Stand-in: the tooltip text. */
    public Component standInMessage() {
        return message;
    }
}
