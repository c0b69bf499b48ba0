/*
 * Exposes the legacy payload as a Forge capability on living entities. register must be handed the
 * RegisterCapabilitiesEvent so the LegacyObviLinData type is known. After that, get looks the
 * capability up on an entity and returns it lazily.
 */
package com.obvilin.migration;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.CapabilityManager;
import net.minecraftforge.common.capabilities.CapabilityToken;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.common.util.LazyOptional;

public final class LegacyObviLinDataCapability {
    public static final ResourceLocation ID = new ResourceLocation("iron_and_blood", "entity_data");
    /**
     * The anonymous token subclass keeps the generic type, so this capability resolves to
     * LegacyObviLinData once register has run.
     */
    public static final Capability<LegacyObviLinData> CAPABILITY = CapabilityManager.get(
            new CapabilityToken<>() {});

    private LegacyObviLinDataCapability() {
    }

    public static void register(RegisterCapabilitiesEvent event) {
        // Registers only the type with Forge; instances come from whatever providers the entity
        // has.
        event.register(LegacyObviLinData.class);
    }

    public static LazyOptional<LegacyObviLinData> get(LivingEntity entity) {
        // A null entity gives an empty LazyOptional instead of throwing, so callers can chain
        // ifPresent or orElse without a null check.
        return entity == null ? LazyOptional.empty() : entity.getCapability(CAPABILITY);
    }
}
