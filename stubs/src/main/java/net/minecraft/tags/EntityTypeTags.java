// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public interface EntityTypeTags {
    /** SKELETONS */
    TagKey<EntityType<?>> f_13120_ = TagKey.m_203882_(Registries.f_256939_, new ResourceLocation("skeletons"));
}
