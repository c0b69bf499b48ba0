// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

public abstract class ProjectileWeaponItem extends Item {
    public ProjectileWeaponItem(Item.Properties properties) {
        super(properties);
    }

    /** Stand-in ammo check: creative, or an arrow-like item in the inventory. */
    protected static boolean standInHasAmmo(net.minecraft.world.entity.player.Player player) {
        if (player.m_150110_().f_35937_) {
            return true;
        }
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_().toString().endsWith("arrow")) {
                return true;
            }
        }
        return false;
    }

    /** Stand-in: take one arrow-like item from the inventory. */
    protected static void standInConsumeAmmo(net.minecraft.world.entity.player.Player player) {
        for (ItemStack stack : player.m_150109_().f_35974_) {
            if (!stack.m_41619_() && stack.m_41720_().toString().endsWith("arrow")) {
                stack.m_41774_(1);
                return;
            }
        }
    }
}
