package com.obvilin.api;

import com.obvilin.combat.ToxinDoseManager;

import net.minecraft.world.entity.LivingEntity;

/** Entrypoints for compatible modules that inflict Iron and Blood's toxin dose. */
public final class ObviLinToxinApi {
    private ObviLinToxinApi() {
    }

    /** Adds one exposure at the given potency with the default multiplier and duration. */
    public static int expose(LivingEntity target, int potencyLevel) {
        // Passes a multiplier of 1.0 and 0 ticks. This class clamps none of the arguments, so any
        // range checks on potency, multiplier or duration happen in ToxinDoseManager.
        return ToxinDoseManager.addExposure(target, potencyLevel, 1.0D, 0);
    }

    /** Adds a caller-scaled exposure with a requested duration. */
    public static int expose(LivingEntity target, int potencyLevel, double doseMultiplier, int requestedDurationTicks) {
        return ToxinDoseManager.addExposure(target, potencyLevel, doseMultiplier, requestedDurationTicks);
    }

    /** Current active dose. */
    public static double dose(LivingEntity target) {
        return ToxinDoseManager.activeDose(target);
    }

    /** Current active tier. */
    public static int tier(LivingEntity target) {
        return ToxinDoseManager.activeTier(target);
    }
}
