package com.obvilin.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;

/** The player's hand on the open screen: clicks at a widget and types into a field. */
final class ScreenInput {
    private ScreenInput() {
    }

    static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    /** Clicks a point of the widget that no widget before it covers (small screens overlap some rows). */
    static void click(AbstractWidget widget) {
        List<? extends GuiEventListener> before = screen().m_6702_().subList(0, screen().m_6702_().indexOf(widget));
        for (int dy = 1; dy < widget.f_93619_; dy++) {
            for (int dx = 1; dx < widget.f_93618_; dx++) {
                double x = widget.m_252754_() + dx;
                double y = widget.m_252907_() + dy;
                if (before.stream().noneMatch(other -> other.m_5953_(x, y))) {
                    screen().m_6375_(x, y, 0);
                    return;
                }
            }
        }
        throw new AssertionError("widget is covered: " + widget.getMessage().getString());
    }

    static void click(String label) {
        click(widget(label));
    }

    static AbstractWidget widget(String label) {
        return screen().m_6702_().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> !(w instanceof EditBox) && w.getMessage().getString().equals(label))
                .findFirst().orElseThrow(() -> new AssertionError("no widget " + label + " on " + screen()));
    }

    static List<EditBox> fields() {
        return screen().m_6702_().stream().filter(EditBox.class::isInstance).map(EditBox.class::cast).toList();
    }

    /** Clicks into the field, deletes its text and types the new one. */
    static void type(EditBox field, String text) {
        click(field);
        screen().m_7933_(269, 0, 0);
        for (int i = field.m_94155_().length(); i > 0; i--) screen().m_7933_(259, 0, 0);
        for (char c : text.toCharArray()) screen().m_5534_(c, 0);
    }

    /** Types into the open picker's search field without a click, with a tick after each key for its rebuild. */
    static void search(String text) {
        for (char c : text.toCharArray()) {
            screen().m_5534_(c, 0);
            Minecraft.getInstance().standInTick();
        }
    }
}
