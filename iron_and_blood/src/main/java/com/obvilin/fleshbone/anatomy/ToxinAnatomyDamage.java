/*
 * Applies poison damage to a body record. The request is capped by the body's remaining health,
 * the distribution's torso and head fractions go into those parts, and the rest is booked as
 * systemic shock. Outside the lethal stage, 1 hp of whole-body reserve is kept, plus 0.1 hp on a
 * vital part flagged as fatal. The Result reports how much each channel took and whether the body
 * is exhausted or a fatal vital part was destroyed.
 */
package com.obvilin.fleshbone.anatomy;

import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;

public final class ToxinAnatomyDamage {
    private static final double NON_LETHAL_BODY_RESERVE_HP = 1.0;
    private static final double NON_LETHAL_VITAL_RESERVE_HP = 0.1;

    private ToxinAnatomyDamage() {
    }

    public static Result apply(
            IBodyData data,
            double requestedDamage,
            ToxinAnatomyModel.Distribution distribution,
            boolean lethalStage,
            boolean fatalHead,
            boolean fatalTorso) {
        if (data == null || distribution == null || !Double.isFinite(requestedDamage)
                || requestedDamage <= 0.0) {
            return Result.NONE;
        }

        // Non-lethal example: 5 requested with 3.5 remaining gives 2.5 accepted. With 0.9
        // remaining, nothing is accepted and NONE is returned.
        double reserve = lethalStage ? 0.0 : NON_LETHAL_BODY_RESERVE_HP;
        double accepted = Math.min(requestedDamage, Math.max(0.0, data.totalRemainingHealth() - reserve));
        if (accepted <= 1.0e-9) {
            return Result.NONE;
        }

        // The torso is injured before the head. Whatever either part could not take, because of
        // its reserve or because it is used up, falls into systemicRequest.
        double torso = injureVital(data, BodyPart.TORSO, accepted * distribution.torsoFraction(),
                !lethalStage && fatalTorso);
        double head = injureVital(data, BodyPart.HEAD, accepted * distribution.headFraction(),
                !lethalStage && fatalHead);
        double systemicRequest = Math.max(0.0, accepted - torso - head);
        // Sum of every part's maximum health, passed with the request to addSystemicShockHp. Its
        // return value is what counts as applied.
        double structuralMaximum = data.parts().values().stream()
                .mapToDouble(part -> part.maxHealth())
                .sum();
        double systemic = data.addSystemicShockHp(systemicRequest, structuralMaximum);

        return new Result(
                torso,
                head,
                systemic,
                torso + head + systemic,
                data.totalRemainingHealth() <= 1.0e-6,
                data.part(BodyPart.HEAD).destroyed() && fatalHead
                        || data.part(BodyPart.TORSO).destroyed() && fatalTorso);
    }

    private static double injureVital(
            IBodyData data, BodyPart part, double requested, boolean preserveVitalReserve) {
        BodyPartState state = data.part(part);
        // With the reserve kept, a torso at 0.3 hp accepts at most 0.2. Without it, all remaining
        // health can go.
        double allowed = preserveVitalReserve
                ? Math.max(0.0, state.remainingHealth() - NON_LETHAL_VITAL_RESERVE_HP)
                : state.remainingHealth();
        return data.injure(part, Math.min(Math.max(0.0, requested), allowed), 0.0);
    }

    public record Result(
            double torsoDamage,
            double headDamage,
            double systemicDamage,
            double totalApplied,
            boolean wholeBodyExhausted,
            boolean fatalVitalDestroyed) {
        private static final Result NONE = new Result(0.0, 0.0, 0.0, 0.0, false, false);
    }
}
