/*
 * Adapts ExactHitLocation to HitLocationResolver for a bare DamageSource: the attacker is
 * m_7639_() only when that is a LivingEntity, otherwise null, and the direction and weapon
 * category are fixed to the names FRONT and FALLBACK.
 */
package com.obvilin.fleshbone.integration.iab;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.damage.ExactHitLocation;
import com.obvilin.fleshbone.damage.HitLocationResolver;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class ObviLinHitLocationResolver implements HitLocationResolver {
    @Override
    public BodyPart resolve(LivingEntity target, DamageSource source) {
        return ExactHitLocation.resolve(target,
                source.m_7639_() instanceof LivingEntity attacker ? attacker : null,
                source.m_7640_(), "FRONT", "FALLBACK");
    }
}
