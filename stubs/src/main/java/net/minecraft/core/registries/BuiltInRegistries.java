// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core.registries;

import java.util.Map;
import net.minecraft.core.DefaultedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import org.jetbrains.annotations.Nullable;

public class BuiltInRegistries {
    /** ITEM: the same entries as ForgeRegistries.ITEMS. */
    public static final DefaultedRegistry<Item> f_257033_ =
            new ForgeBackedRegistry<>(Registries.f_256913_, () -> ForgeRegistries.ITEMS, new ResourceLocation("air"));

    /**
     * Only these keys count as built-in, and standInRegistry gives null for any other. The views
     * passed a null default answer a null id for values that are not registered.
     */
    private static final Map<ResourceKey<?>, Registry<?>> STAND_IN_BUILT_IN = Map.of(
            Registries.f_256913_, f_257033_,
            Registries.f_256939_, new ForgeBackedRegistry<EntityType<?>>(Registries.f_256939_, () -> ForgeRegistries.ENTITY_TYPES, new ResourceLocation("pig")),
            keyOf("mob_effect"), new ForgeBackedRegistry<>(keyOf("mob_effect"), () -> ForgeRegistries.MOB_EFFECTS, null),
            keyOf("sound_event"), new ForgeBackedRegistry<>(keyOf("sound_event"), () -> ForgeRegistries.SOUND_EVENTS, null),
            keyOf("particle_type"), new ForgeBackedRegistry<>(keyOf("particle_type"), () -> ForgeRegistries.PARTICLE_TYPES, null),
            keyOf("block"), new ForgeBackedRegistry<>(keyOf("block"), () -> ForgeRegistries.BLOCKS, new ResourceLocation("air")),
            keyOf("attribute"), new ForgeBackedRegistry<>(keyOf("attribute"), () -> ForgeRegistries.ATTRIBUTES, null));

    private BuiltInRegistries() {
    }

    private static <T> ResourceKey<Registry<T>> keyOf(String name) {
        return ResourceKey.m_135788_(new ResourceLocation(name));
    }

    /** Stand-in: the built-in (Forge-backed) registry for a registry key, or null if it has none. */
    @SuppressWarnings("unchecked")
    public static <T> @Nullable Registry<T> standInRegistry(ResourceKey<? extends Registry<? extends T>> key) {
        return (Registry<T>) STAND_IN_BUILT_IN.get(key);
    }
}
