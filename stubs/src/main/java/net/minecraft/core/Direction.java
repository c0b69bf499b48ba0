// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

public enum Direction {
    DOWN(0, -1, 0, Axis.Y, AxisDirection.NEGATIVE),
    UP(0, 1, 0, Axis.Y, AxisDirection.POSITIVE),
    NORTH(0, 0, -1, Axis.Z, AxisDirection.NEGATIVE),
    SOUTH(0, 0, 1, Axis.Z, AxisDirection.POSITIVE),
    WEST(-1, 0, 0, Axis.X, AxisDirection.NEGATIVE),
    EAST(1, 0, 0, Axis.X, AxisDirection.POSITIVE);

    private static final Direction[] BY_3D = values();
    private final Vec3i normal;
    private final Axis axis;
    private final AxisDirection axisDirection;

    Direction(int x, int y, int z, Axis axis, AxisDirection axisDirection) {
        this.normal = new Vec3i(x, y, z);
        this.axis = axis;
        this.axisDirection = axisDirection;
    }

    /** from3DDataValue(index): 0 down, 1 up, 2 north, 3 south, 4 west, 5 east. */
    public static Direction m_122376_(int index) { return BY_3D[Math.abs(index % BY_3D.length)]; }

    /** get3DDataValue() */
    public int m_122411_() { return ordinal(); }

    /** getAxisDirection() */
    public AxisDirection m_122421_() { return axisDirection; }

    /** getStepX() */
    public int m_122429_() { return normal.m_123341_(); }

    /** getStepY() */
    public int m_122430_() { return normal.m_123342_(); }

    /** getStepZ() */
    public int m_122431_() { return normal.m_123343_(); }

    /** getAxis() */
    public Axis m_122434_() { return axis; }

    /** getNormal() */
    public Vec3i m_122436_() { return normal; }

    public enum Axis {
        X, Y, Z;

        /** isHorizontal() */
        public boolean m_122479_() { return this != Y; }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) { this.step = step; }

        /** getStep(): +1 or -1 */
        public int m_122540_() { return step; }
    }
}
