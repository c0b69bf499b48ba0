// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.nbt;

/** Stand-in: one immutable numeric or string tag (byte, short, int, long, float, double, string). */
final class ValueTag implements Tag {
    private final byte id;
    private final Object value;

    ValueTag(byte id, Object value) {
        this.id = id;
        this.value = value;
    }

    static boolean isNumeric(int id) { return id >= TAG_BYTE && id <= TAG_DOUBLE; }

    Number number() { return value instanceof Number n ? n : 0; }

    String string() { return value instanceof String s ? s : String.valueOf(value); }

    @Override
    public byte getId() { return id; }

    @Override
    public Tag m_6426_() { return this; }

    @Override
    public boolean equals(Object o) { return o instanceof ValueTag t && t.id == id && t.value.equals(value); }

    @Override
    public int hashCode() { return 31 * id + value.hashCode(); }

    @Override
    public String toString() {
        return switch (id) {
            case TAG_BYTE -> value + "b";
            case TAG_SHORT -> value + "s";
            case TAG_LONG -> value + "L";
            case TAG_FLOAT -> value + "f";
            case TAG_DOUBLE -> value + "d";
            case TAG_STRING -> "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
            default -> String.valueOf(value);
        };
    }
}
