/*
 * Routes client game-bus events to this mod's per-tick, render, camera and reset helpers. Each
 * client tick advances heartbeat, camera pulse and blood state; the living render event finishes
 * the Epic Fight blood pass; clone and logout reset transient client state.
 */
package com.obvilin.fleshbone.client;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client-only GAME-bus registration. */
@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class FleshBoneClientForgeEvents {
    private FleshBoneClientForgeEvents() {
    }

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Acts once per tick, at the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        Minecraft minecraft = Minecraft.m_91087_();
        // Skips the updates while f_91074_ is null.
        if (minecraft.f_91074_ == null) {
            return;
        }
        LowHealthHeartbeat.tick();
        HeartbeatCameraPulse.tick();
        ClientHumanoidBloodStates.tick();
    }

    @SubscribeEvent
    public static void renderLevel(RenderLevelStageEvent event) {
        LowHealthVisionEffect.render(event);
    }

    /**
     * Lowest priority with receiveCanceled lets this run after other listeners and see a
     * cancellation, which finishPatchedRender reads as Epic Fight having replaced the vanilla
     * render.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST, receiveCanceled = true)
    public static void epicFightHumanoidBlood(RenderLivingEvent.Pre<?, ?> event) {
        EpicFightHumanoidBloodCompat.finishPatchedRender(event.getEntity(), event.isCanceled());
    }

    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void cameraAngles(ViewportEvent.ComputeCameraAngles event) {
        HeartbeatCameraPulse.apply(event);
    }

    @SubscribeEvent
    public static void playerClone(ClientPlayerNetworkEvent.Clone event) {
        // A clone clears the transient state but keeps the downed states, which only logout
        // resets.
        resetTransientClientState();
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        resetTransientClientState();
        ClientDownedStates.reset();
    }

    private static void resetTransientClientState() {
        ClientBodyState.reset();
        ClientHumanoidBloodStates.clear();
        LowHealthVisionEffect.reset();
        HeartbeatCameraPulse.reset();
    }
}
