// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.event.entity.player;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Unlike Forge, the level argument is dropped and charge has no setter.
 */
public class ArrowLooseEvent extends PlayerEvent {
    private final ItemStack bow;
    private final int charge;
    private final boolean hasAmmo;

    public ArrowLooseEvent(Player player, ItemStack bow, Level level, int charge, boolean hasAmmo) {
        super(player);
        this.bow = bow;
        this.charge = charge;
        this.hasAmmo = hasAmmo;
    }

    public boolean isCancelable() { return true; }

    public ItemStack getBow() { return bow; }

    public int getCharge() { return charge; }

    public boolean hasAmmo() { return hasAmmo; }
}
