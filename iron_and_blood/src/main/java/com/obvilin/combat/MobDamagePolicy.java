/*
 * Pure rules for mob damage: whether a non-player attacker uses vanilla damage, and how per-entity
 * natural damage overrides and a multiplier rewrite a body/defense damage pair.
 */
package com.obvilin.combat;

public final class MobDamagePolicy {
    private MobDamagePolicy() {
    }

    public static boolean usesVanilla(boolean nonPlayerAttacker, boolean globalVanilla, Boolean entityOverride) {
        // Players always get false; otherwise a non-null entity override beats the global flag.
        return nonPlayerAttacker && (entityOverride != null ? entityOverride : globalVanilla);
    }

    public static DamagePair applyNaturalOverrides(double bodyDamage, double defenseDamage, Double bodyOverride, Double defenseOverride, double multiplier) {
        double resolvedBody = bodyOverride == null ? bodyDamage : bodyOverride;
        double resolvedDefense = defenseOverride == null ? defenseDamage : defenseOverride;
        // A non-finite multiplier becomes 1 and a negative one 0; e.g. body 4, defense override 3
        // and multiplier 1.5 give (6, 4.5).
        double resolvedMultiplier = Double.isFinite(multiplier) ? Math.max(0D, multiplier) : 1D;
        return new DamagePair(Math.max(0D, resolvedBody) * resolvedMultiplier, Math.max(0D, resolvedDefense) * resolvedMultiplier);
    }

    public record DamagePair(double bodyDamage, double defenseDamage) {
    }
}
