// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.components.events;

import java.util.List;
import org.jetbrains.annotations.Nullable;

/** Routes mouse and key input to the children (the focused one for keys). */
public abstract class AbstractContainerEventHandler implements GuiEventListener {
    @Nullable private GuiEventListener focused;

    /** children(). */
    public abstract List<? extends GuiEventListener> m_6702_();

    @Nullable
    public GuiEventListener m_7222_() {
        return focused;
    }

    /** setFocused(child). */
    public void m_7522_(@Nullable GuiEventListener child) {
        if (focused == child) return;
        if (focused != null) focused.m_93692_(false);
        focused = child;
        if (child != null) child.m_93692_(true);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                m_7522_(child);
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        for (GuiEventListener child : List.copyOf(m_6702_())) {
            // The game offers the scroll only to the first child under the mouse; this stub goes
            // on to later hovered children when that one declines.
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_5534_(char character, int modifiers) {
        return focused != null && focused.m_5534_(character, modifiers);
    }
}
