// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public interface BlockGetter {
    BlockState m_8055_(BlockPos pos);

    FluidState m_6425_(BlockPos pos);

    /** clip(context): walks the blocks along the segment and returns the first collision (or fluid) hit. */
    default BlockHitResult m_45547_(ClipContext context) {
        Vec3 from = context.m_45693_();
        Vec3 to = context.m_45702_();
        Vec3 d = to.m_82546_(from);
        if (d.m_82556_() < 1.0E-14D) {
            return BlockHitResult.m_82426_(to, nearest(from.m_82546_(to)), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
        }
        int x = (int) Math.floor(from.f_82479_), y = (int) Math.floor(from.f_82480_), z = (int) Math.floor(from.f_82481_);
        int endX = (int) Math.floor(to.f_82479_), endY = (int) Math.floor(to.f_82480_), endZ = (int) Math.floor(to.f_82481_);
        int sx = (int) Math.signum(d.f_82479_), sy = (int) Math.signum(d.f_82480_), sz = (int) Math.signum(d.f_82481_);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82479_);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82480_);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1.0D / d.f_82481_);
        double tmx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? 1.0D - (from.f_82479_ - x) : from.f_82479_ - x);
        double tmy = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? 1.0D - (from.f_82480_ - y) : from.f_82480_ - y);
        double tmz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? 1.0D - (from.f_82481_ - z) : from.f_82481_ - z);
        for (int guard = 0; guard < 100000; guard++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockHitResult hit = clipAt(context, pos, from, to);
            if (hit != null) {
                return hit;
            }
            if (x == endX && y == endY && z == endZ) {
                break;
            }
            if (tmx < tmy && tmx < tmz) {
                if (tmx > 1.0D) break;
                x += sx;
                tmx += tdx;
            } else if (tmy < tmz) {
                if (tmy > 1.0D) break;
                y += sy;
                tmy += tdy;
            } else {
                if (tmz > 1.0D) break;
                z += sz;
                tmz += tdz;
            }
        }
        return BlockHitResult.m_82426_(to, nearest(from.m_82546_(to)), BlockPos.m_274561_(to.f_82479_, to.f_82480_, to.f_82481_));
    }

    private BlockHitResult clipAt(ClipContext context, BlockPos pos, Vec3 from, Vec3 to) {
        // Always uses the block's collision shape and ignores the context's block mode and entity,
        // whereas in the game the shape comes from the context's Block mode and the entity's
        // collision context.
        BlockHitResult block = AABB.m_82342_(m_8055_(pos).m_60812_(this, pos).m_83299_(), from, to, pos);
        BlockHitResult fluid = null;
        // Fluids count only for ANY here, and the fluid shape is a box as high as the fluid's
        // height.
        if (context.standInFluid() == ClipContext.Fluid.ANY) {
            FluidState state = m_6425_(pos);
            if (!state.m_76178_()) {
                double h = state.m_76155_(this, pos);
                fluid = AABB.m_82342_(List.of(new AABB(0, 0, 0, 1, h, 1)), from, to, pos);
            }
        }
        if (block == null) {
            return fluid;
        }
        if (fluid == null) {
            return block;
        }
        return from.m_82557_(block.m_82450_()) <= from.m_82557_(fluid.m_82450_()) ? block : fluid;
    }

    private static Direction nearest(Vec3 d) {
        double ax = Math.abs(d.f_82479_), ay = Math.abs(d.f_82480_), az = Math.abs(d.f_82481_);
        if (ay >= ax && ay >= az) {
            return d.f_82480_ >= 0 ? Direction.UP : Direction.DOWN;
        }
        if (ax >= az) {
            return d.f_82479_ >= 0 ? Direction.EAST : Direction.WEST;
        }
        return d.f_82481_ >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
