package com.obvilin.combat;

import java.util.OptionalDouble;

/**
 * Fixed max health values for a few vanilla creatures.
 */
public final class CoreCreatureStatPolicy {
    private CoreCreatureStatPolicy() {
    }

    /** @return the exact max health Core should enforce, or empty for delegation. */
    public static OptionalDouble maxHealth(String entityId) {
        // A null id has no fixed value and is delegated.
        if (entityId == null) {
            return OptionalDouble.empty();
        }
        // Ids must match exactly in namespaced form. Any other id returns empty for delegation.
        return switch (entityId) {
            case "minecraft:pig", "minecraft:cow", "minecraft:mooshroom" ->
                    OptionalDouble.of(10.0D);
            case "minecraft:sheep" -> OptionalDouble.of(8.0D);
            default -> OptionalDouble.empty();
        };
    }
}
