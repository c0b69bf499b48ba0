// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.UUID;

public class AttributeModifier {
    private final UUID id;
    private final String name;
    private final double amount;
    private final Operation operation;

    public AttributeModifier(UUID id, String name, double amount, Operation operation) {
        this.id = id;
        this.name = name;
        this.amount = amount;
        this.operation = operation;
    }

    public AttributeModifier(String name, double amount, Operation operation) {
        this(UUID.randomUUID(), name, amount, operation);
    }

    public UUID m_22209_() { return id; }
    public String getName() { return name; }
    public Operation m_22217_() { return operation; }
    public double m_22218_() { return amount; }
    public double getAmount() { return m_22218_(); }

    @Override
    public boolean equals(Object o) { return o instanceof AttributeModifier m && id.equals(m.id); }

    @Override
    public int hashCode() { return id.hashCode(); }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + amount + ", operation=" + operation + ", name='" + name + "', id=" + id + "}";
    }

    public enum Operation {
        ADDITION, MULTIPLY_BASE, MULTIPLY_TOTAL;

        public int toValue() { return ordinal(); }

        public static Operation fromValue(int value) {
            Operation[] all = values();
            if (value < 0 || value >= all.length) throw new IllegalArgumentException("No operation with value " + value);
            return all[value];
        }
    }
}
