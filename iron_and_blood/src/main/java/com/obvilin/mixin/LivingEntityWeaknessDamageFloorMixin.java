/*
 * Post-processes LivingEntity.getAttributeValue for the f_22281_ attribute only, asking
 * ZeroPowerContact for a per-entity floor. The result can only be raised, never lowered. require =
 * 1 makes a failed injection an error.
 */
package com.obvilin.mixin;

import com.obvilin.combat.ZeroPowerContact;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityWeaknessDamageFloorMixin {
    /** Raises the attack damage attribute to the floor ZeroPowerContact gives for this entity, if higher. */
    @Inject(
            method = "getAttributeValue(Lnet/minecraft/world/entity/ai/attributes/Attribute;)D",
            at = @At("RETURN"),
            cancellable = true,
            require = 1
    )
    private void obviLin$floorCompletedWeakWeaponAttack(
            Attribute attribute, CallbackInfoReturnable<Double> callback) {
        // Any other attribute returns untouched. The instanceof pattern only binds this as a
        // LivingEntity, which the mixin target already guarantees.
        if (attribute != Attributes.f_22281_
                || !((Object) this instanceof LivingEntity entity)) {
            return;
        }
        // getReturnValueD reads the primitive double result that vanilla computed, including all
        // modifiers.
        double originalValue = callback.getReturnValueD();
        double flooredValue = ZeroPowerContact.floorAttackDamageAttribute(entity, originalValue);
        // Only a higher floor replaces the value. For example, original 0.0 with floor 1.0 returns
        // 1.0, while original 3.0 with floor 1.0 keeps 3.0.
        if (flooredValue > originalValue) {
            callback.setReturnValue(flooredValue);
        }
    }
}
