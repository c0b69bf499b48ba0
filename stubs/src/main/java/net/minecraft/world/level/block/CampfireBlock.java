// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.block;

import java.util.Map;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.VoxelShape;

public class CampfireBlock extends Block {
    /** LIT; campfires are placed lit. */
    public static final BooleanProperty f_51227_ = BooleanProperty.m_61465_("lit");

    public CampfireBlock() {
        super(VoxelShape.standInBox(0.0D, 0.0D, 0.0D, 1.0D, 0.4375D, 1.0D), FluidState.STAND_IN_EMPTY, false,
                Set.of(new ResourceLocation("minecraft", "campfires")), Map.of(f_51227_, Boolean.TRUE));
    }
}
