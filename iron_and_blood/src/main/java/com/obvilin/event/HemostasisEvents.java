/*
 * Server-side Forge listeners that drive ManualHemostasis: each server player tick advances it,
 * and positive damage, attacking, jumping, dying or logging out interrupt it. An attack made while
 * it is active is cancelled as well. A further listener cancels healing from natural regeneration
 * when the config flag is on and the entity has systemic bleeding at level 2 or higher.
 */
package com.obvilin.event;

import com.obvilin.config.ObviLinConfig;
import com.obvilin.status.ObviLinStatusManager;
import com.obvilin.status.ManualHemostasis;
import com.obvilin.status.NaturalRegenerationContext;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class HemostasisEvents {
    private HemostasisEvents() {}

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase and only real server players advance treatment.
        if (event.phase == TickEvent.Phase.END
                && event.player instanceof ServerPlayer player
                && !player.level().isClientSide) {
            ManualHemostasis.tick(player);
        }
    }

    /**
     * HIGHEST priority interrupts before other damage listeners run; zero damage leaves treatment
     * going.
     */
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void damaged(LivingDamageEvent event) {
        if (!event.getEntity().level().isClientSide && event.getAmount() > 0F) {
            ManualHemostasis.interrupt(event.getEntity());
        }
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void attack(AttackEntityEvent event) {
        // Cancelling the attack means the swing that ends treatment deals no hit.
        if (ManualHemostasis.active(event.getEntity())) {
            ManualHemostasis.interrupt(event.getEntity());
            event.setCanceled(true);
        }
    }

    /**
     * Jump, death and logout interrupt with no side or amount check.
     */
    @SubscribeEvent
    public static void jump(LivingEvent.LivingJumpEvent event) {
        ManualHemostasis.interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void death(LivingDeathEvent event) {
        ManualHemostasis.interrupt(event.getEntity());
    }

    @SubscribeEvent
    public static void logout(PlayerEvent.PlayerLoggedOutEvent event) {
        ManualHemostasis.interrupt(event.getEntity());
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void naturalRegeneration(LivingHealEvent event) {
        // Every condition must hold; bleeding level 1 still lets natural regeneration heal.
        if (!event.getEntity().level().isClientSide
                && NaturalRegenerationContext.active()
                && ObviLinConfig.BLEEDING_BLOCKS_NATURAL_REGEN.get()
                && ObviLinStatusManager.hasSystemicBleeding(event.getEntity())
                && ObviLinStatusManager.bleedingLevel(event.getEntity()) >= 2) {
            event.setCanceled(true);
        }
    }
}
