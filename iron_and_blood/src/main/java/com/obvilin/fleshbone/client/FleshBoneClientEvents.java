/*
 * Registers this mod's two GUI overlays on the client: the low-health filter below all others and
 * the body-damage HUD above all others.
 */
package com.obvilin.fleshbone.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only MOD-bus registration. */
@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FleshBoneClientEvents {
    private FleshBoneClientEvents() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        event.registerBelowAll("status_filters", LowHealthDarknessOverlay::render);
        event.registerAboveAll("body_damage", BodyDamageHudOverlay::render);
    }
}
