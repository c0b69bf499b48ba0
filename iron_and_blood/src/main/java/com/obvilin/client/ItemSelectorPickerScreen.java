/*
 * Picks an item id, or an item tag id, from a sorted list built once at construction, filtered by
 * a case-insensitive substring search. Choosing a row switches back to the parent and passes the
 * id as a string, with "#" in front in tag mode, to the onSelected callback. Typing only records
 * the query and sets rebuildRequested. m_86600_ then calls m_232761_ once and clears the flag, and
 * m_7856_ rebuilds the search field with the saved query plus one page of result buttons.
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
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.tags.ITagManager;

public final class ItemSelectorPickerScreen extends Screen {
    private final Screen parent;
    private final boolean tagMode;
    private final Consumer<String> onSelected;
    /**
     * Immutable and sorted, so filtering never re-reads the registry.
     */
    private final List<ResourceLocation> entries;
    private EditBox searchField;
    private String query = "";
    private int listScroll;
    /**
     * Several query changes between two m_86600_ calls lead to only one m_232761_ call.
     */
    private boolean rebuildRequested;

    public ItemSelectorPickerScreen(Screen parent, boolean tagMode, Consumer<String> onSelected) {
        super(Component.m_237113_(tagMode ? "Select Item Tag" : "Select Item"));
        this.parent = parent;
        this.tagMode = tagMode;
        this.onSelected = onSelected;
        this.entries = collectEntries(tagMode);
    }

    @Override
    protected void m_7856_() {
        int panelWidth = Math.min(420, f_96543_ - 24);
        int left = (f_96543_ - panelWidth) / 2;

        searchField = new EditBox(f_96547_, left + 8, 42, panelWidth - 16, 20, Component.m_237113_("Search"));
        searchField.m_94199_(128);
        // Restores the saved query, because the field is created anew on each m_7856_.
        searchField.m_94144_(query);
        searchField.m_94151_(value -> {
            query = value;
            // A new query always starts the results from the first row.
            listScroll = 0;
            rebuildRequested = true;
        });
        m_7522_(searchField);
        searchField.m_94201_();
        m_142416_(searchField);

        var visibleEntries = filteredEntries();
        int visible = visibleSlots();
        // With 50 matches and 8 slots, the scroll is kept within 0..42.
        listScroll = Mth.m_14045_(listScroll, 0, Math.max(0, visibleEntries.size() - visible));
        // Rows are 21 pixels apart from y = 68 and 19 pixels tall.
        for (int index = listScroll; index < Math.min(visibleEntries.size(), listScroll + visible); index++) {
            var id = visibleEntries.get(index);
            m_142416_(Button.m_253074_(Component.m_237113_((tagMode ? "#" : "") + id), button -> select(id))
                    .m_252987_(left + 8, 68 + (index - listScroll) * 21, panelWidth - 16, 19)
                    .m_253136_());
        }
        m_142416_(Button.m_253074_(Component.m_237113_("BACK"), button -> m_7379_())
                .m_252987_(f_96543_ - 86, f_96544_ - 30, 74, 20)
                .m_253136_());
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        if (rebuildRequested) {
            rebuildRequested = false;
            m_232761_();
        }
    }

    private void select(ResourceLocation id) {
        Minecraft.m_91087_().m_91152_(parent);
        // The parent is set back before the callback runs. Callers get the string form, not a
        // ResourceLocation.
        onSelected.accept((tagMode ? "#" : "") + id);
    }

    private List<ResourceLocation> filteredEntries() {
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // An empty or blank query returns the shared immutable list without copying it.
        if (needle.isEmpty()) return entries;
        return entries.stream()
                .filter(id -> id.toString().toLowerCase(Locale.ROOT).contains(needle))
                .toList();
    }

    private int visibleSlots() {
        // 108 pixels are kept for the header, search field and BACK button. A height of 300 gives
        // (300 - 108) / 21 = 9 slots.
        return Math.max(1, (f_96544_ - 108) / 21);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        var visibleEntries = filteredEntries();
        // Scrolls wherever the mouse is, one row per event, clamped to the filtered count.
        listScroll = Mth.m_14045_(listScroll + (delta > 0 ? -1 : 1),
                0, Math.max(0, visibleEntries.size() - visibleSlots()));
        m_232761_();
        return true;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        graphics.m_280653_(f_96547_, f_96539_, f_96543_ / 2, 16, 0xFFFFFF);
        // The count is recomputed from the current query on every frame.
        graphics.m_280137_(f_96547_,
                (tagMode ? "Choose a loaded item tag" : "Choose a registered item")
                        + " (" + filteredEntries().size() + ")", f_96543_ / 2, 29, -6510162);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private static List<ResourceLocation> collectEntries(boolean tagMode) {
        List<ResourceLocation> values = new ArrayList<>();
        if (tagMode) {
            ITagManager<Item> tags = ForgeRegistries.ITEMS.tags();
            // If the registry has no tag manager, tag mode shows an empty list.
            if (tags != null) {
                tags.getTagNames()
                        .map(TagKey::f_203868_)
                        .forEach(values::add);
            }
        } else {
            values.addAll(ForgeRegistries.ITEMS.getKeys());
        }
        values.sort(Comparator.comparing(ResourceLocation::toString));
        // The copy is immutable, so filteredEntries can return it to callers as it is.
        return List.copyOf(values);
    }
}
