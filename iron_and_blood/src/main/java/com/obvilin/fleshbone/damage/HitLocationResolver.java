/*
 * Contract for choosing the body part a damage source strikes on a target.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.fleshbone.anatomy.BodyPart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public interface HitLocationResolver {
    BodyPart resolve(LivingEntity target, DamageSource source);
}
