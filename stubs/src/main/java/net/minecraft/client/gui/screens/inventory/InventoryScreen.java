// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public class InventoryScreen extends AbstractContainerScreen {
    private final Player player;

    public InventoryScreen(Player player) {
        super(Component.m_237115_("container.crafting"));
        this.player = player;
    }
}
