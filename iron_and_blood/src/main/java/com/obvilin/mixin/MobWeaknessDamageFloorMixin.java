/*
 * Intercepts the first float stored into local slot 2 of Mob.doHurtTarget. When that damage is
 * effectively zero and ZeroPowerContact allows promotion for this mob and target, it marks the mob
 * and replaces the damage with 1.
 */
package com.obvilin.mixin;

import com.obvilin.combat.ZeroPowerContact;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Mob.class)
public abstract class MobWeaknessDamageFloorMixin {
    @ModifyVariable(
            method = {"doHurtTarget", "m_7327_"},
            at = @At(value = "STORE", ordinal = 0),
            index = 2,
            remap = false,
            require = 1
    )
    private float obviLin$floorWeakMobContact(float originalDamage, Entity target) {
        Mob mob = (Mob)(Object)this;
        // Values at or below 1.0e-6 count as zero. For example, 0.0 can become 1.0, but 0.5 is
        // always left as it is.
        if (originalDamage <= 1.0e-6F
                && ZeroPowerContact.shouldPromoteMobContact(mob, target)) {
            // The mob is marked only when the damage is actually promoted, never for damage that
            // stays unchanged.
            ZeroPowerContact.mark(mob);
            return 1.0F;
        }
        return originalDamage;
    }
}
