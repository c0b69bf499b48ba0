/*
 * Exposes three sound registry objects shared with ObviLinSounds. It also redirects missing sound
 * mappings in the flesh_and_bone namespace to those objects, so saved references under that
 * namespace resolve to the shared sounds.
 */
package com.obvilin.fleshbone.sound;

import com.obvilin.sound.ObviLinSounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

public final class FleshBoneSounds {
    public static final RegistryObject<SoundEvent> BEHEADING = ObviLinSounds.BEHEADING;
    public static final RegistryObject<SoundEvent> SKELETON_BEHEADING =
            ObviLinSounds.SKELETON_BEHEADING;
    public static final RegistryObject<SoundEvent> HEARTBEAT = ObviLinSounds.HEARTBEAT;

    private FleshBoneSounds() {
    }

    /**
     * Each missing entry's key name is matched against three names, and any other name is left
     * unmapped. Calling get() requires the shared sounds to be registered when the event fires.
     */
    public static void remapSplitSounds(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<SoundEvent> mapping : event.getMappings(
                ForgeRegistries.Keys.SOUND_EVENTS, "flesh_and_bone")) {
            switch (mapping.getKey().m_135815_()) {
                case "beheading" -> mapping.remap(BEHEADING.get());
                case "skeleton_beheading" -> mapping.remap(SKELETON_BEHEADING.get());
                case "heartbeat" -> mapping.remap(HEARTBEAT.get());
                default -> {
                }
            }
        }
    }
}
