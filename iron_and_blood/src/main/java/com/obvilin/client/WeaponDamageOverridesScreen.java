/*
 * Edits the weapon damage override strings held in ObviLinConfig.WEAPON_DAMAGE_OVERRIDES through a
 * list of saved entries on the left and an edit form on the right. Form state lives in the draft
 * string fields rather than in the widgets, because every rebuild discards the widgets and creates
 * new ones. captureForm copies widget text into the drafts, and m_7856_ creates fresh widgets from
 * those drafts. Selecting a row parses its string with loadDraft, and Save turns the form back
 * into that string format. Every change to the list goes through persist, which saves the config
 * and reloads the overrides.
 */
package com.obvilin.client;

import com.obvilin.combat.WeaponCategory;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.WeaponStatOverrideLoader;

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

public final class WeaponDamageOverridesScreen extends Screen {
    private static final int PANEL_RAISED = 0xEE1B2429;
    /**
     * ARGB colours with full alpha for normal and hint text. The validators mark invalid input
     * with their own literal red value.
     */
    private static final int TEXT = 0xFFE2E8E9;
    private static final int MUTED = 0xFF97A8AD;
    private static final int ACTIVE = 0xFF933437;

    private final Screen parent;
    /**
     * In-memory working copy of the configured entries. The config only sees edits when persist
     * copies this list back.
     */
    private final List<String> entries = new ArrayList<>();
    private EditBox selectorField;
    private EditBox bodyDamageField;
    private EditBox defenseDamageField;
    private EditBox staminaField;
    private Button categoryButton;
    private Button autoRatioButton;
    private Button bleedingButton;
    private WeaponCategory category = WeaponCategory.SWORD;
    private boolean autoRatio = true;
    /**
     * Tri-state setting: -1 defers to the category default and writes no option, 1 writes
     * bleeding=true, and 0 writes bleeding=false.
     */
    private int bleedingMode = -1;
    /**
     * At -1 the form is not bound to a row, so Save either replaces an entry with the same
     * selector or appends a new one.
     */
    private int selectedIndex = -1;
    /**
     * Index of the first visible list row. m_7856_ and m_6050_ keep it within 0..entries.size() -
     * visibleSlots().
     */
    private int listScroll;
    private int formLeft;
    /**
     * Set while code writes a field itself, so the field responders do not treat that write as
     * user input.
     */
    private boolean updatingFields;
    /**
     * Set by rebuildFromDraft and consumed by the next m_7856_. It stops the old widgets from
     * overwriting drafts that were just loaded on purpose.
     */
    private boolean useDraftOnNextInit;
    private String selectorDraft = "";
    /**
     * These initial drafts are the SWORD baselines, the same values clearForm restores.
     */
    private String bodyDamageDraft = format(WeaponCategory.SWORD.baseBodyDamage());
    private String defenseDamageDraft = format(WeaponCategory.SWORD.baseDefenseDamage());
    private String staminaDraft = "1";

    public WeaponDamageOverridesScreen(final Screen parent) {
        super(Component.m_237113_("Weapon Damage Overrides"));
        this.parent = parent;
        entries.addAll(ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
    }

    @Override
    protected void m_7856_() {
        // Normally text is pulled from the old widgets into the drafts, so typed input survives a
        // rebuild. It is skipped when the drafts were set deliberately.
        if (!useDraftOnNextInit) captureForm();
        useDraftOnNextInit = false;
        final int left = 12;
        final int listWidth = 258;
        // The list spans x 12 to 270, which is the boundary m_6050_ uses, so the form starts at
        // 282. On a 480-wide screen formWidth is max(150, 480 - 282 - 18) = 180 and half is 87.
        this.formLeft = left + listWidth + 12;
        final int formWidth = Math.max(150, this.f_96543_ - this.formLeft - 18);
        final int half = Math.max(72, (formWidth - 6) / 2);

        this.selectorField = addField(this.formLeft, 66, formWidth, 180, this.selectorDraft);
        m_142416_(new PanelButton(this.formLeft, 90, half, 20, Component.m_237113_("Browse Items"),
                b -> browse(false), false));
        m_142416_(new PanelButton(this.formLeft + half + 6, 90, formWidth - half - 6, 20,
                Component.m_237113_("Browse Tags"), b -> browse(true), false));

        this.categoryButton = m_142416_(new PanelButton(this.formLeft, 132, formWidth, 20,
                Component.m_237113_(categoryLabel()), b -> cycleCategory(), false));
        this.bodyDamageField = addField(this.formLeft, 174, half, 24, this.bodyDamageDraft);
        this.defenseDamageField = addField(this.formLeft + half + 6, 174, formWidth - half - 6, 24, this.defenseDamageDraft);
        // Defense damage can only be typed in manual mode. In auto mode it is always derived from
        // body damage.
        this.defenseDamageField.m_94186_(!this.autoRatio);
        // The responders are attached after addField has set the initial text, so seeding a field
        // from its draft does not fire them.
        this.bodyDamageField.m_94151_(value -> {
            if (this.updatingFields) return;
            this.bodyDamageDraft = value;
            if (this.autoRatio) recalculateDefenseDamage();
        });
        this.defenseDamageField.m_94151_(value -> {
            if (!this.updatingFields) this.defenseDamageDraft = value;
        });

        this.autoRatioButton = m_142416_(new PanelButton(this.formLeft, 198, half, 20,
                Component.m_237113_(autoRatioLabel()), b -> toggleAutoRatio(), this.autoRatio));
        this.bleedingButton = m_142416_(new PanelButton(this.formLeft + half + 6, 198, formWidth - half - 6, 20,
                Component.m_237113_(bleedingLabel()), b -> cycleBleeding(), this.bleedingMode >= 0));
        this.staminaField = addField(this.formLeft, 242, formWidth, 24, this.staminaDraft);

        m_142416_(new PanelButton(this.formLeft, this.f_96544_ - 32, 74, 20, Component.m_237113_("Save"),
                b -> saveEntry(), false));
        m_142416_(new PanelButton(this.formLeft + 80, this.f_96544_ - 32, 74, 20, Component.m_237113_("New"),
                b -> clearForm(), false));
        m_142416_(new PanelButton(this.formLeft + 160, this.f_96544_ - 32, 74, 20, Component.m_237113_("Delete"),
                b -> deleteEntry(), false));
        m_142416_(new PanelButton(this.f_96543_ - 86, this.f_96544_ - 32, 74, 20, Component.m_237113_("Back"),
                b -> m_7379_(), false));

        final int slots = visibleSlots();
        // For example, with 10 entries and 7 slots the scroll is clamped to 0..3. Lists shorter
        // than the slot count pin it at 0.
        this.listScroll = Math.max(0, Math.min(this.listScroll, Math.max(0, this.entries.size() - slots)));
        for (int i = this.listScroll; i < Math.min(this.entries.size(), this.listScroll + slots); i++) {
            final int index = i;
            // Each row is 20 px tall, starting at y 58, and entry strings longer than 39
            // characters are shortened for display. The row matching selectedIndex gets the
            // highlight.
            m_142416_(new PanelButton(left + 6, 58 + (i - this.listScroll) * 20,
                    listWidth - 12, 18, Component.m_237113_(shortLabel(this.entries.get(i), 39)),
                    b -> selectEntry(index), i == this.selectedIndex));
        }
    }

    /**
     * Every field is 20 px tall with the shared text colours. Its text is set before it is
     * registered, so no responder sees the initial value.
     */
    private EditBox addField(final int x, final int y, final int width, final int maxLength, final String value) {
        final EditBox field = new EditBox(this.f_96547_, x, y, width, 20, Component.m_237119_());
        field.m_94182_(true);
        field.m_94202_(TEXT);
        field.m_94205_(MUTED);
        field.m_94199_(maxLength);
        field.m_94144_(value);
        return m_142416_(field);
    }

    private void browse(final boolean tags) {
        // The drafts are captured before switching screens so typed values are not lost. The
        // picker then reports back through applyPickedSelector.
        captureForm();
        Minecraft.m_91087_().m_91152_(new ItemSelectorPickerScreen(this, tags, this::applyPickedSelector));
    }

    private void applyPickedSelector(final String selector) {
        this.selectorDraft = selector;
        // The picker may call back before any widget exists, so the draft is always updated and
        // the field only when present.
        if (this.selectorField != null) this.selectorField.m_94144_(selector);
    }

    private void selectEntry(final int index) {
        // Out-of-range indexes are ignored, because the list can shrink between building the rows
        // and clicking them.
        if (index < 0 || index >= this.entries.size()) return;
        this.selectedIndex = index;
        loadDraft(this.entries.get(index));
        rebuildFromDraft();
    }

    // Entry format: selector|bodyDamage|defenseDamage followed by optional key=value options.
    private void loadDraft(final String raw) {
        // The -1 limit keeps trailing empty fields, so an entry like "a||" still yields three
        // fields, with blank damage values.
        final String[] fields = raw.split("\\|", -1);
        this.selectorDraft = fields.length > 0 ? fields[0].trim() : "";
        this.bodyDamageDraft = fields.length > 1 ? fields[1].trim() : "";
        this.defenseDamageDraft = fields.length > 2 ? fields[2].trim() : "";
        this.staminaDraft = "1";
        // All optional settings are reset first, so options missing from this entry do not carry
        // over from the previously selected one.
        this.category = WeaponCategory.FALLBACK;
        this.bleedingMode = -1;
        boolean explicitCategory = false;
        for (int i = 3; i < fields.length; i++) {
            final String option = fields[i].trim();
            final int separator = option.indexOf('=');
            // An option without '=', with an empty key, or with nothing after '=' is skipped.
            // Unknown keys fall through the switch, and a repeated key is won by its last
            // occurrence.
            if (separator <= 0 || separator == option.length() - 1) continue;
            final String key = option.substring(0, separator).trim().toLowerCase(Locale.ROOT);
            final String value = option.substring(separator + 1).trim();
            switch (key) {
                case "category" -> {
                    try {
                        this.category = WeaponCategory.valueOf(value.toUpperCase(Locale.ROOT));
                        explicitCategory = true;
                    } catch (IllegalArgumentException ignored) {
                        this.category = WeaponCategory.FALLBACK;
                    }
                }
                // Boolean.parseBoolean yields true only for "true" in any case, so any other value
                // stores 0 (No).
                case "bleeding", "bleed" -> this.bleedingMode = Boolean.parseBoolean(value) ? 1 : 0;
                case "stamina", "stamina_damage", "stamina_multiplier" -> this.staminaDraft = value;
            }
        }
        // Auto ratio is restored only when the entry named a valid category and its defense damage
        // already matches that category's ratio. Otherwise hand-tuned values would be silently
        // recomputed.
        this.autoRatio = explicitCategory && matchesCategoryRatio(this.bodyDamageDraft, this.defenseDamageDraft, this.category);
    }

    private void captureForm() {
        if (this.selectorField != null) this.selectorDraft = this.selectorField.m_94155_();
        if (this.bodyDamageField != null) this.bodyDamageDraft = this.bodyDamageField.m_94155_();
        if (this.defenseDamageField != null) this.defenseDamageDraft = this.defenseDamageField.m_94155_();
        if (this.staminaField != null) this.staminaDraft = this.staminaField.m_94155_();
    }

    private void saveEntry() {
        captureForm();
        final String selector = normalizedSelector(this.selectorDraft);
        // An empty or invalid field returns null and turns that field red.
        final Double bodyDamage = number(this.bodyDamageField, false);
        if (this.autoRatio && bodyDamage != null) {
            // In auto mode the defense value is re-derived from the saved body damage before the
            // defense field is read. This keeps the two consistent even if a draft drifted.
            this.defenseDamageDraft = format(bodyDamage * categoryRatio(this.category));
            this.updatingFields = true;
            this.defenseDamageField.m_94144_(this.defenseDamageDraft);
            this.updatingFields = false;
        }
        final Double defenseDamage = number(this.defenseDamageField, false);
        final Double stamina = number(this.staminaField, false);
        // If any value is invalid, nothing is saved and the fields marked red stay red to show
        // which input failed.
        if (selector == null || bodyDamage == null || defenseDamage == null || stamina == null) return;

        final StringBuilder raw = new StringBuilder(selector)
                .append('|').append(format(bodyDamage))
                .append('|').append(format(defenseDamage))
                .append("|category=").append(this.category.name().toLowerCase(Locale.ROOT));
        // The bleeding option is written only when it is explicit. At -1 the entry keeps deferring
        // to the category default.
        if (this.bleedingMode >= 0) raw.append("|bleeding=").append(this.bleedingMode == 1);
        // A stamina value of 1 is the default and is left out. For example, stamina 1.5 adds
        // "|stamina=1.5".
        if (Math.abs(stamina - 1.0D) > 0.000000001D) raw.append("|stamina=").append(format(stamina));

        final int duplicate = findSelector(selector);
        // A bound row is overwritten even if the selector changed. Otherwise an existing entry
        // with the same selector is replaced, and only a new selector appends.
        if (this.selectedIndex >= 0 && this.selectedIndex < this.entries.size()) {
            this.entries.set(this.selectedIndex, raw.toString());
        } else if (duplicate >= 0) {
            this.entries.set(duplicate, raw.toString());
            this.selectedIndex = duplicate;
        } else {
            this.entries.add(raw.toString());
            this.selectedIndex = this.entries.size() - 1;
        }
        persist();
        // The form is reloaded from the stored string, so it shows the normalised selector and
        // formatted numbers that were actually saved.
        loadDraft(this.entries.get(this.selectedIndex));
        rebuildFromDraft();
    }

    private void deleteEntry() {
        if (this.selectedIndex < 0 || this.selectedIndex >= this.entries.size()) return;
        this.entries.remove(this.selectedIndex);
        persist();
        clearForm();
    }

    private void clearForm() {
        this.selectedIndex = -1;
        this.category = WeaponCategory.SWORD;
        this.autoRatio = true;
        this.bleedingMode = -1;
        this.selectorDraft = "";
        this.bodyDamageDraft = format(this.category.baseBodyDamage());
        this.defenseDamageDraft = format(this.category.baseDefenseDamage());
        this.staminaDraft = "1";
        rebuildFromDraft();
    }

    private void persist() {
        // An immutable snapshot is handed to the config, so later edits to entries do not reach it
        // until the next persist.
        ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.set(List.copyOf(this.entries));
        ObviLinConfig.SPEC.save();
        WeaponStatOverrideLoader.reloadConfigOverrides();
    }

    private void cycleCategory() {
        captureForm();
        WeaponCategory[] values = WeaponCategory.values();
        // Cycles through the categories in declaration order and wraps from the last one back to
        // the first.
        this.category = values[(this.category.ordinal() + 1) % values.length];
        if (this.autoRatio) recalculateDefenseDamage();
        this.categoryButton.m_93666_(Component.m_237113_(categoryLabel()));
    }

    private void toggleAutoRatio() {
        captureForm();
        this.autoRatio = !this.autoRatio;
        if (this.autoRatio) recalculateDefenseDamage();
        this.defenseDamageField.m_94186_(!this.autoRatio);
        this.autoRatioButton.m_93666_(Component.m_237113_(autoRatioLabel()));
    }

    private void cycleBleeding() {
        // Cycles Category Default (-1) to Yes (1) to No (0), then back to Category Default.
        this.bleedingMode = this.bleedingMode == -1 ? 1 : this.bleedingMode == 1 ? 0 : -1;
        this.bleedingButton.m_93666_(Component.m_237113_(bleedingLabel()));
    }

    private void recalculateDefenseDamage() {
        // Reads the draft, not the widget, so this also works before the fields exist. An
        // unparsable body damage leaves the defense value untouched.
        final Double bodyDamage = parseNumber(this.bodyDamageDraft);
        if (bodyDamage == null) return;
        this.defenseDamageDraft = format(bodyDamage * categoryRatio(this.category));
        if (this.defenseDamageField != null) {
            this.updatingFields = true;
            this.defenseDamageField.m_94144_(this.defenseDamageDraft);
            this.updatingFields = false;
        }
    }

    private void rebuildFromDraft() {
        // The flag makes the next m_7856_ keep the drafts as they are instead of reading the
        // widgets that are about to be replaced.
        this.useDraftOnNextInit = true;
        this.m_232761_();
    }

    private String normalizedSelector(final String raw) {
        final String trimmed = raw.trim();
        // A leading '#' marks a tag. Tags only need a parseable id, but a plain item id must also
        // exist in the item registry.
        final boolean tag = trimmed.startsWith("#");
        final String idText = tag ? trimmed.substring(1).trim() : trimmed;
        final ResourceLocation id = ResourceLocation.m_135820_(idText);
        if (id == null || (!tag && !ForgeRegistries.ITEMS.containsKey(id))) {
            this.selectorField.m_94202_(0xFFE05A4F);
            // A null return tells saveEntry to abort. The field is turned red so the user sees
            // which input failed.
            return null;
        }
        this.selectorField.m_94202_(TEXT);
        // The output is rebuilt from the parsed id, so surrounding spaces are dropped, including
        // any between '#' and the id.
        return tag ? "#" + id : id.toString();
    }

    private Double number(final EditBox field, final boolean optional) {
        final String raw = field.m_94155_().trim();
        if (raw.isEmpty()) {
            field.m_94202_(optional ? TEXT : 0xFFE05A4F);
            return null;
        }
        final Double value = parseNumber(raw);
        field.m_94202_(value == null ? 0xFFE05A4F : TEXT);
        return value;
    }

    /**
     * Negative, NaN, infinite and unparsable inputs all return null, so each damage and stamina
     * value must be a finite number of at least 0.
     */
    private static Double parseNumber(final String raw) {
        try {
            final double value = Double.parseDouble(raw.trim());
            return Double.isFinite(value) && value >= 0.0D ? value : null;
        } catch (NumberFormatException exception) {
            return null;
        }
    }

    private static boolean matchesCategoryRatio(final String bodyDamage, final String defenseDamage,
                                                final WeaponCategory category) {
        final Double body = parseNumber(bodyDamage);
        final Double defense = parseNumber(defenseDamage);
        if (body == null || defense == null) return false;
        final double expected = body * categoryRatio(category);
        // The tolerance is 0.1% of the expected value with a floor of 0.001. For example, body 6
        // at ratio 0.5 expects 3, and 3.002 still matches.
        return Math.abs(defense - expected) <= Math.max(0.001D, expected * 0.001D);
    }

    private static double categoryRatio(final WeaponCategory category) {
        // A category with no base body damage has ratio 0, which avoids dividing by zero.
        return category.baseBodyDamage() <= 0.000000001D ? 0.0D
                : category.baseDefenseDamage() / category.baseBodyDamage();
    }

    private String categoryLabel() { return "Category: " + titleCase(this.category.name()); }
    private String autoRatioLabel() { return this.autoRatio ? "Auto Ratio: On" : "Auto Ratio: Off"; }
    private String bleedingLabel() {
        return "Bleeding: " + switch (this.bleedingMode) {
            case 0 -> "No";
            case 1 -> "Yes";
            default -> "Category Default";
        };
    }

    private int findSelector(final String selector) {
        for (int i = 0; i < this.entries.size(); i++) {
            // Splitting into at most two parts isolates the selector without parsing the rest of
            // the entry. A match needs the exact normalised string.
            final String[] fields = this.entries.get(i).split("\\|", 2);
            if (fields.length > 0 && fields[0].trim().equals(selector)) return i;
        }
        return -1;
    }

    /**
     * Each row takes 20 px below the header and above the bottom buttons. For example, a 240 px
     * screen gives (240 - 86) / 20 = 7 slots, and at least 1 slot is always shown.
     */
    private int visibleSlots() { return Math.max(1, (this.f_96544_ - 86) / 20); }

    @Override
    public boolean m_6050_(final double mouseX, final double mouseY, final double delta) {
        // Scrolling right of the list's edge at x 270 goes to the default handling. Over the list,
        // each event moves it one row, with a positive delta scrolling up.
        if (mouseX >= 270.0D) return super.m_6050_(mouseX, mouseY, delta);
        this.listScroll = Math.max(0, Math.min(this.listScroll + (delta > 0.0D ? -1 : 1),
                Math.max(0, this.entries.size() - visibleSlots())));
        // The drafts must be captured explicitly here, because rebuildFromDraft tells m_7856_ not
        // to read the widgets.
        captureForm();
        rebuildFromDraft();
        return true;
    }

    @Override
    public void m_7379_() {
        Minecraft.m_91087_().m_91152_(this.parent);
    }

    @Override
    public void m_88315_(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick) {
        // The background and labels are drawn first and the widgets last, so the fields and
        // buttons sit on top. The Defense Damage label follows the defense field's x so it stays
        // above that field at any width.
        this.m_280273_(graphics);
        graphics.m_280653_(this.f_96547_, this.f_96539_, this.f_96543_ / 2, 16, 0xFFFFFF);
        graphics.m_280056_(this.f_96547_, "Saved Entries", 18, 42, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "Item Id Or #Item Tag", this.formLeft, 54, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "Weapon Category", this.formLeft, 120, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "Body Damage", this.formLeft, 162, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "Defense Damage", this.defenseDamageField.m_252754_(), 162, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_, "Stamina Multiplier", this.formLeft, 230, 0xFFFFFF, true);
        graphics.m_280056_(this.f_96547_,
                this.autoRatio ? "Defense Damage follows the selected category's real baseline ratio."
                        : "Manual mode preserves independent Body Damage and Defense Damage values.",
                this.formLeft, 272, MUTED, false);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private static String format(final double value) {
        // Rounds to four decimals and strips trailing zeros and then a bare point. For example,
        // 2.50 gives "2.5", 3 gives "3" and 0 gives "0".
        return String.format(Locale.ROOT, "%.4f", value).replaceAll("0+$", "").replaceAll("\\.$", "");
    }

    private static String shortLabel(final String value, final int max) {
        // With max 39, a 50-character entry becomes its first 36 characters plus "...". The
        // shortened length never drops below one character plus the ellipsis.
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 3)) + "...";
    }

    private static String titleCase(final String value) {
        // Splits on underscores and capitalises each word, so SOME_NAME becomes "Some Name". Empty
        // pieces from doubled underscores are skipped.
        final String[] words = value.toLowerCase(Locale.ROOT).split("_");
        final StringBuilder result = new StringBuilder(value.length());
        for (final String word : words) {
            if (word.isEmpty()) continue;
            if (!result.isEmpty()) result.append(' ');
            result.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return result.toString();
    }

    /**
     * A button that can show a selected state, used for the active list row and for the Auto Ratio
     * and Bleeding toggles.
     */
    private static final class PanelButton extends Button {
        private final boolean selected;

        private PanelButton(final int x, final int y, final int width, final int height,
                            final Component message, final OnPress onPress, final boolean selected) {
            super(x, y, width, height, message, onPress, f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(final GuiGraphics graphics, final int mouseX, final int mouseY,
                                final float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            // When selected, 1 px white lines are drawn across the top and bottom edges on top of
            // the normal button rendering.
            if (this.selected) {
                graphics.m_280509_(this.m_252754_(), this.m_252907_(), this.m_252754_() + this.f_93618_,
                        this.m_252907_() + 1, 0xFFFFFFFF);
                graphics.m_280509_(this.m_252754_(), this.m_252907_() + this.f_93619_ - 1,
                        this.m_252754_() + this.f_93618_, this.m_252907_() + this.f_93619_, 0xFFFFFFFF);
            }
        }
    }
}
