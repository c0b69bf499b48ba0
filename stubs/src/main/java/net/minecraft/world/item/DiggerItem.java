// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(float tierAttackBonus, int tierUses, float attackDamageBonus, float attackSpeedModifier, Item.Properties properties) {
        super(tierAttackBonus, tierUses, attackDamageBonus, attackSpeedModifier, "Tool modifier", properties);
    }
}
