/*
 * Finds the hit body part through ExactHitLocation, using the source's living entity (if any) and
 * its direct entity. The strings FRONT and FALLBACK are passed as the default side and label.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.fleshbone.anatomy.BodyPart;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class FallbackHitLocationResolver implements HitLocationResolver {
    @Override
    public BodyPart resolve(LivingEntity target, DamageSource source) {
        // The source is dereferenced unconditionally, so it must not be null.
        var attacker = source.m_7639_() instanceof LivingEntity living ? living : null;
        return ExactHitLocation.resolve(target, attacker, source.m_7640_(), "FRONT", "FALLBACK");
    }
}
