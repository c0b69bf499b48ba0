/*
 * Lets the player browse and edit the armor defense override strings stored in the mod config,
 * each in the form selector|defense|response=type. A scrollable column of entry buttons on the
 * left loads one entry into the form on the right. SAVE, DELETE and NEW change the local list,
 * write it back to the config, reload the overrides and rebuild the widgets. Typed text survives
 * each rebuild because it is copied into the draft strings, which the next init reads back into
 * the fields.
 */
package com.obvilin.client;

import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ArmorStatOverrideLoader;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public final class ArmorDefenseOverridesScreen extends Screen {
    private static final int PANEL_RAISED = 0xEE1B2429;
    private static final int TEXT = 0xFFE2E8E9;
    private static final int MUTED = 0xFF97A8AD;
    private static final int ACTIVE = 0xFF934337;
    /**
     * Order sets the cycle of the response button; loadDraft accepts only these values.
     */
    private static final String[] RESPONSES = {"hard", "mail", "soft", "none", "shield"};

    private final Screen parent;
    /**
     * Raw override strings in config order; selectedIndex points into this list, and -1 means no
     * entry is loaded.
     */
    private final List<String> entries = new ArrayList<>();
    private EditBox selectorField;
    private EditBox defenseField;
    private Button responseButton;
    private String response = "hard";
    private int selectedIndex = -1;
    private int listScroll;
    private int formLeft;
    /**
     * Set by rebuildFromDraft so the next init keeps the drafts instead of overwriting them with
     * the old fields' text.
     */
    private boolean useDraftOnNextInit;
    private String selectorDraft = "";
    private String defenseDraft = "";

    public ArmorDefenseOverridesScreen(final Screen parent) {
        super(Component.m_237113_("Armor Defense Overrides"));
        this.parent = parent;
        entries.addAll(ObviLinConfig.ARMOR_DEFENSE_OVERRIDES.get());
    }

    @Override
    protected void m_7856_() {
        // On a plain re-init, such as a resize or returning from the picker, the old fields still
        // hold what the user typed, so it is copied into the drafts first.
        if (!useDraftOnNextInit) {
            captureForm();
        }
        useDraftOnNextInit = false;

        final int margin = 12;
        final int listWidth = 250;
        final int sectionGap = 12;
        // The form starts at x 274, and the list column ends at 262, the boundary mouse scrolling
        // uses.
        this.formLeft = margin + listWidth + sectionGap;
        final int gap = 6;
        // With a screen 480 wide, formWidth is max(150, 188) = 188 and halfWidth is max(72, 91) =
        // 91.
        final int formWidth = Math.max(150, f_96543_ - formLeft - 18);
        final int halfWidth = Math.max(72, (formWidth - gap) / 2);
        selectorField = addField(formLeft, 66, formWidth, 160, selectorDraft);
        m_142416_(new PanelButton(formLeft, 90, halfWidth, 20,
                Component.m_237113_("BROWSE ITEMS"), button -> browse(false), false, PANEL_RAISED));
        m_142416_(new PanelButton(formLeft + halfWidth + gap, 90, formWidth - halfWidth - gap, 20,
                Component.m_237113_("BROWSE TAGS"), button -> browse(true), false, PANEL_RAISED));
        defenseField = addField(formLeft, 134, formWidth, 24, defenseDraft);
        responseButton = m_142416_(new PanelButton(formLeft, 178, Math.min(180, formWidth), 20,
                Component.m_237113_(responseLabel()), button -> cycleResponse(), false, PANEL_RAISED));

        final int buttonY = f_96544_ - 32;
        m_142416_(new PanelButton(formLeft, buttonY, 74, 20,
                Component.m_237113_("SAVE"), button -> saveEntry(), false, ACTIVE));
        m_142416_(new PanelButton(formLeft + 80, buttonY, 74, 20,
                Component.m_237113_("NEW"), button -> clearForm(), false, PANEL_RAISED));
        m_142416_(new PanelButton(formLeft + 160, buttonY, 74, 20,
                Component.m_237113_("DELETE"), button -> deleteEntry(), false, PANEL_RAISED));
        m_142416_(new PanelButton(f_96543_ - 86, buttonY, 74, 20,
                Component.m_237113_("BACK"), button -> m_7379_(), false, PANEL_RAISED));

        final int slots = visibleSlots();
        // Clamps the scroll so the last page stays full after entries are deleted or the screen
        // shrinks.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, entries.size() - slots)));
        for (int index = listScroll; index < Math.min(entries.size(), listScroll + slots); index++) {
            final int rowIndex = index;
            m_142416_(new PanelButton(margin + 6, 58 + (index - listScroll) * 20, listWidth - 12, 18,
                    Component.m_237113_(shortLabel(entries.get(index), 37)), button -> selectEntry(rowIndex),
                    index == selectedIndex, PANEL_RAISED));
        }
    }

    private EditBox addField(final int x, final int y, final int width, final int maxLength, final String value) {
        final EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94182_(true);
        field.m_94202_(TEXT);
        field.m_94205_(MUTED);
        field.m_94199_(maxLength);
        field.m_94144_(value);
        return m_142416_(field);
    }

    private void browse(final boolean tags) {
        captureForm();
        Minecraft.m_91087_().m_91152_(new ItemSelectorPickerScreen(this, tags, this::applyPickedSelector));
    }

    /**
     * The field is updated as well as the draft because an unflagged init reads the drafts back
     * from the fields.
     */
    private void applyPickedSelector(final String selector) {
        this.selectorDraft = selector;
        if (selectorField != null) {
            selectorField.m_94144_(selector);
        }
    }

    private void selectEntry(final int index) {
        if (index < 0 || index >= entries.size()) {
            return;
        }
        selectedIndex = index;
        loadDraft(entries.get(index));
        rebuildFromDraft();
    }

    /**
     * The -1 limit keeps trailing empty fields, so "minecraft:iron_chestplate|4.5|type=Mail" gives
     * selector "minecraft:iron_chestplate", defense "4.5" and response "mail". Options with no
     * '=', a leading '=' or a trailing '=' are skipped, and the last valid response or type option
     * wins.
     */
    private void loadDraft(final String raw) {
        final String[] fields = raw.split("\\|", -1);
        selectorDraft = fields.length > 0 ? fields[0].trim() : "";
        defenseDraft = fields.length > 1 ? fields[1].trim() : "";
        // Entries with no valid response option fall back to hard.
        response = "hard";
        for (int index = 2; index < fields.length; index++) {
            final String option = fields[index].trim();
            final int separator = option.indexOf('=');
            if (separator <= 0 || separator == option.length() - 1) {
                continue;
            }
            final String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            final String value = option.substring(separator + 1).trim();
            if (("response".equals(key) || "type".equals(key)) && validResponse(value)) {
                response = value.toLowerCase(Locale.ROOT);
            }
        }
    }

    private void captureForm() {
        if (selectorField != null) {
            selectorDraft = selectorField.m_94155_();
        }
        if (defenseField != null) {
            defenseDraft = defenseField.m_94155_();
        }
    }

    /**
     * Sets the flag before the rebuild so the new fields start from the drafts, not from the
     * outgoing fields.
     */
    private void rebuildFromDraft() {
        useDraftOnNextInit = true;
        m_232761_();
    }

    private void saveEntry() {
        captureForm();
        final String selector = normalizedSelector();
        final Double defense = number(defenseField, false);
        // A bad selector or defense has already turned its field red, so nothing is saved.
        if (selector == null || defense == null) {
            return;
        }
        final StringBuilder raw = new StringBuilder(selector)
                .append('|').append(format(defense));
        raw.append("|response=").append(response);
        // Overwrites the loaded entry. With none loaded, an entry with the same selector is
        // replaced rather than duplicated.
        if (selectedIndex >= 0 && selectedIndex < entries.size()) {
            entries.set(selectedIndex, raw.toString());
        } else {
            final int duplicate = findSelector(selector);
            if (duplicate >= 0) {
                entries.set(duplicate, raw.toString());
                selectedIndex = duplicate;
            } else {
                entries.add(raw.toString());
                selectedIndex = entries.size() - 1;
            }
        }
        persist();
        // Reloads the stored string so the form shows the normalized selector and formatted
        // number.
        loadDraft(entries.get(selectedIndex));
        rebuildFromDraft();
    }

    private void deleteEntry() {
        if (selectedIndex < 0 || selectedIndex >= entries.size()) {
            return;
        }
        entries.remove(selectedIndex);
        persist();
        clearForm();
    }

    private void clearForm() {
        selectedIndex = -1;
        response = "hard";
        selectorDraft = "";
        defenseDraft = "";
        rebuildFromDraft();
    }

    private void persist() {
        // Stores an immutable copy, saves the config file and reloads the overrides so the change
        // applies right away.
        ObviLinConfig.ARMOR_DEFENSE_OVERRIDES.set(List.copyOf(entries));
        ObviLinConfig.SPEC.save();
        ArmorStatOverrideLoader.reloadConfigOverrides();
    }

    private String normalizedSelector() {
        // A leading '#' marks a tag, which only needs to parse. A plain item id must also exist in
        // the item registry, so "iron_chestplate" becomes "minecraft:iron_chestplate" only if that
        // item is registered.
        final String raw = selectorDraft.trim();
        final boolean tag = raw.startsWith("#");
        final String idText = tag ? raw.substring(1).trim() : raw;
        final ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null || !tag && !ForgeRegistries.ITEMS.containsKey(id)) {
            selectorField.m_94202_(0xFFE05A4F);
            return null;
        }
        selectorField.m_94202_(TEXT);
        return tag ? "#" + id : id.toString();
    }

    private Double number(final EditBox field, final boolean optional) {
        // A blank field gets no red warning but still returns null, so saveEntry refuses it.
        if (field.m_94155_().isBlank()) {
            field.m_94202_(TEXT);
            return optional ? null : null;
        }
        try {
            final double value = Double.parseDouble(field.m_94155_().trim());
            // Negative, NaN and infinite values are routed to the same red-text path as unparsable
            // text.
            if (!Double.isFinite(value) || value < 0.0D) {
                throw new NumberFormatException();
            }
            field.m_94202_(TEXT);
            return value;
        } catch (final NumberFormatException exception) {
            field.m_94202_(0xFFE05A4F);
            return null;
        }
    }

    private void cycleResponse() {
        // An unknown response counts as index 0, so the next press gives "mail". From "shield" the
        // modulo wraps back to "hard".
        int index = 0;
        for (int candidate = 0; candidate < RESPONSES.length; candidate++) {
            if (RESPONSES[candidate].equals(response)) {
                index = candidate;
            }
        }
        response = RESPONSES[(index + 1) % RESPONSES.length];
        // Only the label is updated; the widgets are not rebuilt.
        responseButton.m_93666_(Component.m_237113_(responseLabel()));
    }

    /**
     * Matches only the exact stored first field, so an entry written without its namespace is not
     * found for a normalized selector.
     */
    private int findSelector(final String selector) {
        for (int index = 0; index < entries.size(); index++) {
            final String[] fields = entries.get(index).split("\\|", 2);
            if (fields.length > 0 && fields[0].trim().equals(selector)) {
                return index;
            }
        }
        return -1;
    }

    private int visibleSlots() {
        // Rows start at y 58 and the bottom buttons need room, so a screen 240 high shows (240 -
        // 86) / 20 = 7 rows. At least one row is always shown.
        return Math.max(1, (f_96544_ - 86) / 20);
    }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        // Scrolling over the form area goes to the default handling; only the list column scrolls
        // the entries.
        if (mouseX >= 262.0D) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        captureForm();
        // A positive delta moves one row up, and the result is clamped like in init.
        listScroll = Math.max(0, Math.min(listScroll + (delta > 0.0D ? -1 : 1),
                Math.max(0, entries.size() - visibleSlots())));
        rebuildFromDraft();
        return true;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        m_280273_(graphics);
        graphics.m_280137_(f_96547_, "Armor Defense Overrides", f_96543_ / 2, 16, 0xFFFFFF);
        graphics.m_280056_(f_96547_, "TOML ENTRIES", 18, 42, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "ITEM ID OR #ITEM TAG", formLeft, 54, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "DEFENSE", formLeft, 122, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "ARMOR RESPONSE", formLeft, 166, 0xFFFFFF, true);
        // The title and labels are drawn first, and the widgets are drawn over them.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private String responseLabel() {
        return "RESPONSE: " + response.toUpperCase(Locale.ROOT);
    }

    private static boolean validResponse(final String value) {
        for (final String response : RESPONSES) {
            if (response.equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static String format(final double value) {
        // Rounds to four decimals and strips trailing zeros and then a bare dot, so 4.5 gives
        // "4.5" and 3.0 gives "3". The root locale keeps '.' as the decimal mark.
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String shortLabel(final String value, final int max) {
        // With max 37, a longer string keeps its first 34 characters plus "...".
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 3)) + "...";
    }

    private static final class PanelButton extends Button {
        private final boolean selected;

        private PanelButton(final int x, final int y, final int width, final int height,
                final Component label, final OnPress onPress, final boolean selected, final int selectedColor) {
            super(x, y, width, height, label, onPress, f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                final float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            // A selected row is marked with one-pixel white lines along its top and bottom edges.
            if (selected) {
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 0xFFFFFFFF);
                graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_,
                        m_252907_() + f_93619_, 0xFFFFFFFF);
            }
        }
    }
}
