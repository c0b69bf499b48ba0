/*
 * Declares six sound events under the iron_and_blood namespace, each built by one private helper
 * that registers the event on a shared deferred register.
 */
package com.obvilin.sound;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ObviLinSounds {
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "iron_and_blood");

    /**
     * These fields must stay below SOUND_EVENTS, since register reads that field while the class
     * initialises.
     */
    public static final RegistryObject<SoundEvent> ARMOR_STRIKE = register("armor_strike");
    public static final RegistryObject<SoundEvent> ARMOR_SWORD_GLANCE = register("armor_sword_glance");
    public static final RegistryObject<SoundEvent> ARMOR_SWORD_DAMAGE = register("armor_sword_damage");
    public static final RegistryObject<SoundEvent> BEHEADING = register("beheading");
    public static final RegistryObject<SoundEvent> SKELETON_BEHEADING = register("skeleton_beheading");
    public static final RegistryObject<SoundEvent> HEARTBEAT = register("heartbeat");

    private ObviLinSounds() {
    }

    private static RegistryObject<SoundEvent> register(String name) {
        ResourceLocation id = new ResourceLocation("iron_and_blood", name);
        // Both the registry name and the ResourceLocation come from name, so the entry and the
        // sound id always match.
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(id));
    }
}
