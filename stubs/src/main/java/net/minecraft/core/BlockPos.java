// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class BlockPos extends Vec3i {
    private static final int XZ_BITS = 26;
    private static final int Y_BITS = 12;

    public BlockPos(int x, int y, int z) { super(x, y, z); }

    /** asLong(): x in the top 26 bits, z in the next 26, y in the low 12. */
    public long m_121878_() { return m_121882_(x, y, z); }

    /** asLong(x, y, z) */
    public static long m_121882_(int x, int y, int z) {
        long xz = (1L << XZ_BITS) - 1;
        return ((x & xz) << (XZ_BITS + Y_BITS)) | ((z & xz) << Y_BITS) | (y & ((1L << Y_BITS) - 1));
    }

    /** containing(Position) */
    public static BlockPos m_274446_(Position position) {
        Vec3 v = (Vec3) position;
        return m_274561_(v.f_82479_, v.f_82480_, v.f_82481_);
    }

    /** containing(x, y, z) */
    public static BlockPos m_274561_(double x, double y, double z) {
        return new BlockPos(Mth.m_14107_(x), Mth.m_14107_(y), Mth.m_14107_(z));
    }

    /** above() */
    public BlockPos m_7494_() { return new BlockPos(x, y + 1, z); }

    /** below() */
    public BlockPos m_7495_() { return new BlockPos(x, y - 1, z); }

    /** immutable() */
    public BlockPos m_7949_() { return this; }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() { super(0, 0, 0); }

        /** set(x, y, z) */
        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public BlockPos m_7949_() { return new BlockPos(x, y, z); }
    }
}
