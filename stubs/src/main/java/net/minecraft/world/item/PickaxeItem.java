// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public class PickaxeItem extends DiggerItem {
    public PickaxeItem(float tierAttackBonus, int tierUses, float attackDamageBonus, float attackSpeedModifier, Item.Properties properties) {
        super(tierAttackBonus, tierUses, attackDamageBonus, attackSpeedModifier, properties);
    }
}
