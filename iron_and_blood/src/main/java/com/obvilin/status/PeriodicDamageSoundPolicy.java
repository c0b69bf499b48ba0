/*
 * Decides whether a damage source's hurt sound should be suppressed by checking its damage type
 * identifier against a fixed set of repeating damage types.
 */
package com.obvilin.status;

import java.util.Set;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageSource;

public final class PeriodicDamageSoundPolicy {
    /**
     * Set.of gives an immutable set and would throw at class initialisation if an entry were
     * listed twice; lookups compare namespace and path.
     */
    private static final Set<ResourceLocation> SILENT_DAMAGE_TYPES = Set.of(
            id("iron_and_blood", "bleeding"),
            id("iron_and_blood", "toxin"),
            id("minecraft", "wither"),
            id("minecraft", "on_fire"),
            id("minecraft", "in_wall"),
            id("minecraft", "freeze"),
            id("cold_sweat", "cold"),
            id("cold_sweat", "cold_scaling")
    );

    private PeriodicDamageSoundPolicy() {
    }

    public static boolean suppressesHurtSound(DamageSource source) {
        if (source == null) {
            return false;
        }
        // The damage type holder may have no key, in which case the identifier is null and the
        // sound is not suppressed.
        ResourceLocation id = source.m_269150_().m_203543_().map(ResourceKey::m_135782_).orElse(null);
        return suppressesHurtSound(id);
    }

    public static boolean suppressesHurtSound(ResourceLocation damageTypeId) {
        return damageTypeId != null && SILENT_DAMAGE_TYPES.contains(damageTypeId);
    }

    private static ResourceLocation id(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}
