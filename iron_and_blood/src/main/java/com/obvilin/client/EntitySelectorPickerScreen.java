/*
 * A searchable, scrollable picker of every registered entity type ID. Picking one returns to the
 * parent screen and passes the ID to a callback. The full list is fixed once, sorted by string
 * form. Each rebuild filters it by the current query and creates one button per visible row.
 * Typing and scrolling change the query or offset and then rebuild the widgets.
 */
package com.obvilin.client;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraftforge.registries.ForgeRegistries;

public final class EntitySelectorPickerScreen extends Screen {
    private final Screen parent;
    private final Consumer<ResourceLocation> onSelected;
    private final List<ResourceLocation> entries;
    private EditBox searchField;
    /**
     * Kept outside the edit box because every rebuild creates a new search field; init writes the
     * query back into it.
     */
    private String query = "";
    /**
     * Index of the first filtered entry shown; init and mouse scrolling keep it between 0 and size
     * minus slots.
     */
    private int listScroll;
    /**
     * Set by the search responder so the rebuild happens on the next tick, not while the field is
     * still handling the key.
     */
    private boolean rebuildRequested;

    public EntitySelectorPickerScreen(Screen parent, Consumer<ResourceLocation> onSelected) {
        super(Component.m_237113_("Select Entity"));
        this.parent = parent;
        this.onSelected = onSelected;
        List<ResourceLocation> values = new ArrayList<>(ForgeRegistries.ENTITY_TYPES.getKeys());
        values.sort(Comparator.comparing(ResourceLocation::toString));
        this.entries = List.copyOf(values);
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 420 wide and keeps a 12-pixel margin on each side of narrow
        // windows.
        int panelWidth = Math.min(420, this.f_96543_ - 24);
        int left = (this.f_96543_ - panelWidth) / 2;
        this.searchField = new EditBox(this.f_96547_, left + 8, 42, panelWidth - 16, 20, Component.m_237113_("Search"));
        this.searchField.m_94199_(128);
        this.searchField.m_94144_(this.query);
        this.searchField.m_94151_(value -> {
            this.query = value;
            this.listScroll = 0;
            this.rebuildRequested = true;
        });
        this.m_7522_(this.searchField);
        this.searchField.m_94201_();
        this.m_142416_(this.searchField);

        List<ResourceLocation> visible = filteredEntries();
        int slots = visibleSlots();
        // The offset is clamped again here because the filter may have shrunk the list since the
        // last scroll. With 120 matches and 6 slots, the maximum offset is 114.
        this.listScroll = Mth.m_14045_(this.listScroll, 0, Math.max(0, visible.size() - slots));
        for (int index = this.listScroll; index < Math.min(visible.size(), this.listScroll + slots); index++) {
            ResourceLocation id = visible.get(index);
            this.m_142416_(Button.m_253074_(
                            Component.m_237113_(id.toString()),
                            button -> select(id)
                    )
                    .m_252987_(left + 8, 68 + (index - this.listScroll) * 21, panelWidth - 16, 19)
                    .m_253136_());
        }
        this.m_142416_(Button.m_253074_(Component.m_237113_("BACK"), button -> this.m_7379_())
                .m_252987_(this.f_96543_ - 86, this.f_96544_ - 30, 74, 20)
                .m_253136_());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (this.rebuildRequested) {
            this.rebuildRequested = false;
            this.m_232761_();
        }
    }

    /**
     * The parent screen is restored before the callback runs, so the callback sees the parent as
     * the current screen.
     */
    private void select(ResourceLocation id) {
        Minecraft.m_91087_().m_91152_(this.parent);
        this.onSelected.accept(id);
    }

    private List<ResourceLocation> filteredEntries() {
        // Matching ignores case and surrounding spaces. An empty query reuses the full sorted list
        // without copying it.
        String needle = this.query.trim().toLowerCase(Locale.ROOT);
        return needle.isEmpty()
                ? this.entries
                : this.entries.stream()
                .filter(id -> id.toString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private int visibleSlots() {
        // Reserves 108 pixels for the header and the back button. A height of 240 gives (240 -
        // 108) / 21 = 6 rows, and at least one row is always shown.
        return Math.max(1, (this.f_96544_ - 108) / 21);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        List<ResourceLocation> visible = filteredEntries();
        // Each wheel event moves one row: positive delta scrolls up, negative down. The event is
        // always consumed.
        this.listScroll = Mth.m_14045_(
                this.listScroll + (delta > 0.0 ? -1 : 1),
                0,
                Math.max(0, visible.size() - visibleSlots())
        );
        this.m_232761_();
        return true;
    }

    @Override
    public void m_7379_() {
        // Closing returns to the parent without calling the callback.
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFF);
        // The count shows how many entries match the current query, not the full registry size.
        graphics.m_280137_(
                this.f_96547_,
                "Choose a registered entity (" + filteredEntries().size() + ")",
                this.f_96543_ / 2,
                29,
                0xFF9CA9AE
        );
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }
}
