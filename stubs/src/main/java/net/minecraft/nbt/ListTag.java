// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    byte elementType() { return elementType; }

    @Override
    public byte getId() { return TAG_LIST; }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag tag : list) copy.add(tag.m_6426_());
        return copy;
    }

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    // Elements must all have one type, as in vanilla; a mismatching element is refused.
    private boolean accepts(Tag tag) {
        if (tag == null || tag.getId() == TAG_END) return false;
        if (elementType == TAG_END) {
            elementType = tag.getId();
            return true;
        }
        return elementType == tag.getId();
    }

    @Override
    public Tag set(int index, Tag tag) {
        Tag old = list.get(index);
        if (!(list.size() == 1 ? resetAndAccept(tag) : accepts(tag))) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.getId() + " to list of " + elementType);
        }
        list.set(index, tag);
        return old;
    }

    private boolean resetAndAccept(Tag tag) {
        elementType = TAG_END;
        return accepts(tag);
    }

    @Override
    public void add(int index, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + (tag == null ? -1 : tag.getId()) + " to list of " + elementType);
        }
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        Tag old = list.remove(index);
        if (list.isEmpty()) elementType = TAG_END;
        return old;
    }

    /** getCompound(index): the element, or a new empty compound if it is not one. */
    public CompoundTag m_128728_(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getString(index): the string element, "" otherwise. */
    public String m_128778_(int index) {
        if (index < 0 || index >= list.size()) return "";
        Tag tag = list.get(index);
        return tag.getId() == TAG_STRING ? ((ValueTag) tag).string() : tag.toString();
    }

    /**
     * Java's list formatting puts ", " between elements, while the game's text form of a list
     * separates them with a bare comma.
     */
    @Override
    public String toString() { return list.toString(); }
}
