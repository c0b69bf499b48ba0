/*
 * Advances one blood drop by a single tick against the level and reports how the step ended as a
 * Contact. step first checks that every chunk column under the movement box is loaded, then tests
 * whether the drop already sits below the fluid surface in its own block. Only after that does it
 * ray-trace from the current position to the destination. valid is a separate sanity check on
 * position and velocity that step does not call.
 */
package com.obvilin.blood;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Advances a blood drop's trajectory one fixed step against the level. */
public final class BloodDropPhysics
{
    /**
     * Outcome of one step. Only AIR moves the drop to the full destination, and only UNLOADED
     * resets the velocity.
     */
    public enum Contact
    {
        AIR,
        SOLID,
        WATER,
        LAVA,
        UNLOADED
    }

    public record Step(Vec3 position, Vec3 velocity, Contact contact, BlockHitResult hit)
    {
    }

    private BloodDropPhysics()
    {
    }

    public static Step step(Level level, Vec3 position, Vec3 velocity)
    {
        // Gravity is applied before the destination is computed, so this tick's fall counts toward
        // the traced movement.
        Vec3 accelerated = velocity.m_82520_(0.0D, -BloodSprayPolicy.GRAVITY_PER_TICK, 0.0D);
        Vec3 destination = position.m_82549_(accelerated);
        // Every chunk the step crosses must be loaded.
        for (int x = BlockPos.m_274561_(Math.min(position.f_82479_, destination.f_82479_), 0.0D, 0.0D).m_123341_() >> 4; x <= BlockPos.m_274561_(Math.max(position.f_82479_, destination.f_82479_), 0.0D, 0.0D).m_123341_() >> 4; x++)
        {
            // Chunk indices come from block coordinates shifted right by 4, which is 16 blocks per
            // chunk. The x and z ranges span both endpoints, so a diagonal step checks every
            // column in its bounding box.
            for (int z = BlockPos.m_274561_(0.0D, 0.0D, Math.min(position.f_82481_, destination.f_82481_)).m_123343_() >> 4; z <= BlockPos.m_274561_(0.0D, 0.0D, Math.max(position.f_82481_, destination.f_82481_)).m_123343_() >> 4; z++)
            {
                if (!level.m_7232_(x, z))
                {
                    return new Step(position, Vec3.f_82478_, Contact.UNLOADED, null);
                }
            }
        }
        BlockPos origin = BlockPos.m_274446_(position);
        FluidState fluid = level.m_6425_(origin);
        // A drop already under the fluid surface of its own block stops here without moving and
        // keeps its velocity. The result is LAVA when the tag test passes and WATER otherwise.
        if (!fluid.m_76178_() && position.f_82480_ < origin.m_123342_() + fluid.m_76155_(level, origin))
        {
            return new Step(position, velocity, fluid.m_205070_(FluidTags.f_13132_) ? Contact.LAVA : Contact.WATER, null);
        }
        // Ray-traces with block colliders and any fluid, so fluids also stop the ray. The block's
        // fluid state then picks SOLID, WATER or LAVA.
        BlockHitResult hit = level.m_45547_(new ClipContext(position, destination, ClipContext.Block.COLLIDER, ClipContext.Fluid.ANY, null));
        if (hit.m_6662_() == HitResult.Type.BLOCK)
        {
            fluid = level.m_6425_(hit.m_82425_());
            Contact contact = fluid.m_76178_() ? Contact.SOLID : fluid.m_205070_(FluidTags.f_13132_) ? Contact.LAVA : Contact.WATER;
            // A hit carries the velocity before friction, while the air case below applies
            // BloodSprayPolicy.FRICTION.
            return new Step(hit.m_82450_(), accelerated, contact, hit);
        }
        return new Step(destination, accelerated.m_82490_(BloodSprayPolicy.FRICTION), Contact.AIR, null);
    }

    public static boolean valid(Vec3 position, Vec3 velocity)
    {
        // Rejects nulls and non-finite coordinates. The velocity's m_82556_ value must also be
        // finite and no more than 16.0.
        return position != null && velocity != null && Double.isFinite(position.f_82479_) && Double.isFinite(position.f_82480_) && Double.isFinite(position.f_82481_)
                && Double.isFinite(velocity.m_82556_()) && velocity.m_82556_() <= 16.0D;
    }
}
