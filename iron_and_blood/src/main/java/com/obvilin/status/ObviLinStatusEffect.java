/*
 * Describes a harmful mob effect whose only per-instance setting is its colour.
 */
package com.obvilin.status;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;

final class ObviLinStatusEffect extends MobEffect {
    ObviLinStatusEffect(int color) {
        super(MobEffectCategory.HARMFUL, color);
    }
}
