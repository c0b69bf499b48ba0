/*
 * Lists the saved per-entity overrides whose humanoid value is set, and edits them through an
 * entity id field, a browse button and an ON/OFF toggle. m_7856_ lays out every widget from the
 * fields entityDraft, humanoid, selected and listScroll, and it re-reads the list from
 * EntityStatsUserOverrides each time it runs. Each action updates those fields and then calls
 * rebuildFromDraft. Save and remove first pass the typed id through validEntityId, which accepts
 * only ids present in the Forge entity registry.
 */
package com.obvilin.client;

import com.obvilin.data.EntityStats;
import com.obvilin.data.EntityStatsUserOverrides;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

/** Editor for per-entity humanoid body classification overrides. */
public final class HumanoidEntityOverridesScreen extends Screen {
    private static final int PANEL_RAISED = -300211159;
    private static final int TEXT = -1906455;
    private static final int MUTED = -6838099;
    private static final int ACTIVE = -7126217;

    private final Screen parent;
    private final List<ResourceLocation> entries = new ArrayList<>();

    private EditBox entityField;
    private Button humanoidButton;
    private ResourceLocation selected;
    /**
     * Starts as TRUE, and clearForm, removeHumanoidOverride and selectEntry (for an id with no
     * user override) reset it to TRUE.
     */
    private Boolean humanoid = Boolean.TRUE;
    private int listScroll;
    /**
     * When false, the next m_7856_ copies the live field text into entityDraft, so text the user
     * typed survives a re-layout. When true, entityDraft was just set by an action and must win
     * over the stale field.
     */
    private boolean useDraftOnNextInit;
    private String entityDraft = "";

    public HumanoidEntityOverridesScreen(Screen parent) {
        super(Component.m_237113_("Humanoid Entity Overrides"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        // entityField is null on the first run, so entityDraft keeps its empty start value.
        if (!useDraftOnNextInit && entityField != null) entityDraft = entityField.m_94155_();
        useDraftOnNextInit = false;

        refreshEntries();

        int left = 12;
        int listWidth = 250;
        int formLeft = left + listWidth + 12;
        // For a width of 640, formLeft is 12 + 250 + 12 = 274 and fieldWidth is max(150, 640 - 274
        // - 18) = 348. The labels in m_88315_ and the scroll test in m_6050_ hard-code these same
        // 274 and 262 positions.
        int fieldWidth = Math.max(150, f_96543_ - formLeft - 18);

        entityField = new EditBox(f_96547_, formLeft, 66, fieldWidth, 20, Component.m_237119_());
        entityField.m_94182_(true);
        entityField.m_94202_(TEXT);
        entityField.m_94205_(MUTED);
        // Typed ids are capped at 160 characters.
        entityField.m_94199_(160);
        entityField.m_94144_(entityDraft);
        m_142416_(entityField);

        m_142416_(new PanelButton(formLeft, 90, Math.min(180, fieldWidth), 20,
                Component.m_237113_("BROWSE ENTITIES"), button -> browse(), false, PANEL_RAISED));

        humanoidButton = m_142416_(new PanelButton(formLeft, 134, Math.min(220, fieldWidth), 20,
                Component.m_237113_(humanoidLabel()), button -> cycleHumanoid(), false, PANEL_RAISED));
        m_142416_(new PanelButton(formLeft, f_96544_ - 32, 74, 20,
                Component.m_237113_("SAVE"), button -> saveEntry(), false, ACTIVE));
        m_142416_(new PanelButton(formLeft + 80, f_96544_ - 32, 74, 20,
                Component.m_237113_("NEW"), button -> clearForm(), false, PANEL_RAISED));
        m_142416_(new PanelButton(formLeft + 160, f_96544_ - 32, 74, 20,
                Component.m_237113_("REMOVE"), button -> removeHumanoidOverride(), false, PANEL_RAISED));
        m_142416_(new PanelButton(f_96543_ - 86, f_96544_ - 32, 74, 20,
                Component.m_237113_("BACK"), button -> m_7379_(), false, PANEL_RAISED));

        int slots = visibleSlots();
        // Clamps the scroll, which may be stale after a removal or a resize. With 30 entries and
        // 10 slots it stays within 0..20.
        listScroll = Math.max(0, Math.min(listScroll, Math.max(0, entries.size() - slots)));
        // Only one page of rows is built as buttons. With a height of 286 there are (286 - 86) /
        // 20 = 10 slots, at y = 58, 78, …, 238.
        for (int index = listScroll; index < Math.min(entries.size(), listScroll + slots); index++) {
            ResourceLocation id = entries.get(index);
            // The row label is cut to 37 characters, and the row matching selected is drawn with
            // the highlight lines.
            m_142416_(new PanelButton(left + 6, 58 + (index - listScroll) * 20, listWidth - 12, 18,
                    Component.m_237113_(shortLabel(id.toString(), 37)), button -> selectEntry(id),
                    id.equals(selected), PANEL_RAISED));
        }
    }

    private void browse() {
        // Keeps the text typed so far before leaving the screen. The callback below clears
        // selected, because a picked id need not be a saved override. It writes the id straight
        // into the existing field and leaves humanoid unchanged.
        entityDraft = entityField.m_94155_();
        Minecraft.m_91087_().m_91152_(new EntitySelectorPickerScreen(this, id -> {
            selected = null;
            entityDraft = id.toString();
            entityField.m_94144_(entityDraft);
        }));
    }

    private void selectEntry(ResourceLocation id) {
        selected = id;
        entityDraft = id.toString();
        // An id without a user override shows the toggle as ON.
        humanoid = EntityStatsUserOverrides.userOverride(id)
                .map(EntityStats::humanoid)
                .orElse(Boolean.TRUE);
        rebuildFromDraft();
    }

    private void cycleHumanoid() {
        // Any value that is not TRUE, null included, becomes TRUE, and TRUE becomes FALSE.
        humanoid = Boolean.TRUE.equals(humanoid) ? Boolean.FALSE : Boolean.TRUE;
        // Only the label is changed, with no re-layout, so text being typed in the field is not
        // touched.
        humanoidButton.m_93666_(Component.m_237113_(humanoidLabel()));
    }

    private void saveEntry() {
        ResourceLocation id = validEntityId();
        // An invalid id only recolours the field. Nothing is written and the form is not rebuilt.
        if (id == null) return;

        EntityStatsUserOverrides.setHumanoid(id, humanoid);
        // Marking the saved id as selected highlights its row after the rebuild.
        selected = id;
        entityDraft = id.toString();
        rebuildFromDraft();
    }

    private void removeHumanoidOverride() {
        ResourceLocation id = validEntityId();
        if (id == null) return;

        // null is written as the humanoid value. refreshEntries lists only ids whose humanoid() is
        // non-null. The id text stays in the field so it can be saved again.
        EntityStatsUserOverrides.setHumanoid(id, null);
        selected = null;
        entityDraft = id.toString();
        humanoid = Boolean.TRUE;
        rebuildFromDraft();
    }

    private ResourceLocation validEntityId() {
        // The text is trimmed before parsing, and both a null parse result and an id missing from
        // ENTITY_TYPES are rejected.
        ResourceLocation id = ResourceLocation.m_135820_(entityField.m_94155_().trim());
        if (id == null || !ForgeRegistries.ENTITY_TYPES.containsKey(id)) {
            // The field's text colour acts as the error mark, and TEXT restores it on the next
            // valid id.
            entityField.m_94202_(-2074033);
            return null;
        }
        entityField.m_94202_(TEXT);
        return id;
    }

    private void clearForm() {
        selected = null;
        entityDraft = "";
        humanoid = Boolean.TRUE;
        rebuildFromDraft();
    }

    private void rebuildFromDraft() {
        // m_7856_ reads and clears this flag, so the entityDraft set by the caller wins over the
        // field's old text.
        useDraftOnNextInit = true;
        m_232761_();
    }

    private void refreshEntries() {
        entries.clear();
        EntityStatsUserOverrides.entries().forEach((id, stats) -> {
            // Other stat overrides for the same entity are ignored here.
            if (stats.humanoid() != null) entries.add(id);
        });
        // Sorting by the full "namespace:path" string orders rows by namespace first.
        entries.sort(Comparator.comparing(ResourceLocation::toString));
    }

    private int visibleSlots() {
        // 86 pixels are kept for the header and the bottom button row. A height of 240 gives 7
        // slots, and tiny windows still get at least 1.
        return Math.max(1, (f_96544_ - 86) / 20);
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // 262 is the list's right edge (12 + 250), so wheel events over the form go to the default
        // handling.
        if (mouseX >= 262) return super.m_6050_(mouseX, mouseY, delta);

        // Moves one row per event whatever the size of delta. A positive delta scrolls up, and the
        // result is clamped like in m_7856_.
        listScroll = Math.max(0, Math.min(listScroll + (delta > 0 ? -1 : 1),
                Math.max(0, entries.size() - visibleSlots())));
        // Called directly, not through rebuildFromDraft, so the flag stays false and the typed
        // text is copied into entityDraft first.
        m_232761_();
        return true;
    }

    @Override
    public void m_7379_() {
        // Form edits that were not saved are dropped.
        Minecraft.m_91087_().m_91152_(parent);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        graphics.m_280137_(f_96547_, "Humanoid Entity Overrides", f_96543_ / 2, 16, 0xFFFFFF);
        graphics.m_280056_(f_96547_, "SAVED OVERRIDES", 18, 42, 0xFFFFFF, true);

        int formLeft = 274;
        graphics.m_280056_(f_96547_, "ENTITY ID", formLeft, 54, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "BODY CLASSIFICATION", formLeft, 122, 0xFFFFFF, true);
        graphics.m_280056_(f_96547_, "Humanoid enables the six-part body, limb injuries, and humanoid headshot rules.",
                formLeft, 168, -6510162, false);
        graphics.m_280056_(f_96547_, "Remove restores the built-in or automatic classification.",
                formLeft, 180, -6510162, false);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private String humanoidLabel() {
        return Boolean.TRUE.equals(humanoid) ? "HUMANOID: ON" : "HUMANOID: OFF";
    }

    private static String shortLabel(String value, int max) {
        // With max 37, a 45-character id becomes its first 34 characters plus "...", so 37 in
        // total. Math.max keeps at least one character when max is below 4.
        return value.length() <= max ? value : value.substring(0, Math.max(1, max - 3)) + "...";
    }

    /**
     * Draws as the base Button, plus a 1-pixel white line along the top and bottom edges when
     * selected is set.
     */
    private static final class PanelButton extends Button {
        private final boolean selected;

        private PanelButton(int x, int y, int width, int height, Component label,
                            OnPress onPress, boolean selected, int selectedColor) {
            super(x, y, width, height, label, onPress, f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
            super.m_87963_(graphics, mouseX, mouseY, partialTick);
            if (selected) {
                // The top line covers rows y to y + 1, and the bottom line covers y + height - 1
                // to y + height.
                graphics.m_280509_(m_252754_(), m_252907_(), m_252754_() + f_93618_, m_252907_() + 1, 0xFFFFFFFF);
                graphics.m_280509_(m_252754_(), m_252907_() + f_93619_ - 1, m_252754_() + f_93618_,
                        m_252907_() + f_93619_, 0xFFFFFFFF);
            }
        }
    }
}
