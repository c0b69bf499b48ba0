/*
 * Bootstraps the mod. The constructor migrates config, registers the particle, sound, effect, item
 * and creative-tab registries on the mod event bus, boots the FleshBoneMod subsystem and Epic
 * Fight medical compat, and hooks remap listeners on the Forge bus. Network registration waits for
 * common setup.
 */
package com.obvilin;

import com.obvilin.config.ObviLinConfig;
import com.obvilin.config.ObviLinConfigMigration;
import com.obvilin.fleshbone.FleshBoneMod;
import com.obvilin.fleshbone.sound.FleshBoneSounds;
import com.obvilin.integration.EpicFightMedicalCompat;
import com.obvilin.item.ObviLinItems;
import com.obvilin.migration.LegacyObviLinDataCapability;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.particle.ObviLinParticles;
import com.obvilin.sound.ObviLinSounds;
import com.obvilin.status.ObviLinStatusEffects;
import com.mojang.logging.LogUtils;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.slf4j.Logger;

@Mod(ObviLinMod.MOD_ID)
public class ObviLinMod {
    public static final String MOD_ID = "iron_and_blood";
    public static final Logger LOGGER = LogUtils.getLogger();

    public ObviLinMod() {
        // Runs first, before any registry or the COMMON config spec below is registered.
        ObviLinConfigMigration.migrate();
        IEventBus modBus = FMLJavaModLoadingContext.get().getModEventBus();

        ObviLinParticles.PARTICLE_TYPES.register(modBus);
        ObviLinSounds.SOUND_EVENTS.register(modBus);
        ObviLinStatusEffects.EFFECTS.register(modBus);
        ObviLinItems.ITEMS.register(modBus);
        ObviLinItems.TABS.register(modBus);
        FleshBoneMod.bootstrap(modBus);
        EpicFightMedicalCompat.bootstrap();
        // These three remap listeners go on the Forge game bus, not on modBus like the registries
        // above.
        MinecraftForge.EVENT_BUS.addListener(ObviLinStatusEffects::remapFleshBoneEffects);
        MinecraftForge.EVENT_BUS.addListener(ObviLinItems::remapFleshBoneItems);
        MinecraftForge.EVENT_BUS.addListener(FleshBoneSounds::remapSplitSounds);

        // commonSetup runs later, when FMLCommonSetupEvent fires, so ObviLinNetwork.register
        // happens after every registry above has been attached.
        modBus.addListener(this::commonSetup);
        modBus.addListener(LegacyObviLinDataCapability::register);
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, ObviLinConfig.SPEC);
        MinecraftForge.EVENT_BUS.register(this);
    }

    private void commonSetup(FMLCommonSetupEvent event) {
        ObviLinNetwork.register();
        LOGGER.info("Iron and Blood combat layer loaded for Minecraft 1.20.1 Forge.");
    }
}
