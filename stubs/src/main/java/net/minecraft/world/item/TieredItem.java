// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

/** An item made of a tier: the tier's attack bonus and uses (durability). */
public class TieredItem extends Item {
    private final float tierAttackBonus;

    public TieredItem(float tierAttackBonus, int tierUses, Item.Properties properties) {
        super(properties.m_41503_(tierUses));
        this.tierAttackBonus = tierAttackBonus;
    }

    public float standInTierAttackBonus() {
        return tierAttackBonus;
    }
}
