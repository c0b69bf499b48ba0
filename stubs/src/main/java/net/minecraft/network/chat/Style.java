// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import net.minecraft.ChatFormatting;
import org.jetbrains.annotations.Nullable;

/** Colour and decorations of a text part; kept but never rendered. */
public final class Style {
    public static final Style EMPTY = new Style(null, EnumSet.noneOf(ChatFormatting.class));
    private final @Nullable ChatFormatting color;
    private final Set<ChatFormatting> formats;

    private Style(@Nullable ChatFormatting color, Set<ChatFormatting> formats) {
        this.color = color;
        this.formats = formats;
    }

    /** applyFormat: a colour replaces the colour, a decoration is added, RESET clears. */
    public Style applyFormat(ChatFormatting format) {
        if (format == ChatFormatting.RESET) return EMPTY;
        if (!format.standInIsFormat()) return new Style(format, formats);
        EnumSet<ChatFormatting> next = formats.isEmpty() ? EnumSet.noneOf(ChatFormatting.class) : EnumSet.copyOf(formats);
        next.add(format);
        return new Style(color, next);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && color == s.color && formats.equals(s.formats);
    }

    @Override
    public int hashCode() { return Objects.hash(color, formats); }

    @Override
    public String toString() { return "Style{color=" + color + ", formats=" + formats + "}"; }
}
