/*
 * Applies a positive, finite damage amount to a living entity through one guarded call, and
 * returns false without acting on rejected input.
 */
package com.obvilin.status;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class CanonicalHealthLoss {
    private CanonicalHealthLoss() {}

    public static boolean apply(LivingEntity entity, double amount, DamageSource source) {
        if (entity == null || source == null || !entity.m_6084_() || !Double.isFinite(amount) || amount <= 0.0D) {
            return false;
        }
        // Amounts above Float.MAX_VALUE are capped before the float cast.
        return entity.m_6469_(source, (float) Math.min(Float.MAX_VALUE, amount));
    }
}
