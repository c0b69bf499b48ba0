/*
 * Defines three medical treatment kinds, each with a fixed whole-body bleeding reduction: linen 1,
 * tourniquet 2, healer kit 3.
 */
package com.obvilin.item;

public enum MedicalTreatment {
    LINEN(1),
    TOURNIQUET(2),
    HEALER_KIT(3);

    private final int wholeBodyBleedingReduction;

    MedicalTreatment(int wholeBodyBleedingReduction) {
        this.wholeBodyBleedingReduction = wholeBodyBleedingReduction;
    }

    public int wholeBodyBleedingReduction() {
        return wholeBodyBleedingReduction;
    }
}
