/*
 * Client mod-bus setup for the blood visuals: it registers the Epic Fight compatibility hook once
 * setup work runs, and clears and reloads blood textures and render-type caches on each resource
 * reload. It also attaches one HumanoidBloodLayer to every living renderer that uses a humanoid
 * model, covering both player skins and other entity renderers.
 */
package com.obvilin.fleshbone.client;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/** Client-only MOD-bus registration. */
@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class FleshBoneClientModEvents {
    private FleshBoneClientModEvents() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        // Deferred with enqueueWork so register runs as queued setup work rather than directly
        // inside the event handler.
        event.enqueueWork(EpicFightHumanoidBloodCompat::register);
    }

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        // Caches are cleared before HumanoidBloodTextures reloads from the new resource manager,
        // so no texture or render type from the previous resources is reused.
        event.registerReloadListener((ResourceManagerReloadListener) resourceManager -> {
            WeaponBloodTextures.clear();
            LowHealthVisionEffect.reset();
            HumanoidBloodRenderTypes.clear();
            HumanoidBloodTextures.reload(resourceManager);
        });
    }

    @SubscribeEvent
    public static void addHumanoidBloodLayers(EntityRenderersEvent.AddLayers event) {
        // Identity-based set, so a renderer reached through both the skin list and the renderer
        // map gets exactly one layer, even if its equals is overridden.
        Set<LivingEntityRenderer> installed = Collections.newSetFromMap(new IdentityHashMap<>());
        for (String skin : event.getSkins()) {
            install(event.getSkin(skin), event, installed);
        }
        for (EntityRenderer<?> renderer : event.getContext().m_174022_().f_114362_.values()) {
            install(renderer, event, installed);
        }
    }

    private static void install(EntityRenderer<?> renderer, EntityRenderersEvent.AddLayers event,
            Set<LivingEntityRenderer> installed) {
        // Skips renderers that are not LivingEntityRenderer, whose m_7200_ value is not a
        // HumanoidModel, or that were already handled in this event.
        if (!(renderer instanceof LivingEntityRenderer livingRenderer)
                || !(livingRenderer.m_7200_() instanceof HumanoidModel<?>)
                || !installed.add(livingRenderer)) {
            return;
        }
        // Attaches a new HumanoidBloodLayer through m_115326_, built with the event's entity
        // models.
        livingRenderer.m_115326_(new HumanoidBloodLayer<>((RenderLayerParent) livingRenderer,
                event.getEntityModels()));
    }
}
