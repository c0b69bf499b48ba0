/*
 * Both checks give the same answer: sprinting and jumping are forbidden when either leg is
 * disabled, and null body data forbids neither.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.fleshbone.data.IBodyData;

public final class LegMobility {
    private LegMobility() {
    }

    public static boolean sprintForbidden(IBodyData data) {
        return data != null
                && (data.part(BodyPart.LEFT_LEG).disabled()
                || data.part(BodyPart.RIGHT_LEG).disabled());
    }

    public static boolean jumpForbidden(IBodyData data) {
        return data != null
                && (data.part(BodyPart.LEFT_LEG).disabled()
                || data.part(BodyPart.RIGHT_LEG).disabled());
    }
}
