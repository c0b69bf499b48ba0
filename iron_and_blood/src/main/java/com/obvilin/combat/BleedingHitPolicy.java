package com.obvilin.combat;

/** Central source of truth for whether an attack's weapon kind may cause bleeding. */
public final class BleedingHitPolicy {
    private BleedingHitPolicy() {}

    public static boolean allows(boolean globalRequirementEnabled,
                                 boolean weaponCausesBleeding,
                                 boolean explicitAttackDisableTagPresent) {
        // The disable tag overrides both other flags.
        if (explicitAttackDisableTagPresent) return false;
        // With the global requirement off, every weapon kind may cause bleeding.
        return !globalRequirementEnabled || weaponCausesBleeding;
    }
}
