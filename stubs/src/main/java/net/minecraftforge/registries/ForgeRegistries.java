// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The game registries; the vanilla constant classes register their entries as "minecraft:<name>". */
public final class ForgeRegistries {
    /**
     * Creates the registries the mod uses, with air or pig as the default entry of blocks, items
     * and entity types; ForgeRegistry keeps each by name, so byKey on the same name returns these
     * same objects.
     */
    public static final IForgeRegistry<SoundEvent> SOUND_EVENTS = ForgeRegistry.create(Keys.SOUND_EVENTS, null);
    public static final IForgeRegistry<MobEffect> MOB_EFFECTS = ForgeRegistry.create(Keys.MOB_EFFECTS, null);
    public static final IForgeRegistry<Block> BLOCKS = ForgeRegistry.create(ForgeRegistry.<Block>registryKey("block"), "minecraft:air");
    public static final IForgeRegistry<EntityType<?>> ENTITY_TYPES = ForgeRegistry.create(Registries.f_256939_, "minecraft:pig");
    public static final IForgeRegistry<Item> ITEMS = ForgeRegistry.create(Keys.ITEMS, "minecraft:air");
    public static final IForgeRegistry<ParticleType<?>> PARTICLE_TYPES =
            ForgeRegistry.create(ForgeRegistry.<ParticleType<?>>registryKey("particle_type"), null);
    public static final IForgeRegistry<Attribute> ATTRIBUTES =
            ForgeRegistry.create(ForgeRegistry.<Attribute>registryKey("attribute"), null);

    private ForgeRegistries() {
    }

    static void init() {
        // touching the class runs the initialisers above, so these registries exist before others are made
    }

    public static final class Keys {
        public static final ResourceKey<Registry<Item>> ITEMS = Registries.f_256913_;
        public static final ResourceKey<Registry<MobEffect>> MOB_EFFECTS = ForgeRegistry.registryKey("mob_effect");
        public static final ResourceKey<Registry<SoundEvent>> SOUND_EVENTS = ForgeRegistry.registryKey("sound_event");

        private Keys() {
        }
    }
}
