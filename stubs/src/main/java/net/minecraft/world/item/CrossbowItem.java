// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** Crossbow: hold use 25 ticks to load an arrow ("Charged"), use again to fire it (speed 3.15, 1 wear). */
public class CrossbowItem extends ProjectileWeaponItem {
    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (stack.m_41783_() != null && stack.m_41783_().m_128471_("Charged")) {
            stack.m_41784_().m_128379_("Charged", false);
            if (!level.f_46443_) {
                // Only one plain arrow is fired, while vanilla also marks crossbow arrows
                // critical, applies Multishot and Piercing, and can fire fireworks.
                AbstractArrow arrow = EntityType.ARROW.m_20615_(level);
                arrow.setOwner(player);
                Vec3 eye = player.m_146892_();
                arrow.setPos(eye.f_82479_, eye.f_82480_ - 0.1, eye.f_82481_);
                Vec3 look = player.m_20154_();
                arrow.shoot(look.f_82479_, look.f_82480_, look.f_82481_, 3.15F, 1.0F);
                level.m_7967_(arrow);
                stack.m_41622_(1, player, p -> p.m_21190_(hand));
            }
            return InteractionResultHolder.m_19096_(stack);
        }
        if (!standInHasAmmo(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Release after a full draw loads one arrow from the inventory. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // The loading time is a fixed 25 ticks, while vanilla shortens it with Quick Charge.
        if (m_8105_(stack) - timeLeft >= 25 && entity instanceof Player player && standInHasAmmo(player)) {
            if (!player.m_150110_().f_35937_) standInConsumeAmmo(player);
            stack.m_41784_().m_128379_("Charged", true);
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 25 + 3;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.CROSSBOW;
    }
}
