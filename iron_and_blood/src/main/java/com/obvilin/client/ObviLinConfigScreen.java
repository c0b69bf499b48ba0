/*
 * Lets players edit the boolean, integer and decimal ForgeConfigSpec values held in static fields
 * of ObviLinConfig, grouped into categories, without writing anything until Save.
 * collectCategories reads those fields once by reflection, and the constructor copies each current
 * value into draftValues and originalValues. Toggles, the +/- buttons and typed text change only
 * draftValues. Any action that changes the view, scrolls, opens another editor or saves first
 * calls commitNumericFields, which parses the visible numeric boxes and stops the action while one
 * is invalid. Save writes only the entries whose draft differs from the copy, then saves
 * ObviLinConfig.SPEC.
 */
package com.obvilin.client;

import com.obvilin.ObviLinMod;
import com.obvilin.config.ConfigPresentation;
import com.obvilin.config.ObviLinConfig;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;

/**
 * Configuration editor for the boolean, integer and decimal values declared in ObviLinConfig.
 */
public final class ObviLinConfigScreen extends Screen {
    /**
     * Pixel layout values. HEADER_HEIGHT and FOOTER_HEIGHT reserve space above and below the
     * lists, and CATEGORY_HEIGHT and ROW_HEIGHT divide the height left between them into slots
     * (see visibleCategorySlots and visibleEntrySlots).
     */
    private static final int PAGE_MARGIN = 12;
    private static final int HEADER_HEIGHT = 92;
    private static final int FOOTER_HEIGHT = 62;
    private static final int SIDEBAR_WIDTH = 164;
    private static final int CATEGORY_HEIGHT = 24;
    private static final int ROW_HEIGHT = 36;
    private static final int PANEL = 0xEE101619;
    private static final int PANEL_RAISED = 0xEE1B2429;
    private static final int PANEL_HOVER = 0xEE29343A;
    private static final int BORDER = 0xFF3B4A50;
    private static final int TEXT = 0xFFE2E8E9;
    private static final int MUTED_TEXT = 0xFF97A8AD;
    /**
     * ACCENT colours the label of an entry whose draft differs from its original value. ACTIVE
     * fills the Save button, On toggles and the highlighted view button.
     */
    private static final int ACCENT = 0xFFC79A4A;
    private static final int ACTIVE = 0xFF934337;
    /**
     * Fixes the sidebar order by a value's first path segment. Names found in the config but
     * missing here are appended in discovery order, and listed names that have no entries are
     * dropped by addCategory.
     */
    private static final List<String> CATEGORY_ORDER = List.of(
        "combat", "damage_conversion", "thermal_damage", "blood_visuals", "body_damage",
        "bleeding", "stealth_defense", "hud", "generic_weak_points", "external_damage_standards",
            "magic_compatibility", "persistent_harmful_effects", "creature_standard",
            "combat_status_effects", "hemostasis", "medical_items", "recovery",
            "physiological_effects", "impact_standard", "durability", "vanilla_attack_effects",
            "client_feedback", "debug"
    );
    /**
     * Fallback titles, used when no translation exists for config.iron_and_blood.category.<name>.
     * A name missing here falls back to ConfigPresentation.fallbackLabel.
     */
    private static final Map<String, String> CATEGORY_TITLES = Map.ofEntries(
        Map.entry("combat", "Combat"), Map.entry("thermal_damage", "Fire and Thermal Damage"),
        Map.entry("stealth_defense", "Stealth and Backstabs"),
        Map.entry("generic_weak_points", "Creature Weak Points"),
        Map.entry("damage_conversion", "Damage and Armor"), Map.entry("external_damage_standards", "External Damage Standards"), Map.entry("magic_compatibility", "Magic Compatibility"), Map.entry("persistent_harmful_effects", "Persistent Harmful Effects"),
        Map.entry("creature_standard", "Creature Standards"),
            Map.entry("body_damage", "Body Health and Injury"), Map.entry("combat_status_effects", "Combat Status"),
        Map.entry("bleeding", "Bleeding"),
            Map.entry("hemostasis", "Hemostasis"), Map.entry("medical_items", "Medical Items"),
            Map.entry("recovery", "Recovery and Healing"),
            Map.entry("blood_visuals", "Blood Presentation"), Map.entry("hud", "Body HUD and Screen Layout"),
            Map.entry("physiological_effects", "Physiological Effects"),
            Map.entry("impact_standard", "Impact Standards"), Map.entry("durability", "Durability"),
            Map.entry("vanilla_attack_effects", "Vanilla Attack Effects"),
            Map.entry("client_feedback", "Combat Feedback"), Map.entry("debug", "Debug")
    );
    /**
     * Fallback help text for each category. It appears as the sidebar button tooltip and under the
     * heading when that category is selected.
     */
    private static final Map<String, String> CATEGORY_DESCRIPTIONS = Map.ofEntries(
        Map.entry("combat", "Master switches for physical combat conversion and directional defense."),
        Map.entry("thermal_damage", "Persistent ignition, direct flames, hot surfaces and molten contact. Scales a high-severity game model."),
        Map.entry("stealth_defense", "Defense openings and backstab minimum damage. Requires Stealth and Detection."),
        Map.entry("generic_weak_points", "Weak-point health, armor coverage, and damage scaling for unfamiliar creatures."),
        Map.entry("damage_conversion", "How Body Damage and Defense Damage become final health damage through protection."),
        Map.entry("external_damage_standards", "IAB armor rules for external attacks plus normalization of ownerless hazards and persistent damage."),
        Map.entry("magic_compatibility", "Optional casting-cost defaults for supported magic mods; authored damage remains unchanged."),
        Map.entry("persistent_harmful_effects", "Duration and toxin-dose rules for poison, wither, burning, and repeated exposure."),
        Map.entry("creature_standard", "Health and natural-attack standards for creatures, including unarmed contacts."),
        Map.entry("body_damage", "Localized body-part health, injury thresholds, anatomy support, and horse trauma."),
        Map.entry("combat_status_effects", "Wounded-state thresholds and duration after serious combat impacts."),
        Map.entry("bleeding", "Bleeding thresholds, damage rates, treatment requirements, and regeneration limits."),
                Map.entry("hemostasis", "Manual pressure timing, movement limits, and stamina costs used to slow bleeding."),
                Map.entry("medical_items", "Optional stamina costs for bandages, tourniquets, and healer's kits."),
                Map.entry("recovery", "Natural recovery, direct healing, food healing, and external-healing conversion."),
        Map.entry("blood_visuals", "Blood particles, ground pools, screen splashes, and bleeding camera feedback."),
        Map.entry("hud", "Body HUD visibility plus body-screen button, text, scale, and placement offsets."),
        Map.entry("physiological_effects", "Low-health vision, heartbeat, camera pulse, and physiological sway feedback."),
        Map.entry("impact_standard", "How Body Damage and Defense Damage contribute to stamina loss on hits and blocks."),
        Map.entry("durability", "Equipment condition, structural wear, breakage, and condition-based effectiveness."),
        Map.entry("vanilla_attack_effects", "Strength and Weakness conversion into IAB Body Damage and Defense Damage."),
        Map.entry("client_feedback", "Camera shake and impact-focus presentation for attacks, received hits, and guards."),
        Map.entry("debug", "Optional combat logging and diagnostics for unusually slow entity processing."));
    /** Config keys that are left out of this screen. */
        private static final Set<String> HIDDEN_IN_GAME_CONFIG_KEYS = Set.of();

    /**
     * Screen that m_7379_ returns to. Both Cancel and a successful save reach m_7379_.
     */
    private final Screen parent;
    /**
     * Built once in the constructor. selectedCategory and the values in categoryButtons are
     * indexes into this list, so it must not be reordered afterwards.
     */
    private final List<Category> categories;
    /**
     * Pending values in category order. Toggles store a Boolean, and numeric entries store
     * whatever Number ConfigPresentation.parse or adjust produces.
     */
    private final Map<ConfigEntry, Object> draftValues = new LinkedHashMap<>();
    /**
     * Values as they were when the screen opened. Objects.equals against this map drives the "* "
     * markers, the footer change count and which values applyDraftValues writes.
     */
    private final Map<ConfigEntry, Object> originalValues = new LinkedHashMap<>();
    /**
     * Last text typed or committed for each numeric entry, so a rebuild shows exactly what was
     * typed instead of reformatting the draft. adjust and resetCurrentCategory remove the entry so
     * the newly set value is shown formatted.
     */
    private final Map<ConfigEntry, String> numericText = new HashMap<>();
    /**
     * Only the boxes currently on screen. commitNumericFields checks just these, which is why
     * every scroll or view change commits before rebuilding.
     */
    private final Map<ConfigEntry, EditBox> numericFields = new HashMap<>();
    /**
     * Row widgets added through addEntryWidget. rebuildEntryWidgets hands them to m_169411_ and
     * leaves the footer, sidebar and search box alone.
     */
    private final List<AbstractWidget> entryWidgets = new ArrayList<>();
    /**
     * Visible category button to category index, so the highlight can be updated without
     * recreating the sidebar.
     */
    private final Map<PanelButton, Integer> categoryButtons = new HashMap<>();
    private PanelButton commonButton;
    private EditBox searchField;
    /**
     * A non-blank query overrides both commonView and selectedCategory: the results come from
     * every category.
     */
    private String searchQuery = "";
    private boolean commonView = true;
    /**
     * Set while the search responder puts the old query back, so that the reset does not run the
     * responder again.
     */
    private boolean restoringSearch;
    /**
     * Label of the first invalid box found by the last commit. Empty means every visible box
     * parsed, and the footer shows the change count instead.
     */
    private String validationError = "";
    /**
     * Cache key for selectedEntries. It is null at first, so the first call always filters.
     */
    private String cachedFilter;
    private List<ConfigEntry> cachedEntries = List.of();
    private int selectedCategory;
    /**
     * categoryScroll and entryScroll are the indexes of the first visible category and the first
     * visible row.
     */
    private int categoryScroll;
    private int entryScroll;

    private ObviLinConfigScreen(Screen parent) {
        super(Component.m_237113_("Iron and Blood"));
        this.parent = parent;
        // Each value is read into both maps, so drafts and originals start equal. They are not
        // re-read while the screen stays open.
        this.categories = collectCategories();
        for (Category category : categories) {
            for (ConfigEntry entry : category.entries()) {
                draftValues.put(entry, entry.value().get());
                originalValues.put(entry, entry.value().get());
            }
        }
    }

    /**
     * Registers a config screen factory that builds this screen, passing it the screen it is
     * opened from as parent.
     */
    public static void register() {
                ModLoadingContext.get().registerExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class,
                        () -> new ConfigScreenHandler.ConfigScreenFactory(ObviLinConfigScreen::new));
    }

    @Override
    protected void m_7856_() {
        // The override only calls rebuildConfigWidgets. Everything is therefore recreated from the
        // current fields (query, scroll offsets, drafts) rather than reset to the opening state.
        rebuildConfigWidgets();
    }

    /**
     * Recreates all widgets. The footer and sidebar come first and the rows last, because
     * rebuildEntryWidgets updates commonButton and categoryButtons, which must already exist.
     */
    private void rebuildConfigWidgets() {
        m_169413_();
        numericFields.clear();
        categoryButtons.clear();

        // With f_96544_ of 240, the first footer row sits at 240 - 62 + 8 = 186 and the editor row
        // at 210.
        int footerY = f_96544_ - FOOTER_HEIGHT + 8;
        m_142416_(new PanelButton(PAGE_MARGIN, footerY, 72, 20,
                text("save", "Save"),
                button -> saveAndClose(), false, ACTIVE));
        m_142416_(new PanelButton(PAGE_MARGIN + 78, footerY, 84, 20,
                text("reset", "Reset shown"), button -> resetCurrentCategory(), false, PANEL_RAISED));
        // Four editor buttons share the width. With f_96543_ of 400, each is (400 - 24 - 18) / 4 =
        // 89 wide, placed at x 12, 107, 202 and 297.
        m_142416_(new PanelButton(PAGE_MARGIN, footerY + 24, editorButtonWidth(), 20,
                text("entities", "Entity stats"),
                button -> openEditor(() -> new EntityStatsEditorScreen(this)), false, PANEL_RAISED));
        m_142416_(new PanelButton(PAGE_MARGIN + editorButtonWidth() + 6, footerY + 24,
                editorButtonWidth(), 20, text("humanoids", "Humanoids"),
                button -> openEditor(() -> new HumanoidEntityOverridesScreen(this)), false, PANEL_RAISED));
        m_142416_(new PanelButton(PAGE_MARGIN + (editorButtonWidth() + 6) * 2, footerY + 24,
                editorButtonWidth(), 20, text("weapons", "Weapons"),
                button -> openEditor(() -> new WeaponDamageOverridesScreen(this)), false, PANEL_RAISED));
        m_142416_(new PanelButton(PAGE_MARGIN + (editorButtonWidth() + 6) * 3, footerY + 24,
            editorButtonWidth(), 20, text("armor", "Armor"),
            button -> openEditor(() -> new ArmorDefenseOverridesScreen(this)), false, PANEL_RAISED));
            // Cancel goes straight to m_7379_, so drafts are dropped and no value is applied.
            m_142416_(new PanelButton(f_96543_ - PAGE_MARGIN - 72, footerY, 72, 20,
                text("cancel", "Cancel"), button -> m_7379_(), false, PANEL_RAISED));

        // Returning to the common list commits first, then clears the query and entry scroll. The
        // button is highlighted only while commonView is set and no search is active.
        commonButton = m_142416_(new PanelButton(PAGE_MARGIN + 6, 65, sidebarWidth() - 12, 20,
            text("common", "Common settings"), button -> {
            if (!commitNumericFields()) return;
                commonView = true;
            searchQuery = "";
            entryScroll = 0;
            rebuildConfigWidgets();
            }, commonView && searchQuery.isBlank(),
            commonView ? ACTIVE : PANEL_RAISED));
        int searchX = contentLeft();
        // The search box runs from contentLeft to the right margin and is never narrower than 40.
        searchField = new EditBox(f_96547_, searchX, 65, Math.max(40, f_96543_ - PAGE_MARGIN - searchX), 20,
            text("search", "Search all settings"));
        searchField.m_94199_(100);
        // The stored query is put in the box before the responder is attached, so restoring it
        // during a rebuild cannot re-enter that responder.
        searchField.m_94144_(searchQuery);
        searchField.m_257771_(text("search", "Search all settings..."));
        // If the visible boxes don't parse, the typed query is undone and the current rows stay.
        // Otherwise only the rows are rebuilt, so the search box itself is not recreated.
        searchField.m_94151_(query -> {
            if (restoringSearch) return;
            if (!commitNumericFields()) {
                restoringSearch = true;
                searchField.m_94144_(searchQuery);
                restoringSearch = false;
                return;
            }
            searchQuery = query;
            entryScroll = 0;
            rebuildEntryWidgets();
        });
        m_142416_(searchField);

        // With f_96544_ of 240, (240 - 92 - 62 - 12) / 24 = 3 slots, so ten categories allow
        // scroll offsets 0 to 7.
        int categorySlots = visibleCategorySlots();
        categoryScroll = Mth.m_14045_(categoryScroll, 0,
                Math.max(0, categories.size() - categorySlots));
        int categoryY = HEADER_HEIGHT + 8;
        for (int index = categoryScroll;
                index < Math.min(categories.size(), categoryScroll + categorySlots); index++) {
            // Copied so each button's lambda captures its own index.
            int categoryIndex = index;
            Category category = categories.get(index);
            PanelButton categoryButton = m_142416_(new PanelButton(PAGE_MARGIN + 6,
                    categoryY + (index - categoryScroll) * CATEGORY_HEIGHT,
                    sidebarWidth() - 12, 20, Component.m_237113_(category.title()),
                    button -> selectCategory(categoryIndex),
                    !commonView && searchQuery.isBlank()
                            && categoryIndex == selectedCategory,
                    !commonView && searchQuery.isBlank()
                            && categoryIndex == selectedCategory ? ACTIVE : PANEL_RAISED));
            categoryButton.m_257544_(Tooltip.m_257550_(Component.m_237113_(category.description())));
            categoryButtons.put(categoryButton, categoryIndex);
        }

        rebuildEntryWidgets();
    }

    /**
     * Recreates only the visible rows. It also refreshes the selected flags on the existing
     * sidebar buttons, which are not recreated here.
     */
    private void rebuildEntryWidgets() {
        for (AbstractWidget widget : entryWidgets) m_169411_(widget);
        entryWidgets.clear();
        numericFields.clear();
        commonButton.selected = commonView && searchQuery.isBlank();
        categoryButtons.forEach((button, categoryIndex) -> button.selected = !commonView
                && searchQuery.isBlank() && selectedCategory == categoryIndex);

        List<ConfigEntry> entries = selectedEntries();
        int entrySlots = visibleEntrySlots();
        // Clamps the offset again, because a new query or category can leave fewer entries than
        // the old offset assumed.
        entryScroll = Mth.m_14045_(entryScroll, 0,
                Math.max(0, entries.size() - entrySlots));
        int contentRight = f_96543_ - PAGE_MARGIN;
        int rowY = HEADER_HEIGHT + 8;
        for (int index = entryScroll;
                index < Math.min(entries.size(), entryScroll + entrySlots); index++) {
            ConfigEntry entry = entries.get(index);
            int y = rowY + (index - entryScroll) * ROW_HEIGHT;
            // collectCategories admits only boolean, int and double values, so the else branch
            // handles the two numeric kinds.
            if (entry.value() instanceof ForgeConfigSpec.BooleanValue) {
                // A missing draft counts as off.
                boolean enabled = Boolean.TRUE.equals(draftValues.get(entry));
                addEntryWidget(new PanelButton(contentRight - 70, y + 7, 58, 20,
                        enabled ? text("on", "On") : text("off", "Off"),
                        button -> toggle(entry), false, enabled ? ACTIVE : PANEL_RAISED));
            } else {
                // The "-" button sits 22 left of the box, and "+" sits at fieldX + 86. That ends
                // at contentRight - 14, inside the 150 pixels that render keeps free for controls.
                int fieldX = contentRight - 118;
                addEntryWidget(new PanelButton(fieldX - 22, y + 7, 18, 20, Component.m_237113_("-"),
                        button -> adjust(entry, -1), false, PANEL_RAISED));
                EditBox field = new EditBox(f_96547_, fieldX, y + 7, 82, 20, Component.m_237113_(entry.label()));
                field.m_94199_(48);
                // Typed text wins over the formatted draft, so invalid text survives a rebuild and
                // can still be reported.
                field.m_94144_(numericText.getOrDefault(entry, ConfigPresentation.format(draftValues.get(entry))));
                field.m_94182_(true);
                field.m_94202_(TEXT);
                field.m_94205_(MUTED_TEXT);
                // Each keystroke updates the draft when the text parses. Invalid text leaves the
                // last valid draft in place and only changes the box colour until a commit reports
                // it.
                field.m_94151_(input -> {
                    numericText.put(entry, input);
                    try {
                        draftValues.put(entry, ConfigPresentation.parse(entry.value(), input));
                        field.m_94202_(TEXT);
                    } catch (IllegalArgumentException invalid) {
                        field.m_94202_(0xFFFF7777);
                    }
                });
                addEntryWidget(field);
                numericFields.put(entry, field);
                addEntryWidget(new PanelButton(fieldX + 86, y + 7, 18, 20, Component.m_237113_("+"),
                        button -> adjust(entry, 1), false, PANEL_RAISED));
            }
        }
    }

    /**
     * Commits first, so an invalid box keeps the current view. It then clears the search and
     * resets the row scroll.
     */
    private void selectCategory(int categoryIndex) {
        if (!commitNumericFields()) return;
        selectedCategory = categoryIndex;
        commonView = false;
        searchQuery = "";
        entryScroll = 0;
        rebuildConfigWidgets();
    }

    private void toggle(ConfigEntry entry) {
        if (!commitNumericFields()) return;
        // A missing draft is treated as off, so toggling it stores true.
        draftValues.put(entry, !Boolean.TRUE.equals(draftValues.get(entry)));
        rebuildConfigWidgets();
    }

    /**
     * Steps a numeric draft by ConfigPresentation.step in the given direction and clamps it to the
     * value's bounds when it has any. For example, 5 with step 2 and direction -1 becomes 3.
     */
    private void adjust(ConfigEntry entry, int direction) {
        if (!commitNumericFields()) return;
        ConfigPresentation.Bounds range = ConfigPresentation.bounds(entry.value()).orElse(null);
        if (entry.value() instanceof ForgeConfigSpec.IntValue) {
            // The sum is formed in long and saturated to the int range, so stepping past
            // Integer.MAX_VALUE stops there instead of wrapping.
            long adjusted = ((Number) draftValues.get(entry)).longValue()
                    + direction * (long) ConfigPresentation.step(entry.value());
            int value = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, adjusted));
            if (range != null) {
                // Bounds are rounded inward, so a 0.5 to 10.5 range allows 1 to 10.
                value = Mth.m_14045_(value, (int) Math.ceil(range.min()), (int) Math.floor(range.max()));
            }
            draftValues.put(entry, value);
        } else if (entry.value() instanceof ForgeConfigSpec.DoubleValue) {
            double current = ((Number) draftValues.get(entry)).doubleValue();
            // BigDecimal.valueOf keeps decimal steps exact: 0.1 plus a 0.2 step gives 0.3 rather
            // than 0.30000000000000004.
            double value = BigDecimal.valueOf(current)
                    .add(BigDecimal.valueOf(direction * ConfigPresentation.step(entry.value()))).doubleValue();
            if (range != null) value = Mth.m_14008_(value, range.min(), range.max());
            draftValues.put(entry, value);
        }
        numericText.remove(entry);
        rebuildConfigWidgets();
    }

    /**
     * Resets every entry in the current list to its default, not just the visible page. The commit
     * result is ignored, so this works even with invalid boxes. Those boxes belong to the same
     * list, and their text is dropped, which is why the error is cleared.
     */
    private void resetCurrentCategory() {
        commitNumericFields();
        for (ConfigEntry entry : selectedEntries()) {
            draftValues.put(entry, entry.value().getDefault());
            numericText.remove(entry);
        }
        validationError = "";
        rebuildConfigWidgets();
    }

    /**
     * Parses every visible box without stopping at the first failure, so every bad box is
     * coloured. The reported label is whichever failing box the HashMap visits first. Valid text
     * is stored trimmed in numericText.
     */
    private boolean commitNumericFields() {
        validationError = "";
        for (Map.Entry<ConfigEntry, EditBox> field : numericFields.entrySet()) {
            ConfigEntry entry = field.getKey();
            String text = field.getValue().m_94155_().trim();
            try {
                draftValues.put(entry, ConfigPresentation.parse(entry.value(), text));
                numericText.put(entry, text);
                field.getValue().m_94202_(TEXT);
            } catch (IllegalArgumentException invalid) {
                field.getValue().m_94202_(0xFFFF7777);
                if (validationError.isEmpty()) {
                    validationError = entry.label();
                }
            }
        }
        return validationError.isEmpty();
    }

    private void openEditor(Supplier<Screen> editor) {
        if (commitNumericFields()) Minecraft.m_91087_().m_91152_(editor.get());
    }

    /**
     * Nothing is applied or saved unless every visible box parses. After SPEC.save the screen
     * returns to its parent.
     */
    private void saveAndClose() {
        if (!commitNumericFields()) return;
        applyDraftValues();
        ObviLinConfig.SPEC.save();
        m_7379_();
    }

    /**
     * Skips values that equal the snapshot, so untouched settings are not set again. Each draft is
     * cast according to the config value's type.
     */
    private void applyDraftValues() {
        for (Map.Entry<ConfigEntry, Object> draft : draftValues.entrySet()) {
            if (Objects.equals(originalValues.get(draft.getKey()), draft.getValue())) continue;
            ForgeConfigSpec.ConfigValue<?> value = draft.getKey().value();
            if (value instanceof ForgeConfigSpec.BooleanValue booleanValue) {
                booleanValue.set((Boolean) draft.getValue());
            } else if (value instanceof ForgeConfigSpec.IntValue intValue) {
                intValue.set(((Number) draft.getValue()).intValue());
            } else if (value instanceof ForgeConfigSpec.DoubleValue doubleValue) {
                doubleValue.set(((Number) draft.getValue()).doubleValue());
            }
        }
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // 257 is Enter, 335 is keypad Enter
        if (keyCode != 257 && keyCode != 335) {
            return super.m_7933_(keyCode, scanCode, modifiers);
        }
        // Enter commits and rebuilds, which redraws boxes from the trimmed text. The key is
        // reported as handled even when a box is invalid.
        if (!commitNumericFields()) return true;
        rebuildConfigWidgets();
        return true;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // Scrolling is blocked while a box is invalid, because the rebuild would drop that box
        // from numericFields.
        if (!commitNumericFields()) return true;
        // A positive delta moves back one item. Over the sidebar, categories move one at a time;
        // elsewhere, rows move two at a time.
        int direction = delta > 0 ? -1 : 1;
        if (mouseX < PAGE_MARGIN + sidebarWidth()) {
            categoryScroll = Mth.m_14045_(categoryScroll + direction, 0,
                    Math.max(0, categories.size() - visibleCategorySlots()));
        } else {
            entryScroll = Mth.m_14045_(entryScroll + direction * 2, 0,
                    Math.max(0, selectedEntries().size() - visibleEntrySlots()));
        }
        rebuildConfigWidgets();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Labels and defaults are drawn before super.m_88315_, and the tooltip after it, so it
        // overlaps both.
        m_280273_(graphics);

        int contentLeft = contentLeft();
        int contentRight = f_96543_ - PAGE_MARGIN;

        graphics.m_280653_(f_96547_, text("title", "Iron and Blood Settings"), f_96543_ / 2, 12,
                0xFFFFFF);
        graphics.m_280614_(f_96547_, text("categories", "Categories"), PAGE_MARGIN + 6, 34, 0xFFFFFF, true);

        graphics.m_280056_(f_96547_, trimToWidth(selectedCategoryTitle(), Math.max(1, contentRight - contentLeft - 8)),
                contentLeft + 4, 34, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, trimToWidth(selectedCategoryDescription(), Math.max(1, contentRight - contentLeft - 8)),
                contentLeft + 4, 48, MUTED_TEXT, false);

        List<ConfigEntry> entries = selectedEntries();
        int rowY = HEADER_HEIGHT + 8;
        int start = entryScroll;
        int end = Math.min(entries.size(), start + visibleEntrySlots());
        ConfigEntry hoveredEntry = null;
        for (int index = start; index < end; index++) {
            ConfigEntry entry = entries.get(index);
            int y = rowY + (index - start) * ROW_HEIGHT;
            boolean changed = !Objects.equals(originalValues.get(entry), draftValues.get(entry));
            // Leaves 150 pixels on the right for the row controls, with a minimum of 12 for the
            // label.
            int labelWidth = Math.max(12, contentRight - contentLeft - 150);
            graphics.m_280056_(f_96547_, trimToWidth((changed ? "* " : "") + entry.label(), labelWidth), contentLeft + 4, y + 5,
                    changed ? ACCENT : TEXT, true);
            String defaultText = text("default", "Default: %s", displayValue(entry, entry.value().getDefault())).getString();
            graphics.m_280056_(f_96547_, trimToWidth(defaultText, labelWidth), contentLeft + 4, y + 20, MUTED_TEXT, false);
            // The hover test spans the whole row width, including its controls.
            if (mouseX >= contentLeft && mouseX < contentRight && mouseY >= y && mouseY < y + ROW_HEIGHT) {
                hoveredEntry = entry;
            }
        }

        if (entries.isEmpty()) {
            graphics.m_280430_(f_96547_, text("no_results", "No matching settings."), contentLeft + 4, rowY + 8,
                    MUTED_TEXT);
        }

        // Counts changes across every entry, not only the ones shown.
        long changes = draftValues.entrySet().stream()
                .filter(entry -> !Objects.equals(originalValues.get(entry.getKey()), entry.getValue())).count();
        Component status = validationError.isEmpty()
                ? text("changes", "%s changes", changes)
                : text("invalid", "Check value: %s", validationError);
        graphics.m_280056_(f_96547_, trimToWidth(status.getString(), Math.max(1, f_96543_ - 270)), 182, f_96544_ - FOOTER_HEIGHT + 14,
                validationError.isEmpty() ? MUTED_TEXT : 0xFFFF7777, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        if (hoveredEntry != null) {
            renderEntryTooltip(graphics, hoveredEntry, mouseX, mouseY);
        }
    }

    /**
     * With f_96544_ of 240: (240 - 92 - 62 - 12) / 24 = 3. There is always at least one slot.
     */
    private int visibleCategorySlots() {
        return Math.max(1, (f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT - 12) / CATEGORY_HEIGHT);
    }

    /**
     * With f_96544_ of 240: (240 - 92 - 62 - 14) / 36 = 2 rows. There is always at least one.
     */
    private int visibleEntrySlots() {
        return Math.max(1, (f_96544_ - HEADER_HEIGHT - FOOTER_HEIGHT - 14) / ROW_HEIGHT);
    }

    private List<ConfigEntry> selectedEntries() {
        // Draft edits never change which entries match, so the key holds only the view state; for
        // example "3:false:" means category 3 with no search. This avoids refiltering on each of
        // the several calls made every frame.
        String filter = selectedCategory + ":" + commonView + ":" + searchQuery;
        if (!filter.equals(cachedFilter)) {
            cachedEntries = filterEntries();
            cachedFilter = filter;
        }
        return cachedEntries;
    }

    /**
     * A search matches against the label, key, help text, spec comment and category title across
     * all categories. The common view keeps COMMON_KEYS entries ordered by priority. Otherwise the
     * selected category's list is returned, already sorted by addCategory.
     */
    private List<ConfigEntry> filterEntries() {
        if (!searchQuery.isBlank()) {
            return allEntries().stream().filter(entry -> ConfigPresentation.matches(searchQuery, entry.label(),
                    ConfigPresentation.key(entry.value()), help(entry),
                    ConfigPresentation.comment(entry.value()), categoryTitle(entry.value().getPath().get(0)))).toList();
        }
        if (commonView) {
            return allEntries().stream()
                    .filter(entry -> ConfigPresentation.COMMON_KEYS.contains(ConfigPresentation.key(entry.value())))
                    .sorted(Comparator.comparingInt(entry -> ConfigPresentation.priority(entry.value())))
                    .toList();
        }
        return categories.isEmpty() ? List.of() : categories.get(selectedCategory).entries();
    }

    private List<ConfigEntry> allEntries() {
        return categories.stream().flatMap(category -> category.entries().stream()).toList();
    }

    private String selectedCategoryTitle() {
        if (!searchQuery.isBlank()) {
            return text("results", "Search results (%s)", selectedEntries().size()).getString();
        }
        if (commonView) return text("common", "Common settings").getString();
        // The fallback text appears only when the config had no admissible values at all.
        return categories.isEmpty() ? "CONFIGURATION"
                : categories.get(selectedCategory).title().toUpperCase(Locale.ROOT);
    }

    private String selectedCategoryDescription() {
        if (!searchQuery.isBlank()) {
            return text("search_help", "Results from all categories. Hover for details.").getString();
        }
        if (commonView) {
            return text("common_help",
                    "Hover for examples, units and ranges. Changes apply when saved.").getString();
        }
        return categories.isEmpty()
                ? "Review and tune Iron and Blood's common settings."
                : categories.get(selectedCategory).description();
    }

    private void renderEntryTooltip(GuiGraphics graphics, ConfigEntry entry, int mouseX, int mouseY) {
        // Wrap width is f_96543_ minus 32, clamped to 80 to 320; with f_96543_ of 200 that gives
        // 168.
        int tooltipWidth = Math.max(80, Math.min(320, f_96543_ - 32));
        List<FormattedCharSequence> lines = new ArrayList<>();
        lines.addAll(f_96547_.m_92923_(Component.m_237113_(entry.label()).m_130940_(ChatFormatting.GOLD), tooltipWidth));
        String help = help(entry);
        if (!help.isBlank()) lines.addAll(f_96547_.m_92923_(Component.m_237113_(help), tooltipWidth));
        lines.addAll(f_96547_.m_92923_(text("current", "Current: %s", displayValue(entry, draftValues.get(entry))),
                tooltipWidth));
        lines.addAll(f_96547_.m_92923_(text("default", "Default: %s", displayValue(entry, entry.value().getDefault())),
                tooltipWidth));
        // The allowed range line appears only for values that ConfigPresentation reports bounds
        // for.
        ConfigPresentation.bounds(entry.value()).ifPresent(range -> lines.addAll(f_96547_.m_92923_(text("range", "Allowed: %s to %s",
                ConfigPresentation.format(range.min()), ConfigPresentation.format(range.max())), tooltipWidth)));
        if (entry.value() instanceof ForgeConfigSpec.BooleanValue) {
            lines.addAll(f_96547_.m_92923_(text("boolean_help", "On enables this option; Off disables it."), tooltipWidth));
        } else if (ConfigPresentation.isFraction(entry.value())) {
            lines.addAll(f_96547_.m_92923_(text("fraction_help",
                    "Enter a fraction: 0.2 = 20%, 1 = 100%."), tooltipWidth));
        }
        if (ConfigPresentation.spec(entry.value()).needsWorldRestart()) {
            lines.addAll(f_96547_.m_92923_(text("restart", "Requires world reload."), tooltipWidth));
        }
        lines.addAll(f_96547_.m_92923_(Component.m_237113_(ConfigPresentation.key(entry.value())).m_130940_(ChatFormatting.GRAY),
                tooltipWidth));
        // The tooltip starts with the label and ends with the raw key, so it always has lines when
        // it is called.
        if (!lines.isEmpty()) graphics.m_280245_(f_96547_, lines, mouseX, mouseY);
    }

    /**
     * Booleans show On or Off. Numbers gain units by key: the first matching rule wins, so a key
     * ending in "_ticks" that also contains "multiplier" shows ticks. A value of 40 on such a key
     * also shows 40 / 20 = 2 seconds.
     */
    private String displayValue(ConfigEntry entry, Object value) {
        if (value instanceof Boolean enabled)
            return (enabled ? text("on", "On") : text("off", "Off")).getString();
        String formatted = ConfigPresentation.format(value);
        String key = ConfigPresentation.key(entry.value());
        if (value instanceof Number number) {
            if (key.endsWith("_ticks")) {
                return formatted + " " + text("ticks", "ticks").getString()
                        + " (" + ConfigPresentation.format(number.doubleValue() / 20.0) + " "
                        + text("seconds", "s").getString() + ")";
            }
            if (key.endsWith("_seconds") || key.contains("absorption_seconds_")) {
                return formatted + " " + text("seconds", "s").getString();
            }
            // Fractions also show a percentage: 0.25 shows 0.25 with 25 %.
            if (ConfigPresentation.isFraction(entry.value())) {
                return formatted + " (" + ConfigPresentation.format(number.doubleValue() * 100.0) + "%)";
            }
            if (key.contains("multiplier")) return formatted + "x";
        }
        return formatted;
    }

    private static String help(ConfigEntry entry) {
        String translation = "config.iron_and_blood.option." + ConfigPresentation.key(entry.value()) + ".help";
        // A translated help entry takes precedence over the spec comment.
        return I18n.m_118936_(translation) ? I18n.m_118938_(translation) : ConfigPresentation.comment(entry.value());
    }

    private static Component text(String key, String fallback, Object... arguments) {
        // Every screen string uses a config.iron_and_blood. key, with the given English text as
        // fallback.
        return Component.m_264642_("config.iron_and_blood." + key, fallback, arguments);
    }

    private int sidebarWidth() {
        // One third of f_96543_, kept between 100 and 164: 300 gives 100, 420 gives 140 and 600
        // gives 164.
        return Math.min(SIDEBAR_WIDTH, Math.max(100, f_96543_ / 3));
    }

    private int contentLeft() {
        return PAGE_MARGIN + sidebarWidth() + 10;
    }

    private int editorButtonWidth() {
        return Math.max(40, (f_96543_ - PAGE_MARGIN * 2 - 18) / 4);
    }

    /**
     * Records the widget so the next rebuildEntryWidgets can take it off again.
     */
    private <T extends AbstractWidget> T addEntryWidget(T widget) {
        entryWidgets.add(widget);
        return m_142416_(widget);
    }

    private static void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }

    /**
     * Removes characters one at a time until the rest plus "..." fits. If nothing fits, "..." is
     * returned even when it is wider than maxWidth.
     */
    private String trimToWidth(String value, int maxWidth) {
        if (f_96547_.m_92895_(value) <= maxWidth) return value;
        String suffix = "...";
        int end = value.length();
        while (end > 0 && f_96547_.m_92895_(value.substring(0, end) + suffix) > maxWidth) end--;
        return end == 0 ? suffix : value.substring(0, end) + suffix;
    }

    private record ConfigEntry(ForgeConfigSpec.ConfigValue<?> value, String label) { }

    private record Category(String title, String description, List<ConfigEntry> entries) { }

    /**
     * Reads the config by reflection. A value's first path segment names its category, and its
     * last segment forms the fallback label; ConfigPresentation.key names the translation.
     */
    private static List<Category> collectCategories() {
        Map<String, List<ConfigEntry>> entriesByCategory = new LinkedHashMap<>();

        // Only static ConfigValue fields of ObviLinConfig are read; instance fields and other
        // types are skipped.
        for (Field field : ObviLinConfig.class.getDeclaredFields()) {
            if (!Modifier.isStatic(field.getModifiers())
                    || !ForgeConfigSpec.ConfigValue.class.isAssignableFrom(field.getType())) {
                continue;
            }
            try {
                Object fieldValue = field.get(null);
                // Other ConfigValue kinds, such as strings or lists, are skipped because the rows
                // can only edit booleans and numbers.
                if (!(fieldValue instanceof ForgeConfigSpec.ConfigValue<?> value)
                        || !(value instanceof ForgeConfigSpec.BooleanValue
                        || value instanceof ForgeConfigSpec.IntValue
                        || value instanceof ForgeConfigSpec.DoubleValue)) {
                    continue;
                }

                List<String> path = value.getPath();
                // HIDDEN_IN_GAME_CONFIG_KEYS is empty, so here only values without a path are
                // dropped.
                if (path.isEmpty() || HIDDEN_IN_GAME_CONFIG_KEYS.contains(path.get(path.size() - 1))) {
                    continue;
                }
                String categoryName = path.get(0);
                entriesByCategory.computeIfAbsent(categoryName, ignored -> new ArrayList<>())
                        .add(new ConfigEntry(value, Component.m_264568_(
                                "config.iron_and_blood.option." + ConfigPresentation.key(value),
                                ConfigPresentation.fallbackLabel(path.get(path.size() - 1))).getString()));
            } catch (IllegalAccessException exception) {
                // A field that can't be read is logged and skipped, and the screen still opens
                // with the rest.
                ObviLinMod.LOGGER.warn("Could not add config value {} to the config screen", field.getName(), exception);
            }
        }

        List<Category> categories = new ArrayList<>();
        for (String categoryName : CATEGORY_ORDER) {
            // Removing each ordered name leaves only the unlisted categories for the loop below.
            addCategory(categories, categoryName, entriesByCategory.remove(categoryName));
        }
        // Categories missing from CATEGORY_ORDER follow in the order they were found.
        entriesByCategory.forEach((categoryName, entries) -> addCategory(categories, categoryName, entries));

        return categories;
    }

    /**
     * Sorts the list in place, by priority and then by label. The description comes from the
     * category help key, then CATEGORY_DESCRIPTIONS, then generated text.
     */
    private static void addCategory(List<Category> categories, String name, List<ConfigEntry> entries) {
        if (entries == null || entries.isEmpty()) return;
        entries.sort(Comparator.comparingInt((ConfigEntry entry) -> ConfigPresentation.priority(entry.value()))
                .thenComparing(ConfigEntry::label));
        categories.add(new Category(categoryTitle(name), text("category." + name + ".help",
                        CATEGORY_DESCRIPTIONS.getOrDefault(name, "Settings for "
                                + ConfigPresentation.fallbackLabel(name).toLowerCase(Locale.ROOT) + "."))
                .getString(), entries));
    }

    /**
     * Used both for sidebar titles and for search matching, so a search also finds entries by
     * their category's translated title.
     */
    private static String categoryTitle(String name) {
        return text("category." + name,
                CATEGORY_TITLES.getOrDefault(name, ConfigPresentation.fallbackLabel(name))).getString();
    }

    /** Button that draws a white top and bottom edge while selected. */
    private static final class PanelButton extends Button {
        /**
         * Mutable so rebuildEntryWidgets can move the highlight without recreating the button.
         */
        private boolean selected;
        private final int selectedColor;

        private PanelButton(int x, int y, int width, int height, Component message, OnPress onPress,
                boolean selected, int selectedColor) {
            super(x, y, width, height, message, onPress, Button.f_252438_);
            this.selected = selected;
            this.selectedColor = selectedColor;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            // The edges are drawn after the normal button so they sit on top of it.
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            if (selected) {
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 0xFFFFFFFF);
                graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_, m_252907_() + f_93619_, 0xFFFFFFFF);
            }
        }
    }
}
