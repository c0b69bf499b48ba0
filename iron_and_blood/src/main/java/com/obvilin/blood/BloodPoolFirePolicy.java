/*
 * Fades a burning pool out over 100 ticks and checks for fire at the pool's position through a
 * caller-supplied predicate.
 */
package com.obvilin.blood;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

public final class BloodPoolFirePolicy {
    public static final int VANISH_TICKS = 100;

    private BloodPoolFirePolicy() {}

    public static float opacity(int burningTicks) {
        // Negative ticks count as zero, 50 ticks gives 0.5, and 100 or more gives 0.
        return Math.max(0.0F, 1.0F - (Math.max(0, burningTicks) / (float) VANISH_TICKS));
    }

    public static boolean touchingFire(
            double x,
            double y,
            double z,
            Direction face,
            Predicate<BlockPos> burningBlock
    ) {
        // The point is shifted by 0.02 times the face's m_122429_, m_122430_ and m_122431_ values
        // before it becomes a BlockPos. An UP face also tests visible.m_7495_().
        BlockPos visible = BlockPos.m_274561_(
                x + face.m_122429_() * 0.02,
                y + face.m_122430_() * 0.02,
                z + face.m_122431_() * 0.02);
        return burningBlock.test(visible) ||
                (face == Direction.UP && burningBlock.test(visible.m_7495_()));
    }
}
