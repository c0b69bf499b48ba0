// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import com.google.common.collect.Multimap;
import com.mojang.datafixers.util.Either;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.tooltip.TooltipComponent;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderTooltipEvent;
import net.minecraftforge.event.entity.player.ItemTooltipEvent;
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
        // The game uses the client's shared font here; this stub builds a fresh fixed-width Font
        // on each init.
        this.f_96547_ = new Font();
        this.f_96543_ = width;
        this.f_96544_ = height;
        // Forge first posts ScreenEvent.Init.Pre, and cancelling it skips this rebuild; no Pre
        // event is posted here.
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
        // Escape always closes here; the game first checks shouldCloseOnEsc and also moves focus
        // with Tab and the arrow keys.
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

    /**
     * Stand-in (getTooltipFromItem, then renderTooltip's gathering): the hovered item's lines as the game
     * builds them (name; per slot the "item.modifiers.<slot>" header and one line a modifier), handed to
     * ItemTooltipEvent, then to RenderTooltipEvent.GatherComponents as the elements to draw.
     */
    public static List<Either<FormattedText, TooltipComponent>> standInItemTooltip(ItemStack stack) {
        Player player = Minecraft.getInstance().player;
        List<Component> lines = new ArrayList<>();
        // The game colours the name by rarity and italicises a custom name, and it honours
        // HideFlags; neither happens here.
        lines.add(stack.m_41786_());
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            Multimap<Attribute, AttributeModifier> modifiers = stack.getAttributeModifiers(slot);
            if (modifiers.isEmpty()) continue;
            lines.add(Component.m_237119_());
            lines.add(Component.m_237115_("item.modifiers." + slot.getName()).m_130940_(ChatFormatting.GRAY));
            for (Map.Entry<Attribute, AttributeModifier> entry : modifiers.entries()) {
                AttributeModifier modifier = entry.getValue();
                double amount = modifier.getAmount();
                Component name = Component.m_237115_(entry.getKey().getDescriptionId());
                int operation = modifier.m_22217_().ordinal();
                boolean base = player != null && (BASE_ATTACK_DAMAGE.equals(modifier.m_22209_()) || BASE_ATTACK_SPEED.equals(modifier.m_22209_()));
                if (base) {
                    AttributeInstance attribute = player.m_21051_(entry.getKey());
                    // For base attack damage the game also adds the enchantment damage bonus; only
                    // the base value is added here.
                    amount += attribute == null ? 0.0D : attribute.m_22115_();
                    lines.add(Component.m_237113_(" ").m_7220_(Component.translatable("attribute.modifier.equals." + operation,
                            FORMAT.format(amount), name)).m_130940_(ChatFormatting.DARK_GREEN));
                } else if (amount != 0.0D) {
                    String sign = amount > 0.0D ? "plus" : "take";
                    // The game shows additive knockback resistance multiplied by 10; here additive
                    // amounts are shown unscaled.
                    double shown = operation == 0 ? Math.abs(amount) : Math.abs(amount) * 100.0D;
                    lines.add(Component.translatable("attribute.modifier." + sign + "." + operation, FORMAT.format(shown), name)
                            .m_130940_(amount > 0.0D ? ChatFormatting.BLUE : ChatFormatting.RED));
                }
            }
        }
        MinecraftForge.EVENT_BUS.post(new ItemTooltipEvent(stack, player, lines));
        List<Either<FormattedText, TooltipComponent>> elements = new ArrayList<>();
        for (Component line : lines) elements.add(Either.left(line));
        // The game inserts the item's tooltip image after the name and gives this event the screen
        // size; this stub's list holds only the text lines.
        MinecraftForge.EVENT_BUS.post(new RenderTooltipEvent.GatherComponents(elements));
        return elements;
    }

    private static final java.util.UUID BASE_ATTACK_DAMAGE = java.util.UUID.fromString("CB3F55D3-645C-4F38-A497-9C13A33DB5CF");
    private static final java.util.UUID BASE_ATTACK_SPEED = java.util.UUID.fromString("FA233E1C-4180-4865-B01B-BCCE9785ACA3");
    private static final java.text.DecimalFormat FORMAT = new java.text.DecimalFormat("#.##", java.text.DecimalFormatSymbols.getInstance(java.util.Locale.ROOT));

    /** Stand-in: called by Minecraft.setScreen when this screen is replaced. */
    public void standInRemoved() {
    }
}
