// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** The attributes an entity has; an attribute not added here is absent (getInstance returns null). */
public class AttributeMap {
    private final Map<Attribute, AttributeInstance> instances = new LinkedHashMap<>();
    private final Consumer<AttributeInstance> onDirty;

    public AttributeMap(Consumer<AttributeInstance> onDirty) {
        this.onDirty = onDirty;
    }

    /** Stand-in: give the entity this attribute with a base value (the AttributeSupplier step). */
    public AttributeInstance add(Attribute attribute, double base) {
        AttributeInstance inst = instances.computeIfAbsent(attribute, a -> new AttributeInstance(a, onDirty));
        inst.m_22100_(base);
        return inst;
    }

    public AttributeInstance add(Attribute attribute) { return add(attribute, attribute.getDefaultValue()); }

    @Nullable
    public AttributeInstance getInstance(Attribute attribute) { return instances.get(attribute); }

    public boolean hasAttribute(Attribute attribute) { return instances.containsKey(attribute); }

    public double getValue(Attribute attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.getValue();
    }

    public double getBaseValue(Attribute attribute) {
        AttributeInstance inst = instances.get(attribute);
        if (inst == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return inst.m_22115_();
    }

    public Collection<AttributeInstance> getInstances() { return instances.values(); }

    /**
     * The game saves the map as a list of instance tags, each named by registry key, and its load
     * creates instances from the entity's defaults. Here the map is one compound keyed by id, and
     * load fills only attributes already added.
     */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        for (AttributeInstance inst : instances.values()) {
            ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(inst.getAttribute());
            if (id != null) tag.m_128365_(id.toString(), inst.save());
        }
        return tag;
    }

    public void load(CompoundTag tag) {
        for (AttributeInstance inst : instances.values()) {
            ResourceLocation id = ForgeRegistries.ATTRIBUTES.getKey(inst.getAttribute());
            if (id != null && tag.m_128425_(id.toString(), Tag.TAG_COMPOUND)) inst.load(tag.m_128469_(id.toString()));
        }
    }
}
