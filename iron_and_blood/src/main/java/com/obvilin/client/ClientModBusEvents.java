/*
 * Wires the client side into the mod event bus. It registers the config screen and the compat hook
 * at setup, a reload listener, five particle providers, the blood splash overlay and the blood
 * wipe key.
 */
package com.obvilin.client;

import com.obvilin.particle.ObviLinParticles;

import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

@Mod.EventBusSubscriber(modid = "iron_and_blood", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class ClientModBusEvents {
    private ClientModBusEvents() {
    }

    @SubscribeEvent
    public static void clientSetup(FMLClientSetupEvent event) {
        ObviLinConfigScreen.register();
        // Deferred with enqueueWork so that ensureRegistered runs on the main thread after
        // parallel setup.
        event.enqueueWork(EpicFightBloodWipeRenderCompat::ensureRegistered);
    }

    @SubscribeEvent
    public static void reloadListeners(RegisterClientReloadListenersEvent event) {
        // On every resource reload, drops the impact shader so it is rebuilt from the new
        // resources and any earlier failure is forgotten, and empties the server blood pools.
        event.registerReloadListener((ResourceManagerReloadListener) manager -> {
            ClientImpactFocusEffect.reset();
            BloodPoolParticle.clearServerPools();
        });
    }

    @SubscribeEvent
    public static void particleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ObviLinParticles.ARMOR_DEFLECT_SPARK.get(), ArmorDeflectSparkParticle.Provider::new);
        event.registerSpriteSet(ObviLinParticles.ARMOR_GLANCING_SPARK.get(), ArmorGlancingSparkParticle.Provider::new);
        event.registerSpriteSet(ObviLinParticles.BLOOD_SPRAY.get(), BloodSprayParticle.Provider::new);
        event.registerSpriteSet(ObviLinParticles.BLOOD_POOL.get(), BloodPoolParticle.Provider::new);
        event.registerSpriteSet(ObviLinParticles.BLOOD_MIST.get(), BloodMistParticle.Provider::new);
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Registered above all other overlays, so the splash draws on top of the rest of the HUD.
        event.registerAboveAll("blood_screen_splash", BloodSplashOverlay::render);
    }

    @SubscribeEvent
    public static void registerKeys(RegisterKeyMappingsEvent event) {
        event.register(ObviLinKeyMappings.WIPE_BLOOD);
    }
}
