/*
 * Classifies the side a hit comes from. Every defense multiplier is 1.0, while the stamina
 * multiplier rises from 1.0 at the front to 1.1 at the side and 1.2 at the back.
 */
package com.obvilin.api;

public enum DirectionType {
    FRONT(1.0D, 1.0D),
    SIDE(1.0D, 1.1D),
    BACK(1.0D, 1.2D);

    private final double defenseMultiplier;
    private final double staminaMultiplier;

    DirectionType(double defenseMultiplier, double staminaMultiplier) {
        this.defenseMultiplier = defenseMultiplier;
        this.staminaMultiplier = staminaMultiplier;
    }

    public double defenseMultiplier() {
        return this.defenseMultiplier;
    }

    public double staminaMultiplier() {
        return this.staminaMultiplier;
    }
}
