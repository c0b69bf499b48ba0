// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.ai.attributes;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/** Base value plus modifiers: base + ADDITION, then + base' * MULTIPLY_BASE, then * (1 + MULTIPLY_TOTAL) each. */
public class AttributeInstance {
    private final Attribute attribute;
    private final Map<UUID, AttributeModifier> modifiers = new LinkedHashMap<>();
    private final Set<UUID> permanent = new HashSet<>();
    private final Consumer<AttributeInstance> onDirty;
    private double baseValue;
    private double cachedValue;
    private boolean dirty = true;

    public AttributeInstance(Attribute attribute, Consumer<AttributeInstance> onDirty) {
        this.attribute = attribute;
        this.onDirty = onDirty;
        this.baseValue = attribute.getDefaultValue();
    }

    public Attribute getAttribute() { return attribute; }

    public double m_22115_() { return baseValue; }

    public void m_22100_(double value) {
        if (value == baseValue) return;
        baseValue = value;
        setDirty();
    }

    public Set<AttributeModifier> m_22122_() { return new LinkedHashSet<>(modifiers.values()); }

    @Nullable
    public AttributeModifier m_22111_(UUID id) { return modifiers.get(id); }

    public boolean hasModifier(AttributeModifier modifier) { return modifiers.containsKey(modifier.m_22209_()); }

    private void addModifier(AttributeModifier modifier) {
        if (modifiers.putIfAbsent(modifier.m_22209_(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        setDirty();
    }

    public void m_22118_(AttributeModifier modifier) { addModifier(modifier); }

    public void m_22125_(AttributeModifier modifier) {
        addModifier(modifier);
        permanent.add(modifier.m_22209_());
    }

    public void m_22120_(UUID id) {
        if (modifiers.remove(id) != null) {
            permanent.remove(id);
            setDirty();
        }
    }

    public void removeModifier(AttributeModifier modifier) { m_22120_(modifier.m_22209_()); }

    public void removeModifiers() {
        modifiers.clear();
        permanent.clear();
        setDirty();
    }

    public double getValue() {
        if (dirty) {
            cachedValue = calculateValue();
            dirty = false;
        }
        return cachedValue;
    }

    private double calculateValue() {
        double base = baseValue;
        Collection<AttributeModifier> all = modifiers.values();
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.ADDITION) base += m.m_22218_();
        double value = base;
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_BASE) value += base * m.m_22218_();
        for (AttributeModifier m : all) if (m.m_22217_() == AttributeModifier.Operation.MULTIPLY_TOTAL) value *= 1.0 + m.m_22218_();
        return attribute.sanitizeValue(value);
    }

    private void setDirty() {
        dirty = true;
        if (onDirty != null) onDirty.accept(this);
    }

    /** Stand-in save: base value and the permanent modifiers. */
    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.m_128347_("Base", baseValue);
        ListTag list = new ListTag();
        for (UUID id : permanent) {
            AttributeModifier m = modifiers.get(id);
            CompoundTag mt = new CompoundTag();
            // Each modifier id is written as two longs, "UUIDMost" and "UUIDLeast", where the game
            // writes one "UUID" int array. The game's instance tag also carries a "Name" with the
            // attribute's registry key, which this stub leaves out.
            mt.m_128356_("UUIDMost", id.getMostSignificantBits());
            mt.m_128356_("UUIDLeast", id.getLeastSignificantBits());
            mt.m_128359_("Name", m.getName());
            mt.m_128347_("Amount", m.m_22218_());
            mt.m_128405_("Operation", m.m_22217_().toValue());
            list.add(mt);
        }
        tag.m_128365_("Modifiers", list);
        return tag;
    }

    public void load(CompoundTag tag) {
        baseValue = tag.m_128459_("Base");
        if (tag.m_128425_("Modifiers", Tag.TAG_LIST)) {
            ListTag list = tag.m_128437_("Modifiers", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag mt = list.m_128728_(i);
                UUID id = new UUID(mt.m_128454_("UUIDMost"), mt.m_128454_("UUIDLeast"));
                modifiers.remove(id);
                // A stored operation outside 0 to 2 makes fromValue throw and stops the whole
                // load, while the game logs such a modifier and skips it.
                AttributeModifier m = new AttributeModifier(id, mt.m_128461_("Name"), mt.m_128459_("Amount"),
                    AttributeModifier.Operation.fromValue(mt.m_128451_("Operation")));
                modifiers.put(id, m);
                permanent.add(id);
            }
        }
        setDirty();
    }
}
