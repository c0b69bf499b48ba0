// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagMembers;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.phys.Vec3;

public class FluidState {
    private static final Fluid EMPTY_FLUID = new Fluid(new ResourceLocation("minecraft", "empty"), null) { };
    private static final Fluid WATER_FLUID = new Fluid(new ResourceLocation("minecraft", "water"),
            new ResourceLocation("minecraft", "water")) { };
    private static final Fluid LAVA_FLUID = new Fluid(new ResourceLocation("minecraft", "lava"),
            new ResourceLocation("minecraft", "lava")) { };
    /** Stand-in states: no fluid, a water source, a lava source. */
    public static final FluidState STAND_IN_EMPTY = new FluidState(EMPTY_FLUID, 0);
    public static final FluidState STAND_IN_WATER = new FluidState(WATER_FLUID, 8);
    public static final FluidState STAND_IN_LAVA = new FluidState(LAVA_FLUID, 8);

    private final Fluid fluid;
    private final int amount;

    public FluidState(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public Fluid m_76152_() {
        return fluid;
    }

    public boolean m_76178_() {
        return fluid == EMPTY_FLUID;
    }

    public int m_76186_() {
        return amount;
    }

    /** getOwnHeight(): amount / 9. */
    public float m_76182_() {
        return amount / 9.0F;
    }

    /** getHeight(level, pos): 1 when the same fluid is above, else its own height. */
    public float m_76155_(BlockGetter level, BlockPos pos) {
        if (m_76178_()) {
            return 0.0F;
        }
        return level.m_6425_(pos.m_7494_()).m_76152_() == fluid ? 1.0F : m_76182_();
    }

    /** getFlow: still fluid in the stand-in. */
    public Vec3 m_76179_(BlockGetter level, BlockPos pos) {
        return Vec3.f_82478_;
    }

    /** is(tag): the tag table, or the fluid's vanilla tag (water / lava). */
    public boolean m_205070_(TagKey<Fluid> tag) {
        if (m_76178_()) {
            return false;
        }
        return TagMembers.contains(tag, fluid.standInId())
                || fluid.builtInTag() != null && fluid.builtInTag().equals(tag.f_203868_());
    }

    @Override
    public String toString() {
        return "FluidState{" + fluid + ", " + amount + "}";
    }
}
