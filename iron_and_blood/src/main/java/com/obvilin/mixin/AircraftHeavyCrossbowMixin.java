/*
 * When the aircraft mod's heavy crossbow creates its projectile, hands that entity and the
 * weapon's item stack to WeaponStatsResolver so the projectile is tied to the mounted launcher
 * that fired it.
 */
package com.obvilin.mixin;

import com.obvilin.combat.WeaponStatsResolver;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "immersive_aircraft.entity.weapon.HeavyCrossbow", remap = false)
public abstract class AircraftHeavyCrossbowMixin {
	@Inject(method = "getBullet", at = @At("RETURN"), remap = false)
	private void obvilin$captureMountedLauncher(CallbackInfoReturnable<Entity> callback) {
		// Runs after getBullet returns and pairs the returned projectile with the stack read
		// through the AircraftWeaponAccess accessor.
		WeaponStatsResolver.captureProjectileWeapon(callback.getReturnValue(),
				((AircraftWeaponAccess) this).obvilin$getWeaponStack());
	}
}
