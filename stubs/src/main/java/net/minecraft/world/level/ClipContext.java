// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class ClipContext {
    private final Vec3 from;
    private final Vec3 to;
    private final ClipContext.Block block;
    private final ClipContext.Fluid fluid;
    @Nullable
    private final Entity entity;

    public ClipContext(Vec3 from, Vec3 to, ClipContext.Block block, ClipContext.Fluid fluid, @Nullable Entity entity) {
        this.from = from;
        this.to = to;
        this.block = block;
        this.fluid = fluid;
        this.entity = entity;
    }

    public Vec3 m_45693_() {
        return from;
    }

    public Vec3 m_45702_() {
        return to;
    }

    public ClipContext.Block standInBlock() {
        return block;
    }

    public ClipContext.Fluid standInFluid() {
        return fluid;
    }

    @Nullable
    public Entity standInEntity() {
        return entity;
    }

    /** Which block shape a ray stops at (only collision shapes in the stand-in). */
    public enum Block {
        COLLIDER
    }

    /** Whether a ray stops at fluids. */
    public enum Fluid {
        NONE,
        ANY
    }
}
