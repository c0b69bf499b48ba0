/*
 * Holds the capability handle and resource key for per-entity body data; register must receive the
 * capability registration event so IBodyData is known, and get looks the capability up on a living
 * entity as a LazyOptional.
 */
package com.obvilin.fleshbone.data;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

public final class BodyCapabilities {
    public static final Capability<IBodyData> DATA = CapabilityManager.get(new CapabilityToken<>() {});
    public static final ResourceLocation ID = new ResourceLocation("flesh_and_bone", "body");

    private BodyCapabilities() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        event.register(IBodyData.class);
    }

    public static LazyOptional<IBodyData> get(LivingEntity entity) {
        return entity.getCapability(DATA);
    }
}
