/*
 * At the start of each local player tick, reads leg state from ClientBodyState. When a leg is
 * disabled, the handler calls m_6858_(false) on the player, and clears the input's f_108572_ flag
 * unless m_20159_ is true.
 */
package com.obvilin.fleshbone.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class ClientMobilityEvents {
    private ClientMobilityEvents() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // The handler acts only in the START phase and only for a LocalPlayer. Its highest
        // priority means it runs before other START-phase handlers on this bus.
        if (event.phase != TickEvent.Phase.START || !(event.player instanceof LocalPlayer player)) {
            return;
        }
        if (ClientBodyState.legDisabled()) {
            player.m_6858_(false);
        }
        // Jump input is left alone while m_20159_ returns true, even when a leg is disabled.
        if (!player.m_20159_() && ClientBodyState.jumpDisabled()) {
            player.f_108618_.f_108572_ = false;
        }
    }
}
