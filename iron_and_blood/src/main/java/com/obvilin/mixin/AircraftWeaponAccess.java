package com.obvilin.mixin;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the item stack held by an aircraft weapon. */
@Pseudo
@Mixin(targets = "immersive_aircraft.entity.weapon.Weapon", remap = false)
public interface AircraftWeaponAccess {
	/**
	 * Reads the target's unmapped "stack" field directly, so no name remapping is applied.
	 */
	@Accessor(value = "stack", remap = false)
	ItemStack obvilin$getWeaponStack();
}
