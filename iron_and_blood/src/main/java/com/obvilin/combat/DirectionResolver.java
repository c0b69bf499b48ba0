package com.obvilin.combat;

import com.obvilin.api.DirectionType;

import net.minecraft.world.entity.LivingEntity;

import org.jetbrains.annotations.Nullable;

/** Tells from which side of the target an attacker stands. */
public final class DirectionResolver {
    /**
     * Cosine of 60 degrees. The front and back arcs each span 120 degrees around the target's
     * facing and its opposite; the two 60-degree arcs between them are the sides.
     */
    private static final double ARC_COSINE = 0.5D;

    private DirectionResolver() {
    }

    /**
     * Uses the same m_146908_ facing as GenericWeakPointManager. With no attacker, or one within
     * 0.001 horizontally, there is no direction to read, and the hit counts as FRONT, the neutral
     * direction whose multipliers are all 1.0.
     */
    public static DirectionType resolve(@Nullable LivingEntity attacker, LivingEntity target) {
        if (attacker == null || target == null) {
            return DirectionType.FRONT;
        }
        double dx = attacker.m_20185_() - target.m_20185_();
        double dz = attacker.m_20189_() - target.m_20189_();
        double distanceSquared = dx * dx + dz * dz;
        if (distanceSquared < 1.0E-6D) {
            return DirectionType.FRONT;
        }
        double yaw = Math.toRadians(target.m_146908_());
        // The facing vector for this yaw is (-sin, cos). For example, an attacker straight behind
        // gives -1, and one exactly to the side gives 0.
        double facing = (dx * -Math.sin(yaw) + dz * Math.cos(yaw)) / Math.sqrt(distanceSquared);
        if (facing >= ARC_COSINE) {
            return DirectionType.FRONT;
        }
        return facing <= -ARC_COSINE ? DirectionType.BACK : DirectionType.SIDE;
    }
}
