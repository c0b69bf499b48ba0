// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

/** An attribute with default value and range (RangedAttribute folded in). */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double minValue;
    private final double maxValue;

    public Attribute(String descriptionId, double defaultValue, double minValue, double maxValue) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public double getDefaultValue() { return defaultValue; }
    public String getDescriptionId() { return descriptionId; }

    public double sanitizeValue(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }

    @Override
    public String toString() { return descriptionId; }
}
