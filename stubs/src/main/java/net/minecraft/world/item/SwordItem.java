// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public class SwordItem extends TieredItem {
    public SwordItem(float tierAttackBonus, int tierUses, int attackDamageBonus, float attackSpeedModifier, Item.Properties properties) {
        super(tierAttackBonus, tierUses, attackDamageBonus, attackSpeedModifier, "Weapon modifier", properties);
    }
}
