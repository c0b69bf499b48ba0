// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final ComponentContents contents;
    private final List<Component> siblings;
    private Style style;

    public MutableComponent(ComponentContents contents, List<Component> siblings, Style style) {
        this.contents = contents;
        this.siblings = siblings;
        this.style = style;
    }

    /** Stand-in factory: a new component with no siblings and no style. */
    public static MutableComponent create(ComponentContents contents) {
        return new MutableComponent(contents, new ArrayList<>(), Style.EMPTY);
    }

    @Override
    public Style m_7383_() { return style; }

    @Override
    public ComponentContents m_214077_() { return contents; }

    @Override
    public List<Component> m_7360_() { return siblings; }

    /** withStyle(format) */
    public MutableComponent m_130940_(ChatFormatting format) {
        style = style.applyFormat(format);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) { return m_130940_(format); }

    /** setStyle(style) */
    public MutableComponent m_6270_(Style style) {
        this.style = style;
        return this;
    }

    /** append(component) */
    public MutableComponent m_7220_(Component component) {
        siblings.add(component);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof MutableComponent c && contents.equals(c.contents) && style.equals(c.style)
                && siblings.equals(c.siblings);
    }

    @Override
    public int hashCode() { return 31 * (31 * contents.hashCode() + style.hashCode()) + siblings.hashCode(); }

    /**
     * Gives the plain text, while the game's class prints the contents' own description and, when
     * present, the style and siblings.
     */
    @Override
    public String toString() { return getString(); }
}
