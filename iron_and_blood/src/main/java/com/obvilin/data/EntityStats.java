/*
 * Holds one set of entity stat overrides, where a null boxed field means unset and both
 * multipliers are primitive doubles whose neutral value is 1.0.
 */
package com.obvilin.data;

public record EntityStats(
		Double defense,
		Double naturalDefense,
		Double maxHealth,
		Double maxStamina,
		double staminaMultiplier,
		Boolean sizeVariants,
		String armorProfile,
		Boolean humanoid,
		Double naturalBodyDamage,
		Double naturalDefenseDamage,
		double naturalDamageMultiplier,

		Boolean vanillaMobDamage,

		Boolean canBleed
) {

	// Shorter constructor: the natural damage fields, vanillaMobDamage and
	// canBleed default to null, the natural damage multiplier to 1.0.
	public EntityStats(
			Double defense,
			Double naturalDefense,
			Double maxHealth,
			Double maxStamina,
			double staminaMultiplier,
			Boolean sizeVariants,
			String armorProfile,
			Boolean humanoid) {
		this(defense, naturalDefense, maxHealth, maxStamina, staminaMultiplier, sizeVariants, armorProfile, humanoid,
				null, null, 1.0, null,null);
	}

	/**
	 * Every field is unset and both multipliers are 1.0.
	 */
	public static EntityStats empty() {
		return new EntityStats(null, null, null, null, 1.0, null, null, null, null, null, 1.0, null,null);
	}
}
