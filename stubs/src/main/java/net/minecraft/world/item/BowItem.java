// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.ArrowLooseEvent;

public class BowItem extends ProjectileWeaponItem {
    public BowItem(Item.Properties properties) {
        super(properties);
    }

    /** Draws the bow (the stand-in has no arrows to fire, only the charge). */
    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!standInHasAmmo(player)) {
            return InteractionResultHolder.m_19100_(stack);
        }
        player.m_6672_(hand);
        return InteractionResultHolder.m_19096_(stack);
    }

    /** Release: posts ArrowLooseEvent with the charge; a full enough draw wears the bow by 1. */
    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        if (!(entity instanceof Player player)) {
            return;
        }
        ArrowLooseEvent event = new ArrowLooseEvent(player, stack, level, m_8105_(stack) - timeLeft, standInHasAmmo(player));
        if (MinecraftForge.EVENT_BUS.post(event) || event.getCharge() < 0 || !event.hasAmmo()) {
            return;
        }
        float drawSeconds = event.getCharge() / 20.0F;
        float power = Math.min(1.0F, (drawSeconds * drawSeconds + drawSeconds * 2.0F) / 3.0F);
        if (power >= 0.1F && !level.f_46443_) {
            stack.m_41622_(1, player, p -> p.m_21190_(player.m_7655_()));
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return 72000;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }
}
