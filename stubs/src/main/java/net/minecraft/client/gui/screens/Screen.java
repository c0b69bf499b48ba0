// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.AbstractContainerEventHandler;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.narration.NarratableEntry;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.common.MinecraftForge;
import org.jetbrains.annotations.Nullable;

public class Screen extends AbstractContainerEventHandler implements Renderable {
    public final Component f_96539_;
    @Nullable public Minecraft f_96541_;
    public int f_96543_;
    public int f_96544_;
    public Font f_96547_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** init(minecraft, width, height): sets the size, rebuilds the widgets, posts ScreenEvent.Init.Post. */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = new Font();
        this.f_96543_ = width;
        this.f_96544_ = height;
        m_169413_();
        m_7522_(null);
        m_7856_();
        standInPostInit();
    }

    private void standInPostInit() {
        // ScreenEvent.Init.Post: listeners added by handlers become children.
        MinecraftForge.EVENT_BUS.post(new ScreenEvent.Init.Post(this, children, this::standInAddEventWidget, this::m_169411_));
    }

    private void standInAddEventWidget(GuiEventListener listener) {
        if (listener instanceof Renderable renderable) renderables.add(renderable);
        children.add(listener);
    }

    protected void m_7856_() {
    }

    public void m_232761_() {
        m_169413_();
        m_7522_(null);
        m_7856_();
        standInPostInit();
    }

    public <T extends GuiEventListener & Renderable & NarratableEntry> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    public void m_169411_(GuiEventListener widget) {
        if (widget instanceof Renderable renderable) renderables.remove(renderable);
        children.remove(widget);
        if (m_7222_() == widget) m_7522_(null);
    }

    public void m_169413_() {
        renderables.clear();
        children.clear();
    }

    @Override
    public List<? extends GuiEventListener> m_6702_() {
        return children;
    }

    /** Stand-in: the drawn widgets, in order. */
    public List<Renderable> standInRenderables() {
        return renderables;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable renderable : List.copyOf(renderables)) renderable.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    public void m_280273_(GuiGraphics graphics) {
    }

    public void m_86600_() {
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == 256) { // escape
            m_7379_();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    public void m_7379_() {
        if (f_96541_ != null) f_96541_.m_91152_(null);
    }

    public boolean m_7043_() {
        return true;
    }

    /** Stand-in: called by Minecraft.setScreen when this screen is replaced. */
    public void standInRemoved() {
    }
}
