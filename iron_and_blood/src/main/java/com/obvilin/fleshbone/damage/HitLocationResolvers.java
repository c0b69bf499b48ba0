/*
 * Picks, on every call, which hit-location resolver handles damage. The ObviLin resolver is used
 * only after bootstrap has run and while USE_IRON_BLOOD_DAMAGE is true; otherwise the shared
 * fallback resolver answers.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.integration.iab.ObviLinHitLocationResolver;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

public final class HitLocationResolvers {
    private static final HitLocationResolver FALLBACK = new FallbackHitLocationResolver();
    /**
     * This stays null until bootstrap runs, so earlier calls always go to the fallback.
     */
    private static HitLocationResolver obviLin;

    private HitLocationResolvers() {
    }

    public static void bootstrap() {
        obviLin = new ObviLinHitLocationResolver();
    }

    public static BodyPart resolve(LivingEntity target, DamageSource source) {
        // The config flag is read on each call, so changing it switches resolvers without calling
        // bootstrap again.
        return obviLin != null && FleshBoneServerConfig.USE_IRON_BLOOD_DAMAGE.get()
                ? obviLin.resolve(target, source)
                : FALLBACK.resolve(target, source);
    }
}
