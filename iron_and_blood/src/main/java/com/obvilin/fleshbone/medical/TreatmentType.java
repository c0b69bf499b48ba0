/*
 * Lists the treatments and decides which body parts each one may be applied to.
 */
package com.obvilin.fleshbone.medical;

import com.obvilin.fleshbone.anatomy.BodyPart;

public enum TreatmentType {
    LINEN,
    TOURNIQUET,
    HEALER_KIT;

    public boolean canApplyTo(BodyPart part) {
        // A null part is always refused. TOURNIQUET also needs an arm or a leg, while the other
        // kinds accept any part.
        return part != null && (this != TOURNIQUET || part.isArm() || part.isLeg());
    }

    /**
     * Returns null for an unknown or null name instead of throwing.
     */
    public static TreatmentType fromName(String name) {
        try { return valueOf(name); }
        catch (IllegalArgumentException | NullPointerException ignored) { return null; }
    }
}
