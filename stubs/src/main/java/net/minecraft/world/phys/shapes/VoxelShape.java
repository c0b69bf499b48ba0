// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.phys.shapes;

import java.util.List;
import net.minecraft.world.phys.AABB;

/** A shape as a list of block-relative boxes (0..1). */
public abstract class VoxelShape {
    private static final VoxelShape EMPTY = new VoxelShape(List.of()) { };
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1))) { };
    private final List<AABB> boxes;

    protected VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** Stand-in factories: a full cube, nothing, or one box. */
    public static VoxelShape standInBlock() {
        return BLOCK;
    }

    public static VoxelShape standInEmpty() {
        return EMPTY;
    }

    public static VoxelShape standInBox(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1, y1, z1, x2, y2, z2))) { };
    }

    public boolean m_83281_() {
        return boxes.isEmpty();
    }

    public List<AABB> m_83299_() {
        return boxes;
    }
}
