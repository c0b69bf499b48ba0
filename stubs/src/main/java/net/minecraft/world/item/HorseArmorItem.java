// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public class HorseArmorItem extends Item {
    private final int protection;

    public HorseArmorItem(int protection, String identifier, Item.Properties properties) {
        super(properties);
        this.protection = protection;
    }

    /** getProtection() */
    public int m_41368_() {
        return protection;
    }
}
