/*
 * Guards the onEntityAttacked handler of six mod damage procedures. At its head the handler is
 * cancelled, so the procedure body is skipped, unless the attack passes the contact and
 * damage-type checks. A null event returns without cancelling, so the procedure still runs.
 */
package com.obvilin.mixin;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraftforge.event.entity.living.LivingAttackEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** Lets the weapon damage procedures run only for direct melee contact hits. */
@Pseudo
@Mixin(targets = {
		"net.mcreator.dynamiccaveman.procedures.StickDamageProcedure",
		"net.mcreator.dynamiccaveman.procedures.BlazerodDamageProcedure",
		"net.mcreator.dynamiccaveman.procedures.CobbleDamageProcedure",
		"net.mcreator.dynamiccaveman.procedures.EndstoneDamageProcedure",
		"net.mcreator.dynamiccaveman.procedures.NetherrackDamageProcedure",
		"net.mcreator.dynamiccaveman.procedures.ObsidianDamageProcedure"
}, remap = false)
public abstract class DynamicCavemanMeleeOnlyMixin {
	@Inject(method = "onEntityAttacked", at = @At("HEAD"), cancellable = true, remap = false)
	private static void obvilin$requireMeleeContact(LivingAttackEvent event, CallbackInfo callback) {
		if (event == null) {
			return;
		}
		DamageSource source = event.getSource();
		// Contact holds only when m_7639_ is non-null and m_7640_ returns that same object by
		// reference, so a source whose two entities differ fails.
		boolean contact = source.m_7639_() != null && source.m_7640_() == source.m_7639_();
		// Cancels on any one failure: no contact, either of the two tags present, or none of the
		// three listed damage types matched. All three checks must pass for the procedure to run.
		if (!contact || source.m_269533_(DamageTypeTags.f_268524_) || source.m_269533_(DamageTypeTags.f_268415_)
				|| (!source.m_276093_(DamageTypes.f_268464_) && !source.m_276093_(DamageTypes.f_268566_)
				&& !source.m_276093_(DamageTypes.f_268511_))) {
			callback.cancel();
		}
	}
}
