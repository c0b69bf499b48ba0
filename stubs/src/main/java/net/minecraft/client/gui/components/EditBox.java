// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.jetbrains.annotations.Nullable;

/** A one-line text field: value, cursor, length limit and change responder; typing works when focused. */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean bordered = true;
    private boolean editable = true;
    private int textColor = 0xE0E0E0;
    private int textColorUneditable = 0x707070;
    @Nullable private Component hint;
    @Nullable private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_94144_(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        m_94201_();
        changed();
    }

    public String m_94155_() {
        return value;
    }

    public void m_94199_(int length) {
        maxLength = length;
        if (value.length() > length) {
            value = value.substring(0, length);
            changed();
        }
        cursor = Math.min(cursor, value.length());
    }

    public void m_94201_() {
        cursor = value.length();
    }

    public void m_94182_(boolean bordered) {
        this.bordered = bordered;
    }

    public void m_94186_(boolean editable) {
        this.editable = editable;
    }

    public void m_94202_(int color) {
        textColor = color;
    }

    public void m_94205_(int color) {
        textColorUneditable = color;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    /** Stand-in: the current text colour (for tests). */
    public int standInTextColor() {
        return textColor;
    }

    public boolean standInEditable() {
        return editable;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private void insert(String text) {
        int room = maxLength - value.length();
        if (room <= 0) return;
        String added = text.length() > room ? text.substring(0, room) : text;
        value = value.substring(0, cursor) + added + value.substring(cursor);
        cursor += added.length();
        changed();
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        // The game also rejects the section sign '§' here; this stub accepts it.
        if (!visible || !m_93696_() || !editable || character < ' ' || character == 127) return false;
        insert(String.valueOf(character));
        return true;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // The game returns false unless the box is also editable, and it handles selection,
        // select-all, copy, cut, paste and ctrl word moves; this stub moves the cursor even when
        // the box is not editable, and it has no selection.
        if (!visible || !m_93696_()) return false;
        switch (keyCode) {
            case 259 -> { // backspace
                if (editable && cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
            }
            case 261 -> { // delete
                if (editable && cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
            }
            case 262 -> cursor = Math.min(value.length(), cursor + 1);
            case 263 -> cursor = Math.max(0, cursor - 1);
            case 268 -> cursor = 0;
            case 269 -> cursor = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = visible && mouseX >= m_252754_() && mouseX < m_252754_() + f_93618_
                && mouseY >= m_252907_() && mouseY < m_252907_() + f_93619_;
        if (!inside || button != 0) return false;
        // The game also moves the cursor to the clicked character; this stub only focuses the box
        // and leaves the cursor where it was.
        m_93692_(true);
        return true;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
