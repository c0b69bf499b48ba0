/*
 * Limits how much damage stopped-shot pellets may deal to each target, up to
 * `ArtificeBallisticsPolicy.STOPPED_SHOT_HP_CAP`, with each pellet counted once per target.
 * `preview` computes the allowed amount without recording anything, and `consume` records it. Past
 * 256 tracked targets, or 4096 pellets on one target, new contacts get 0.
 */
package com.obvilin.combat;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class StoppedShotBudget {
    private static final int MAX_TARGETS = 256;
    private static final int MAX_CONTACTS = 4096;

    private final Map<UUID, Target> targets = new HashMap<>();

    public double preview(UUID targetId, UUID pelletId, double requested) {
        if (!Double.isFinite(requested) || requested <= 0.0D) {
            return 0.0D;
        }
        Target target = targets.get(targetId);
        if (target == null) {
            // A target is created only in `consume` and only when the applied amount is positive,
            // so a zero result leaves no entry.
            return targets.size() >= MAX_TARGETS ? 0.0D : Math.min(ArtificeBallisticsPolicy.STOPPED_SHOT_HP_CAP, requested);
        }
        if (target.pellets.contains(pelletId) || target.pellets.size() >= MAX_CONTACTS) {
            return 0.0D;
        }
        return Math.min(requested, Math.max(0.0D, ArtificeBallisticsPolicy.STOPPED_SHOT_HP_CAP - target.spent));
    }

    public double consume(UUID targetId, UUID pelletId, double requested) {
        double applied = preview(targetId, pelletId, requested);
        if (applied > 0.0D) {
            Target target = targets.computeIfAbsent(targetId, ignored -> new Target());
            target.pellets.add(pelletId);
            target.spent += applied;
        }
        return applied;
    }

    private static final class Target {
        double spent;
        final Set<UUID> pellets = new HashSet<>();
    }
}
