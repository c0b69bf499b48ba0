// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item.enchantment;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.item.ItemStack;

/** No enchantments in the stand-in. */
public class EnchantmentHelper {
    /** getDamageBonus(stack, mobType) */
    public static float m_44833_(ItemStack stack, MobType mobType) {
        return 0.0F;
    }
}
