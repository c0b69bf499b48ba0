// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.nbt;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.jetbrains.annotations.Nullable;

public class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();

    public CompoundTag() {
    }

    @Override
    public byte getId() { return TAG_COMPOUND; }

    /** copy(): deep copy */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((key, tag) -> copy.tags.put(key, tag.m_6426_()));
        return copy;
    }

    // Stand-in accessors (vanilla getAllKeys/get), for the stand-in's own save/load code.
    public Set<String> getAllKeys() { return Collections.unmodifiableSet(tags.keySet()); }

    public @Nullable Tag get(String key) { return tags.get(key); }

    private byte typeOf(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    private Number number(String key) {
        Tag tag = tags.get(key);
        return tag instanceof ValueTag v && ValueTag.isNumeric(v.getId()) ? v.number() : 0;
    }

    /** putByte */
    public void m_128344_(String key, byte value) { tags.put(key, new ValueTag(TAG_BYTE, value)); }

    /** putDouble */
    public void m_128347_(String key, double value) { tags.put(key, new ValueTag(TAG_DOUBLE, value)); }

    /** putFloat */
    public void m_128350_(String key, float value) { tags.put(key, new ValueTag(TAG_FLOAT, value)); }

    /** putLong */
    public void m_128356_(String key, long value) { tags.put(key, new ValueTag(TAG_LONG, value)); }

    /** putString */
    public void m_128359_(String key, String value) { tags.put(key, new ValueTag(TAG_STRING, value)); }

    /** put(key, tag): returns the previous tag */
    public @Nullable Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** putBoolean: stored as a byte 1/0 */
    public void m_128379_(String key, boolean value) { m_128344_(key, (byte) (value ? 1 : 0)); }

    /** putInt */
    public void m_128405_(String key, int value) { tags.put(key, new ValueTag(TAG_INT, value)); }

    /** contains(key, typeId); 99 matches any numeric type */
    public boolean m_128425_(String key, int typeId) {
        int type = typeOf(key);
        if (type == typeId) return type != TAG_END;
        return typeId == TAG_ANY_NUMERIC && ValueTag.isNumeric(type);
    }

    /** getList(key, elementTypeId): the stored list if its elements have that type (or it is empty), else a new empty list */
    public ListTag m_128437_(String key, int elementTypeId) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.elementType() == elementTypeId)) return list;
        return new ListTag();
    }

    /** contains(key) */
    public boolean m_128441_(String key) { return tags.containsKey(key); }

    /** getByte */
    public byte m_128445_(String key) { return number(key).byteValue(); }

    /** getInt */
    public int m_128451_(String key) { return number(key).intValue(); }

    /** getLong */
    public long m_128454_(String key) { return number(key).longValue(); }

    /** isEmpty() */
    public boolean m_128456_() { return tags.isEmpty(); }

    /** getFloat */
    public float m_128457_(String key) { return number(key).floatValue(); }

    /** getDouble */
    public double m_128459_(String key) { return number(key).doubleValue(); }

    /** getString: "" if absent or not a string */
    public String m_128461_(String key) {
        return tags.get(key) instanceof ValueTag v && v.getId() == TAG_STRING ? v.string() : "";
    }

    /** getCompound: the stored compound (live), or a new empty one if absent */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getBoolean */
    public boolean m_128471_(String key) { return m_128445_(key) != 0; }

    /** remove(key) */
    public void m_128473_(String key) { tags.remove(key); }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof CompoundTag c && tags.equals(c.tags); }

    @Override
    public int hashCode() { return tags.hashCode(); }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder("{");
        for (Map.Entry<String, Tag> entry : tags.entrySet()) {
            if (builder.length() > 1) builder.append(',');
            builder.append(entry.getKey()).append(':').append(entry.getValue());
        }
        return builder.append('}').toString();
    }
}
