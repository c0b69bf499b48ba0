/*
 * Provides an in-game editor for per-entity stat overrides kept in EntityStatsUserOverrides. A
 * scrolling list of saved entity ids sits on the left, and a form of numeric fields and three
 * three-state toggles sits on the right. Picking a list row or pressing LOAD copies the stored
 * override into the form, SAVE checks every field and writes a new EntityStats back, and DELETE
 * removes the override and clears the form. Form state lives in the EditBox fields and the
 * nullable Boolean toggles, and the layout method reads existing field text back so it can run
 * again without losing input. The sorted entries list, starting at listScroll, decides which rows
 * are laid out.
 */
package com.obvilin.client;

import com.obvilin.data.EntityStats;
import com.obvilin.data.EntityStatsUserOverrides;

import java.util.ArrayList;
import java.util.Comparator;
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

public final class EntityStatsEditorScreen extends Screen {
    private static final int PANEL = 0xEE101619;
    private static final int PANEL_RAISED = 0xEE1B2429;
    private static final int PANEL_HOVER = 0xEE29343A;
    private static final int BORDER = 0xFF3B4A50;
    private static final int TEXT = 0xFFE2E8E9;
    private static final int MUTED = 0xFF97A8AD;
    private static final int ACCENT = 0xFFC79A4A;
    private static final int ACTIVE = 0xFF934337;

    private final Screen parent;
    private final List<ResourceLocation> entries = new ArrayList<>();
    private EditBox idField;
    private EditBox healthField;
    private EditBox defenseField;
    private EditBox staminaField;
    private EditBox naturalBodyDamageField;
    private EditBox naturalDefenseDamageField;
    private EditBox naturalDamageMultiplierField;
    private Button sizeVariantsButton;
    private Button vanillaMobDamageButton;
    private Button canBleedButton;
    /**
     * Null means the toggle is unset; load fills these from the stored override, delete resets
     * them to null, and save passes them straight into EntityStats.
     */
    private Boolean sizeVariants;
    private Boolean vanillaMobDamage;
    private Boolean canBleed;
    /**
     * Index of the first saved entry shown, clamped in both the layout method and the scroll
     * handler to at most entries.size() minus the visible row count.
     */
    private int listScroll;
    /**
     * Computed during layout and reused by the render method so the field captions line up with
     * the fields.
     */
    private int formLeft;
    private int firstColumn;
    private int secondColumn;

    public EntityStatsEditorScreen(Screen parent) {
        super(Component.m_237113_("Entity Stats"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // The list is reloaded before the rows are laid out so the rows match the current
        // overrides.
        refreshEntries();
        int left = 12;
        int listWidth = 184;
        // The form starts to the right of the list: 12 + 184 + 12 = 208.
        formLeft = left + listWidth + 12;
        int previewWidth = Math.max(130, Math.min(280, this.f_96543_ - formLeft - 18));
        int fieldsWidth = Math.max(278, this.f_96543_ - formLeft - 18);
        int formGap = 8;
        // With f_96543_ = 640, fieldsWidth = max(278, 640 - 208 - 18) = 414, each column is
        // max(130, (414 - 8) / 2) = 203, and secondColumn = 208 + 203 + 8 = 419.
        int formColumnWidth = Math.max(130, (fieldsWidth - formGap) / 2);
        firstColumn = formLeft;
        secondColumn = formLeft + formColumnWidth + formGap;

        // Each field is recreated with the text of the field it replaces, which is empty on the
        // first run because the fields are still null; the id field spans both columns.
        idField = addField(formLeft, 68, fieldsWidth, currentValue(idField));
        healthField = addField(firstColumn, 112, formColumnWidth, currentValue(healthField));
        defenseField = addField(secondColumn, 112, formColumnWidth, currentValue(defenseField));
        staminaField = addField(firstColumn, 156, formColumnWidth, currentValue(staminaField));
        naturalBodyDamageField = addField(secondColumn, 156, formColumnWidth, currentValue(naturalBodyDamageField));
        naturalDefenseDamageField = addField(firstColumn, 200, formColumnWidth, currentValue(naturalDefenseDamageField));
        naturalDamageMultiplierField = addField(secondColumn, 200, formColumnWidth, currentValue(naturalDamageMultiplierField));

        int formButtonGap = 6;
        // Three toggles share one row: at fieldsWidth 414 each is max(90, (414 - 12) / 3) = 134
        // wide, and the last one takes whatever width remains so the row ends flush with the
        // fields.
        int toggleButtonWidth = Math.max(90, (fieldsWidth - formButtonGap * 2) / 3);
        sizeVariantsButton = m_142416_(new PanelButton(
                formLeft,
                246,
                toggleButtonWidth,
                20,
                Component.m_237113_(sizeLabel()),
                button -> cycleSizeVariants(),
                false,
                PANEL_RAISED
        ));
        vanillaMobDamageButton = m_142416_(new PanelButton(
                formLeft + toggleButtonWidth + formButtonGap,
                246,
                toggleButtonWidth,
                20,
                Component.m_237113_(vanillaDamageLabel()),
                button -> cycleVanillaMobDamage(),
                false,
                PANEL_RAISED
        ));
        canBleedButton = m_142416_(new PanelButton(
                formLeft + (toggleButtonWidth + formButtonGap) * 2,
                246,
                fieldsWidth - (toggleButtonWidth + formButtonGap) * 2,
                20,
                Component.m_237113_(canBleedLabel()),
                button -> cycleCanBleed(),
                false,
                PANEL_RAISED
        ));
        m_142416_(new PanelButton(formLeft, this.f_96544_ - 32, 74, 20, Component.m_237113_("SAVE"), button -> save(),
                false, ACTIVE));
        m_142416_(new PanelButton(formLeft + 80, this.f_96544_ - 32, 74, 20, Component.m_237113_("LOAD"), button -> load(),
                false, PANEL_RAISED));
        m_142416_(new PanelButton(formLeft + 160, this.f_96544_ - 32, 74, 20, Component.m_237113_("DELETE"), button -> delete(),
                false, PANEL_RAISED));
        m_142416_(new PanelButton(this.f_96543_ - 86, this.f_96544_ - 32, 74, 20, Component.m_237113_("BACK"), button -> m_7379_(),
                false, PANEL_RAISED));

        // Rows are 20 apart starting at y 58; with f_96544_ = 360 this gives (360 - 86) / 20 = 13
        // rows, and at least one row is always kept.
        int visible = Math.max(1, (this.f_96544_ - 86) / 20);
        // Clamping here covers a list that shrank after a delete: with 20 entries and 13 visible
        // rows, listScroll cannot exceed 7.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, entries.size() - visible)));
        for (int index = listScroll; index < Math.min(entries.size(), listScroll + visible); index++) {
            ResourceLocation id = entries.get(index);
            int y = 58 + (index - listScroll) * 20;
            // A row is marked selected when its id text exactly equals the id field text, so the
            // highlight follows whatever is typed.
            m_142416_(new PanelButton(left + 6, y, listWidth - 12, 18, Component.m_237113_(id.toString()),
                    button -> select(id), id.toString().equals(idField.m_94155_()), PANEL_RAISED));
        }
    }

    // Keeps typed values when the widgets are rebuilt.
    private static String currentValue(EditBox field) {
        return field == null ? "" : field.m_94155_();
    }

    /**
     * Shared setup for every form field: text colors and a 64-character limit.
     */
    private EditBox addField(int x, int y, int width, String value) {
        EditBox field = new EditBox(f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94144_(value);
        field.m_94182_(true);
        field.m_94202_(TEXT);
        field.m_94205_(MUTED);
        field.m_94199_(64);
        return m_142416_(field);
    }

    private void select(ResourceLocation id) {
        // The id field is set before load because load reads the id from it.
        idField.m_94144_(id.toString());
        load();
        m_232761_();
    }

    /**
     * An unknown or unparsable id stops here, with the field already recolored by validEntityId.
     * An id with no stored override still loads, and the all-null result blanks every field and
     * resets the toggles.
     */
    private void load() {
        ResourceLocation id = validEntityId();
        if (id == null) {
            return;
        }
        EntityStats stats = userOverride(id);
        healthField.m_94144_(format(stats.maxHealth()));
        defenseField.m_94144_(format(stats.naturalDefense()));
        staminaField.m_94144_(format(stats.maxStamina()));
        naturalBodyDamageField.m_94144_(format(stats.naturalBodyDamage()));
        naturalDefenseDamageField.m_94144_(format(stats.naturalDefenseDamage()));
        // NaN marks an unset multiplier, so it shows as an empty field; save turns an empty
        // multiplier back into NaN.
        naturalDamageMultiplierField.m_94144_(Double.isFinite(stats.naturalDamageMultiplier())
                ? format(stats.naturalDamageMultiplier()) : "");
        sizeVariants = stats.sizeVariants();
        vanillaMobDamage = stats.vanillaMobDamage();
        canBleed = stats.canBleed();
        idField.m_94202_(TEXT);
        sizeVariantsButton.m_93666_(Component.m_237113_(sizeLabel()));
        vanillaMobDamageButton.m_93666_(Component.m_237113_(vanillaDamageLabel()));
        canBleedButton.m_93666_(Component.m_237113_(canBleedLabel()));
    }

    private void save() {
        // All parses run before the check so each invalid field is recolored, not just the first
        // one.
        ResourceLocation id = validEntityId();
        Double health = number(healthField, true);
        Double defense = number(defenseField, false);
        Double stamina = number(staminaField, true);
        Double naturalBodyDamage = number(naturalBodyDamageField, false);
        Double naturalDefenseDamage = number(naturalDefenseDamageField, false);
        Double naturalDamageMultiplier = number(naturalDamageMultiplierField, false);
        // A blank field is accepted as null, but any non-blank field that fails to parse cancels
        // the whole save, so a partial override is never written.
        if (id == null || (health == null && !healthField.m_94155_().isBlank())
                || (defense == null && !defenseField.m_94155_().isBlank())
                || (stamina == null && !staminaField.m_94155_().isBlank())
                || (naturalBodyDamage == null && !naturalBodyDamageField.m_94155_().isBlank())
                || (naturalDefenseDamage == null && !naturalDefenseDamageField.m_94155_().isBlank())
                || (naturalDamageMultiplier == null && !naturalDamageMultiplierField.m_94155_().isBlank())) {
            return;
        }
        // Values the form does not show, such as staminaMultiplier, armorProfile and humanoid, are
        // copied from the existing override so saving does not erase them.
        EntityStats previous = userOverride(id);
        EntityStatsUserOverrides.put(id, new EntityStats(previous.defense(),
                defense, health, stamina, previous.staminaMultiplier(), sizeVariants,
                previous.armorProfile(), previous.humanoid(),
                naturalBodyDamage, naturalDefenseDamage,
                naturalDamageMultiplier == null ? Double.NaN : naturalDamageMultiplier,
                vanillaMobDamage, canBleed));
        // Reloaded so a newly saved id appears in the list.
        refreshEntries();
        m_232761_();
    }

    private void delete() {
        ResourceLocation id = validEntityId();
        if (id == null) {
            return;
        }
        // Only the stat fields and toggles are cleared; the id field keeps its text.
        EntityStatsUserOverrides.remove(id);
        healthField.m_94144_("");
        defenseField.m_94144_("");
        staminaField.m_94144_("");
        naturalBodyDamageField.m_94144_("");
        naturalDefenseDamageField.m_94144_("");
        naturalDamageMultiplierField.m_94144_("");
        sizeVariants = null;
        vanillaMobDamage = null;
        canBleed = null;
        refreshEntries();
        m_232761_();
    }

    private ResourceLocation validEntityId() {
        // The text is trimmed first; an unparsable id yields null, and a parsed id must also exist
        // in the Forge entity type registry.
        ResourceLocation id = ResourceLocation.m_135820_(idField.m_94155_().trim());
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            idField.m_94202_(0xFFE05A4F);
            return null;
        }
        idField.m_94202_(TEXT);
        return id;
    }

    /**
     * Returns null for both blank and invalid text, and callers tell them apart by checking
     * isBlank. With positive set, zero is rejected (a health of 0 fails); otherwise zero is
     * allowed but negatives are not, and NaN and infinities always fail.
     */
    private Double number(EditBox field, boolean positive) {
        if (field.m_94155_().isBlank()) {
            field.m_94202_(TEXT);
            return null;
        }
        try {
            double value = Double.parseDouble(field.m_94155_());
            if (!Double.isFinite(value) || positive && value <= 0.0 || !positive && value < 0.0) {
                throw new NumberFormatException();
            }
            field.m_94202_(TEXT);
            return value;
        } catch (NumberFormatException exception) {
            field.m_94202_(0xFFE05A4F);
            return null;
        }
    }

    private void cycleSizeVariants() {
        // Cycles null, TRUE, FALSE, then back to null.
        sizeVariants = sizeVariants == null ? Boolean.TRUE : sizeVariants ? Boolean.FALSE : null;
        sizeVariantsButton.m_93666_(Component.m_237113_(sizeLabel()));
    }

    private String sizeLabel() {
        return sizeVariants == null ? "SIZE: INHERIT" : sizeVariants ? "SIZE: ON" : "SIZE: OFF";
    }

    private void cycleVanillaMobDamage() {
        // This toggle cycles in a different order from the other two: null, FALSE, TRUE, then
        // null.
        vanillaMobDamage = vanillaMobDamage == null ? Boolean.FALSE
                : vanillaMobDamage ? null : Boolean.TRUE;
        vanillaMobDamageButton.m_93666_(Component.m_237113_(vanillaDamageLabel()));
    }

    private String vanillaDamageLabel() {
        return vanillaMobDamage == null ? "DAMAGE: INHERIT"
                : vanillaMobDamage ? "DAMAGE: VANILLA" : "DAMAGE: IAB";
    }

    private void cycleCanBleed() {
        canBleed = canBleed == null ? Boolean.TRUE : canBleed ? Boolean.FALSE : null;
        canBleedButton.m_93666_(Component.m_237113_(canBleedLabel()));
    }

    private String canBleedLabel() {
        return canBleed == null ? "BLEED: AUTO" : canBleed ? "BLEED: ALLOW" : "BLEED: DENY";
    }

    private static EntityStats userOverride(ResourceLocation id) {
        // With no stored override, an EntityStats with every nullable value null and both double
        // values NaN is returned, so load blanks the form and save copies only unset values.
        return EntityStatsUserOverrides.userOverride(id).orElseGet(() -> new EntityStats(null, null, null, null, Double.NaN, null, null, null, null, null, Double.NaN, null, null));
    }

    private void refreshEntries() {
        entries.clear();
        entries.addAll(EntityStatsUserOverrides.entries().keySet());
        // Sorted by the string form of each id so the list order stays stable between refreshes.
        entries.sort(Comparator.comparing(ResourceLocation::toString));
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 196 is the list's right edge (12 + 184), and scrolling to the right of it is handled
        // normally.
        if (mouseX >= 196) {
            return super.m_6050_(mouseX, mouseY, delta);
        }
        int visible = Math.max(1, (f_96544_ - 86) / 20);
        // Scrolling up (a positive delta) moves one row toward the start, and the result is
        // clamped to the same range as in layout.
        listScroll = Math.max(0, Math.min(listScroll + (delta > 0 ? -1 : 1), Math.max(0, entries.size() - visible)));
        m_232761_();
        return true;
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        // Captions sit 12 above their fields and use the column positions stored during layout.
        graphics.m_280137_(f_96547_, "Entity Stats", f_96543_ / 2, 16, 0xFFFFFF);
        graphics.m_280056_(f_96547_, "Saved Entities", 18, 42, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "ENTITY ID", formLeft, 56, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "MAX HEALTH", firstColumn, 100, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "NATURAL DEFENSE", secondColumn, 100, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "MAX STAMINA", firstColumn, 144, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "NATURAL BODY DAMAGE", secondColumn, 144, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "NATURAL DEFENSE DAMAGE", firstColumn, 188, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "NATURAL DAMAGE MULTIPLIER", secondColumn, 188, 0xFFFFFF, true);
        // Called last so the widgets draw over the captions.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private static final class PanelButton extends Button {
        private final boolean selected;
        private final int selectedColor;

        private PanelButton(int x, int y, int width, int height, Component label, OnPress onPress, boolean selected, int selectedColor) {
            super(x, y, width, height, label, onPress, f_252438_);
            this.selected = selected;
            this.selectedColor = selectedColor;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            if (selected) {
                // Selected rows get a one-pixel white line along the top and bottom edges.
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 0xFFFFFFFF);
                graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_,
                        m_252907_() + f_93619_, 0xFFFFFFFF);
            }
        }
    }

    private static void outline(GuiGraphics graphics, int left, int top, int right, int bottom, int color) {
        graphics.m_280509_(left, top, right, top + 1, color);
        graphics.m_280509_(left, bottom - 1, right, bottom, color);
        graphics.m_280509_(left, top, left + 1, bottom, color);
        graphics.m_280509_(right - 1, top, right, bottom, color);
    }

    private static String format(Double value) {
        if (value == null) {
            return "";
        }
        // Locale.ROOT keeps a dot as the decimal separator so the text parses back. Trailing zeros
        // and then a bare dot are stripped: 2.5 becomes 2.5000 and then 2.5, and 10 becomes
        // 10.0000, then 10., and finally 10.
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }
}
