// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagMembers;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** A block kind: collision shape, fluid, air flag, vanilla tag ids, property defaults. */
public class Block implements ItemLike {
    private final VoxelShape collision;
    private final FluidState fluid;
    private final boolean air;
    private final Set<ResourceLocation> builtInTags;
    private final BlockState defaultState;

    public Block(VoxelShape collision, FluidState fluid, boolean air, Set<ResourceLocation> builtInTags,
                 Map<Property<?>, Comparable<?>> defaults) {
        this.collision = collision;
        this.fluid = fluid;
        this.air = air;
        this.builtInTags = Set.copyOf(builtInTags);
        this.defaultState = new BlockState(this, new LinkedHashMap<>(defaults));
    }

    public Block(VoxelShape collision) {
        this(collision, FluidState.STAND_IN_EMPTY, false, Set.of(), Map.of());
    }

    /** defaultBlockState() */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** asItem(): no block items in the stand-in. */
    @Override
    public Item m_5456_() {
        return Items.f_41852_;
    }

    public VoxelShape standInCollision() {
        return collision;
    }

    public FluidState standInFluid() {
        return fluid;
    }

    public boolean standInIsAir() {
        return air;
    }

    public boolean standInIsIn(TagKey<Block> tag) {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        // Membership comes from the tag table or the set given at construction, not from loaded
        // data tags as in the game.
        return id != null && TagMembers.contains(tag, id) || builtInTags.contains(tag.f_203868_());
    }

    @Override
    public String toString() {
        ResourceLocation id = ForgeRegistries.BLOCKS.getKey(this);
        return "Block{" + (id == null ? "unregistered" : id) + "}";
    }
}
