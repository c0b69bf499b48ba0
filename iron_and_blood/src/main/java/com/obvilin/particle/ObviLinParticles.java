/*
 * Declares five particle types under the iron_and_blood namespace through one deferred register.
 * PARTICLE_TYPES must be registered on the mod event bus before any of these RegistryObject fields
 * can be resolved with get().
 */
package com.obvilin.particle;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ObviLinParticles {
    /**
     * This field must stay above the particle fields, because static fields initialise in text
     * order and each register call below reads it.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLE_TYPES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "iron_and_blood");

    /**
     * Passing false to SimpleParticleType leaves the game's usual particle distance limiter in
     * effect for this type.
     */
    public static final RegistryObject<SimpleParticleType> ARMOR_DEFLECT_SPARK =
            PARTICLE_TYPES.register("armor_deflect_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> ARMOR_GLANCING_SPARK =
            PARTICLE_TYPES.register("armor_glancing_spark", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> BLOOD_SPRAY =
            PARTICLE_TYPES.register("blood_spray", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> BLOOD_POOL =
            PARTICLE_TYPES.register("blood_pool", () -> new SimpleParticleType(false));

    public static final RegistryObject<SimpleParticleType> BLOOD_MIST =
            PARTICLE_TYPES.register("blood_mist", () -> new SimpleParticleType(false));

    private ObviLinParticles() {
    }
}
