// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Fixed metrics: every character is 6 px wide, lines are 9 px high. */
public class Font {
    public final int lineHeight = 9;

    public int m_92895_(String text) {
        // Every character counts as 6 px here, whereas the game's font gives each glyph its own
        // width.
        return text == null ? 0 : text.length() * 6;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    /** split: word-wraps to maxWidth. */
    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        // Wrapping here breaks only at spaces, newlines and a character count, and drops styles;
        // the game measures glyph widths and keeps each span's style.
        for (String line : wrap(text.getString(), Math.max(1, maxWidth / 6))) lines.add(sequence(line));
        return lines;
    }

    private static List<String> wrap(String text, int maxChars) {
        List<String> lines = new ArrayList<>();
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ")) {
                while (word.length() > maxChars) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, maxChars));
                    word = word.substring(maxChars);
                }
                if (line.length() > 0 && line.length() + 1 + word.length() > maxChars) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }

    private static FormattedCharSequence sequence(String line) {
        return new Line(line);
    }

    /** One laid-out line (its text is kept for toString). */
    private record Line(String text) implements FormattedCharSequence {
        @Override
        public String toString() {
            return text;
        }
    }
}
