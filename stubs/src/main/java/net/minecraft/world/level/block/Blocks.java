// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.registries.ForgeRegistries;

/** Vanilla blocks the mod and the stand-in use, registered under minecraft:<name>. */
public class Blocks {
    private static final Set<ResourceLocation> FIRE_TAG = Set.of(new ResourceLocation("minecraft", "fire"));

    public static final Block f_50016_ = reg("air", new Block(VoxelShape.standInEmpty(), FluidState.STAND_IN_EMPTY, true, Set.of(), Map.of()));
    public static final Block f_50069_ = reg("stone", new Block(VoxelShape.standInBlock()));
    public static final Block f_50440_ = reg("grass_block", new Block(VoxelShape.standInBlock()));
    public static final Block f_50493_ = reg("dirt", new Block(VoxelShape.standInBlock()));
    public static final Block f_50058_ = reg("glass", new Block(VoxelShape.standInBlock()));
    /**
     * Water and lava have no level property here, so reading one throws, unlike the game's fluid
     * blocks, which carry a level.
     */
    public static final Block f_49990_ = reg("water", new Block(VoxelShape.standInEmpty(), FluidState.STAND_IN_WATER, false, Set.of(), Map.of()));
    public static final Block f_49991_ = reg("lava", new Block(VoxelShape.standInEmpty(), FluidState.STAND_IN_LAVA, false, Set.of(), Map.of()));
    public static final Block f_50083_ = reg("fire", new Block(VoxelShape.standInEmpty(), FluidState.STAND_IN_EMPTY, false, FIRE_TAG, Map.of()));
    public static final Block f_50084_ = reg("soul_fire", new Block(VoxelShape.standInEmpty(), FluidState.STAND_IN_EMPTY, false, FIRE_TAG, Map.of()));
    public static final Block f_50683_ = reg("campfire", new CampfireBlock());
    public static final Block f_50623_ = reg("grindstone", new Block(VoxelShape.standInBlock()));

    private static Block reg(String name, Block block) {
        ForgeRegistries.BLOCKS.register(new ResourceLocation("minecraft", name), block);
        return block;
    }
}
