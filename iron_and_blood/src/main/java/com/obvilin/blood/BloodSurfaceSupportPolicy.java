/*
 * Finds the block face that a blood decal can rest on at a point, and reports whether that support
 * still exists. Callers supply a Probe that tells whether a position is available and returns its
 * boxes in block-local coordinates. check either re-verifies an already attached Surface or scans
 * nearby blocks for the closest box face covering the point. An unavailable Check means the answer
 * cannot be decided. An available Check with a null surface means there is no support.
 */
package com.obvilin.blood;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;

public final class BloodSurfaceSupportPolicy {
    private static final double EPSILON = 0.0001D;

    /**
     * plane is the absolute coordinate along the face's axis where the decal lies, and the
     * attached check compares it within EPSILON.
     */
    public record Surface(BlockPos block, double plane) {}
    public record Check(boolean available, Surface surface) {}

    public interface Probe {
        boolean available(BlockPos pos);
        List<AABB> boxes(BlockPos pos);
    }

    private BloodSurfaceSupportPolicy() {}

    public static Check check(
            double x,
            double y,
            double z,
            Direction face,
            Surface attached,
            Probe probe
    ) {
        // An attached surface is kept only while some box at its block still covers the point and
        // gives the same plane within 0.0001. Otherwise support is gone, which is reported as
        // available with a null surface.
        if (attached != null) {
            if (!probe.available(attached.block)) return new Check(false, null);
            for (AABB box : probe.boxes(attached.block)) {
                if (covers(x, y, z, face, attached.block, box) &&
                        Math.abs(plane(face, attached.block, box) - attached.plane) <= EPSILON) {
                    return new Check(true, attached);
                }
            }
            return new Check(true, null);
        }

        Surface best = null;
        double bestDistance = Double.MAX_VALUE;
        boolean unavailable = false;
        // Along the face's axis the scan reaches 1.05 blocks each way, so an X face at x = 3.5
        // covers blocks 2 through 4. An UP face also scans 1.35 below y and 0.20 above it. Every
        // other direction gets only a 0.0001 margin, so a DOWN face scans just the blocks
        // containing the point.
        int minX = floor(x - (face.m_122434_() == Direction.Axis.X ? 1.05D : EPSILON));
        int maxX = floor(x + (face.m_122434_() == Direction.Axis.X ? 1.05D : EPSILON));
        int minZ = floor(z - (face.m_122434_() == Direction.Axis.Z ? 1.05D : EPSILON));
        int maxZ = floor(z + (face.m_122434_() == Direction.Axis.Z ? 1.05D : EPSILON));
        int minY = floor(y - (face == Direction.UP ? 1.35D : EPSILON));
        int maxY = floor(y + (face == Direction.UP ? 0.20D : EPSILON));

        for (int bx = minX; bx <= maxX; bx++) {
            for (int by = minY; by <= maxY; by++) {
                for (int bz = minZ; bz <= maxZ; bz++) {
                    BlockPos position = new BlockPos(bx, by, bz);
                    // An unavailable block is recorded instead of ending the scan, because another
                    // block may still give support.
                    if (!probe.available(position)) {
                        unavailable = true;
                        continue;
                    }
                    for (AABB box : probe.boxes(position)) {
                        if (!covers(x, y, z, face, position, box)) continue;
                        double plane = plane(face, position, box);
                        double origin = face.m_122434_() == Direction.Axis.Y ? y :
                                face.m_122434_() == Direction.Axis.X ? x : z;
                        // The distance from the plane to the point is signed by
                        // face.m_122421_().m_122540_(). Planes up to 0.20 past the point are still
                        // accepted, and the smallest distance wins, with the first one found kept
                        // on ties.
                        double distance = (origin - plane) * face.m_122421_().m_122540_();
                        if (distance >= -0.20D && distance < bestDistance) {
                            best = new Surface(position, plane);
                            bestDistance = distance;
                        }
                    }
                }
            }
        }
        // A found surface counts as available even if some blocks were unavailable. With no
        // surface found, one unavailable block makes the result unavailable, because support there
        // cannot be ruled out.
        return new Check(best != null || !unavailable, best);
    }

    private static boolean covers(
            double x, double y, double z, Direction face, BlockPos pos, AABB box
    ) {
        // Tests the point, made local to pos, against the box's extent on the two axes across the
        // face, with a 0.0001 margin. The face's own axis is left to the plane comparison in
        // check.
        return switch (face.m_122434_()) {
            case X -> inside(y - pos.m_123342_(), box.f_82289_, box.f_82292_) &&
                    inside(z - pos.m_123343_(), box.f_82290_, box.f_82293_);
            case Y -> inside(x - pos.m_123341_(), box.f_82288_, box.f_82291_) &&
                    inside(z - pos.m_123343_(), box.f_82290_, box.f_82293_);
            case Z -> inside(x - pos.m_123341_(), box.f_82288_, box.f_82291_) &&
                    inside(y - pos.m_123342_(), box.f_82289_, box.f_82292_);
        };
    }

    private static double plane(Direction face, BlockPos pos, AABB box) {
        return switch (face) {
            // Adds the block coordinate to the box field paired with each face, which turns that
            // box face into an absolute coordinate.
            case UP -> pos.m_123342_() + box.f_82292_;
            case DOWN -> pos.m_123342_() + box.f_82289_;
            case EAST -> pos.m_123341_() + box.f_82291_;
            case WEST -> pos.m_123341_() + box.f_82288_;
            case SOUTH -> pos.m_123343_() + box.f_82293_;
            case NORTH -> pos.m_123343_() + box.f_82290_;
        };
    }

    private static boolean inside(double value, double min, double max) {
        return value >= min - EPSILON && value <= max + EPSILON;
    }

    private static int floor(double value) {
        return (int)Math.floor(value);
    }
}
