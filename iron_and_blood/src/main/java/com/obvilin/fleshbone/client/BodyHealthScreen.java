/*
 * Draws an interactive body diagram for one target entity from an OpenBodyScreenPacket, tinting
 * six limb regions by injury and listing details for the selected part and the whole body. Values
 * come from the packet's PartSnapshot records. When the target is the local player and
 * ClientBodyState reports anatomy enabled, live ClientBodyState figures replace injury, bleeding
 * and body totals. In statusOnly mode, hovering or clicking only changes which part is described.
 * Otherwise a first click on a treatable part selects it, and a second click sends
 * SelectBodyPartPacket and closes the screen. panelLeft and panelTop, set in m_7856_, anchor both
 * drawing and hit-testing.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.network.FleshBoneNetwork;
import com.obvilin.fleshbone.network.OpenBodyScreenPacket;
import com.obvilin.fleshbone.network.SelectBodyPartPacket;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

public final class BodyHealthScreen extends Screen {
    private static final ResourceLocation BODY_PANEL = new ResourceLocation("iron_and_blood", "textures/gui/flesh_and_bone_body_screen.png");
    private static final ResourceLocation INTERACTIVE_PARTS = new ResourceLocation("iron_and_blood", "textures/gui/flesh_and_bone_body_screen_interactive_parts.png");
    private static final int TEXTURE_SIZE = 64;
    private static final int PANEL_SOURCE_HEIGHT = 56;
    private static final float PANEL_SCALE = 4.8F;
    /**
     * Each texture pixel becomes 4.8 screen units, so PANEL_WIDTH = round(64 * 4.8) = 307 and
     * PANEL_HEIGHT = round(56 * 4.8) = 269; the panel uses only the top 56 rows of its 64x64
     * image.
     */
    private static final int PANEL_WIDTH = scaled(TEXTURE_SIZE);
    private static final int PANEL_HEIGHT = scaled(PANEL_SOURCE_HEIGHT);
    /**
     * The interactive sheet stacks six 64x64 frames vertically, one per LimbRegion, which gives 6
     * * 64 = 384.
     */
    private static final int INTERACTIVE_ATLAS_HEIGHT = 384;
    /**
     * Number of m_86600_ calls that a change flash lasts.
     */
    private static final int FLASH_TICKS = 10;
    /**
     * Alpha byte for the injury tint, shifted into the top byte of the RGB colours below; 77 of
     * 255 is about 30 percent opacity.
     */
    private static final int OVERLAY_ALPHA = 77;
    private static final int HEALTHY_GREEN = 0x009921;
    private static final int LIGHT_INJURY_YELLOW = 0xf5e400;
    private static final int MODERATE_INJURY_ORANGE = 0xe97100;
    private static final int SEVERE_INJURY_RED = 0xde0000;
    private static final int DESTROYED_BLACK = 0x1f1f1f;
    private static final int PARCHMENT_TEXT = 0x6B4127;
    private static final int TEXT_LINE_HEIGHT = 10;
    /**
     * Base offsets in screen units. The FleshBoneClientConfig offsets are added on top: the SCREEN
     * ones once in m_7856_, the text ones on every frame.
     */
    private static final int SCREEN_BASE_X = 0;
    private static final int SCREEN_BASE_Y = -17;
    private static final int TITLE_BASE_X = 0;
    private static final int TITLE_BASE_Y = 58;
    private static final int PART_TEXT_BASE_X = 131;
    private static final int PART_TEXT_BASE_Y = 158;
    private static final int INFO_TEXT_BASE_X = 190;
    private static final int INFO_TEXT_BASE_Y = 90;

    private final OpenBodyScreenPacket packet;
    /**
     * Filled once from the packet, so if a part is listed twice the later snapshot wins. Parts
     * absent from the packet have no entry, and the readers below treat them as uninjured or skip
     * them.
     */
    private final Map<BodyPart, OpenBodyScreenPacket.PartSnapshot> snapshots = new EnumMap<>(BodyPart.class);
    /**
     * Last ClientBodyState change sequence seen for each part. It is seeded at construction so
     * that only changes after the screen opens start a flash.
     */
    private final Map<BodyPart, Integer> previousChangeSequence = new EnumMap<>(BodyPart.class);
    /**
     * Holds only parts with a running flash; entries are dropped once they count down to zero.
     */
    private final Map<BodyPart, Integer> flashTicks = new EnumMap<>(BodyPart.class);
    /**
     * Top-left corner of the panel in screen coordinates, shared by drawing and partAt.
     */
    private int panelLeft;
    private int panelTop;
    /**
     * null means nothing has been chosen yet in treatment mode; the constructor always replaces
     * the TORSO initializer.
     */
    private BodyPart selected = BodyPart.TORSO;

    public BodyHealthScreen(OpenBodyScreenPacket packet) {
        super(Component.m_237115_("screen.flesh_and_bone.body_health.title"));
        this.packet = packet;
        for (OpenBodyScreenPacket.PartSnapshot snapshot : packet.parts()) {
            snapshots.put(snapshot.bodyPart(), snapshot);
        }
        for (BodyPart part : BodyPart.values()) {
            previousChangeSequence.put(part, ClientBodyState.changeSequence(part));
        }
        // Status views open on the part ClientBodyState reports as most injured. Treatment views
        // start with no selection, so the first click only selects.
        this.selected = packet.statusOnly() ? worstPart() : null;
    }

    @Override
    protected void m_7856_() {
        // Centres the panel within f_96543_ by f_96544_, then applies the base and configured
        // offsets. For example, f_96543_ of 427 gives a left edge of (427 - 307) / 2 = 60 before
        // offsets.
        this.panelLeft = (this.f_96543_ - PANEL_WIDTH) / 2 + SCREEN_BASE_X
                + FleshBoneClientConfig.SCREEN_X_OFFSET.get();
        this.panelTop = (this.f_96544_ - PANEL_HEIGHT) / 2 + SCREEN_BASE_Y
                + FleshBoneClientConfig.SCREEN_Y_OFFSET.get();
    }

    @Override
    public void m_86600_() {
        // Restarts a full flash whenever a part's change sequence differs from the last one seen,
        // even if a flash is already running.
        for (BodyPart part : BodyPart.values()) {
            int currentSequence = ClientBodyState.changeSequence(part);
            int previousSequence = previousChangeSequence.getOrDefault(part, currentSequence);
            if (currentSequence != previousSequence) {
                flashTicks.put(part, FLASH_TICKS);
                previousChangeSequence.put(part, currentSequence);
            }
        }
        // The countdown runs after the check, so a fresh flash is already at 9 by the first frame.
        // Removing zero entries keeps flashTicks limited to live flashes.
        flashTicks.replaceAll((part, ticks) -> Math.max(0, ticks - 1));
        flashTicks.entrySet().removeIf(entry -> entry.getValue() <= 0);
        super.m_86600_();
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Draws background, panel, injury tints, highlights, text, then whatever the base class
        // draws, so each later layer sits on top.
        m_280273_(graphics);
        graphics.m_280411_(BODY_PANEL, panelLeft, panelTop, PANEL_WIDTH, PANEL_HEIGHT, 0.0F, 0.0F, TEXTURE_SIZE, PANEL_SOURCE_HEIGHT, TEXTURE_SIZE, TEXTURE_SIZE);

        BodyPart hovered = partAt(mouseX, mouseY);
        // In statusOnly mode hovering changes the selection permanently, so the last hovered part
        // stays described after the mouse leaves the diagram.
        if (packet.statusOnly() && hovered != null) {
            selected = hovered;
        }
        renderPartColours(graphics);
        renderHighlights(graphics, hovered);
        renderTextPanels(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /**
     * Fills each region rectangle with its injury colour at the overlay alpha. Neighbouring
     * regions share scaled edges, so they meet without gaps or overlap.
     */
    private void renderPartColours(GuiGraphics graphics) {
        for (LimbRegion region : LimbRegion.values()) {
            int color = paletteColor(remainingRatio(region.part));
            graphics.m_280509_(
                    panelLeft + scaled(region.x),
                    panelTop + scaled(region.y),
                    panelLeft + scaled(region.x + region.width),
                    panelTop + scaled(region.y + region.height),
                    (OVERLAY_ALPHA << 24) | color);
        }
    }

    /**
     * Draws a region's whole 64x64 atlas frame over the panel, stretched to a 307x307 square, when
     * the region is flashing, hovered or, in treatment mode, selected.
     */
    private void renderHighlights(GuiGraphics graphics, BodyPart hovered) {
        for (LimbRegion region : LimbRegion.values()) {
            // Trace of a flash: 9 and 8 show the frame (9 / 2 = 4, even), 7 and 6 hide it, 5 and 4
            // show it, 3 and 2 hide it, and 1 shows it.
            int ticks = flashTicks.getOrDefault(region.part, 0);
            // Blinks on and off every two ticks while the flash lasts.
            boolean changed = ticks > 0 && (ticks / 2) % 2 == 0;
            // In statusOnly mode selected already follows the hover, so only the hovered part
            // counts there.
            boolean pointedAt = region.part == hovered || (!packet.statusOnly() && region.part == selected);
            if (!changed && !pointedAt) {
                continue;
            }
            // Flashing frames draw fully opaque; hover or selection draws at 0.8 alpha.
            graphics.m_280246_(1.0F, 1.0F, 1.0F, changed ? 1.0F : 0.8F);
            graphics.m_280411_(INTERACTIVE_PARTS, panelLeft, panelTop, PANEL_WIDTH, PANEL_WIDTH,
                    0.0F, region.interactiveFrame * TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, TEXTURE_SIZE, INTERACTIVE_ATLAS_HEIGHT);
        }
        // Resets the tint to opaque white so the highlight alpha does not carry into the text and
        // later drawing.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    /**
     * Each text block is placed from the panel corner plus a base offset and a configured offset,
     * and is drawn at its own configured scale.
     */
    private void renderTextPanels(GuiGraphics graphics) {
        renderScaledCenteredText(
                graphics,
                Component.m_237113_("Flesh and Bone").m_130940_(ChatFormatting.UNDERLINE),
                panelLeft + PANEL_WIDTH / 2 + TITLE_BASE_X + FleshBoneClientConfig.TITLE_X_OFFSET.get(),
                panelTop + TITLE_BASE_Y + FleshBoneClientConfig.TITLE_Y_OFFSET.get(),
                FleshBoneClientConfig.TITLE_SCALE.get());
        renderScaledLines(
                graphics,
                selectedPartLines(),
                panelLeft + PART_TEXT_BASE_X + FleshBoneClientConfig.PART_TEXT_X_OFFSET.get(),
                panelTop + PART_TEXT_BASE_Y + FleshBoneClientConfig.PART_TEXT_Y_OFFSET.get(),
                FleshBoneClientConfig.PART_TEXT_SCALE.get());
        renderScaledLines(
                graphics,
                playerInfoLines(),
                panelLeft + INFO_TEXT_BASE_X + FleshBoneClientConfig.INFO_TEXT_X_OFFSET.get(),
                panelTop + INFO_TEXT_BASE_Y + FleshBoneClientConfig.INFO_TEXT_Y_OFFSET.get(),
                FleshBoneClientConfig.INFO_TEXT_SCALE.get());
    }

    /**
     * Gives just the name when the selected part has no snapshot. Otherwise gives name, remaining
     * over max HP and grade, followed by optional bleeding, dressing, contamination and saturation
     * lines.
     */
    private List<String> selectedPartLines() {
        if (selected == null) {
            return List.of("Select a part");
        }
        OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(selected);
        if (snapshot == null) {
            return List.of(displayPartName(selected));
        }
        // max is kept at 0.1 or more and remaining at 0 or more. For example, max 20 with 35
        // percent injury leaves 13, shown as 13 / 20 and graded Wounded.
        double max = Math.max(0.1D, snapshot.maxHealthHp());
        double injuryPercent = isLiveLocalPlayer() ? injury(selected) : snapshot.injuryPercent();
        double remaining = Math.max(0.0D, max * (1.0D - injuryPercent / 100.0D));
        List<String> lines = new ArrayList<>();
        lines.add(displayPartName(selected));
        lines.add(formatHp(remaining) + " / " + formatHp(max));
        lines.add(injuryGrade(injuryPercent));
        int localBleedingLevel = bleedingLevel(localBleeding(selected, snapshot));
        if (localBleedingLevel > 0) {
            lines.add("Bleeding " + roman(localBleedingLevel));
        }
        String treatment = selectedTreatmentLabel(snapshot.dressingType());
        if (treatment != null) {
            lines.add(treatment);
        }
        if (snapshot.dirty()) {
            lines.add("Contaminated");
        }
        // The Saturated line appears once bloodSaturation reaches 90.
        if (snapshot.bloodSaturation() >= 90.0D) {
            lines.add("Saturated");
        }
        return lines;
    }

    /**
     * Builds the right-hand column: name, level, stamina, body totals and systemic losses, then
     * Injury and Treatments sections that each show None when they are empty.
     */
    private List<String> playerInfoLines() {
        List<String> lines = new ArrayList<>();
        // Level comes from f_96541_.f_91074_ and falls back to 0 when either one is null.
        int experienceLevel = f_96541_ != null && f_96541_.f_91074_ != null ? f_96541_.f_91074_.f_36078_ : 0;
        boolean liveLocalPlayer = isLiveLocalPlayer();
        double totalMax = liveLocalPlayer
                ? ClientBodyState.bodyMaxHealth()
                : snapshots.values().stream().mapToDouble(OpenBodyScreenPacket.PartSnapshot::maxHealthHp).sum();
        double structuralDamage = snapshots.values().stream().mapToDouble(OpenBodyScreenPacket.PartSnapshot::damageHp).sum();
        // For other targets, body health is the summed max minus summed damageHp, blood loss and
        // shock, with negative losses counted as 0 and the result floored at 0. For example, 100 -
        // 30 - 10 - 5 = 55.
        double bodyHealth = liveLocalPlayer
                ? ClientBodyState.bodyHealth()
                : Math.max(0.0D, totalMax - structuralDamage - Math.max(0.0D, packet.systemicBloodLossHp()) - Math.max(0.0D, packet.systemicShockHp()));
        lines.add(packet.targetName());
        lines.add("Level: " + experienceLevel);
        if (packet.maxStamina() > 0.0D) {
            lines.add("Max stamina: " + formatHp(packet.maxStamina()));
        }
        lines.add("Body: " + formatHp(bodyHealth) + " / " + formatHp(totalMax));
        // Systemic lines are hidden below 0.001, so rounding noise never shows up as a 0 line.
        if (packet.systemicBloodLossHp() > 0.001D) {
            lines.add("Blood loss: " + formatHp(packet.systemicBloodLossHp()));
        }
        if (packet.systemicShockHp() > 0.001D) {
            lines.add("Shock: " + formatHp(packet.systemicShockHp()));
        }
        lines.add("");
        lines.add("Injury:");
        // Recording the size before the injury lines lets the check below tell whether any were
        // added.
        int debuffStart = lines.size();
        addLevelLine(lines, "Wounded", liveLocalPlayer ? ClientBodyState.woundedLevel() : packet.woundedLevel());
        addBleedingParts(lines, liveLocalPlayer);
        addDerivedBodyDebuffs(lines);
        if (lines.size() == debuffStart) {
            lines.add("None");
        }
        lines.add("");
        lines.add("Treatments:");
        int treatmentStart = lines.size();
        // Lists only LINEN_BANDAGE and TOURNIQUET dressings; NONE, TREATED and parts without a
        // snapshot are skipped.
        for (BodyPart part : BodyPart.values()) {
            OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(part);
            if (snapshot == null
                    || snapshot.dressingType() == DressingType.NONE
                    || snapshot.dressingType() == DressingType.TREATED) {
                continue;
            }
            lines.add(shortPartName(part) + ": " + exactTreatmentLabel(snapshot.dressingType()));
        }
        if (lines.size() == treatmentStart) {
            lines.add("None");
        }
        return lines;
    }

    /**
     * Lists each part that has a snapshot and bleeds at level 1 or more. The Bleeding header is
     * added only when at least one part qualifies.
     */
    private void addBleedingParts(List<String> lines, boolean liveLocalPlayer) {
        List<String> bleedingParts = new ArrayList<>();
        for (BodyPart part : BodyPart.values()) {
            OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(part);
            if (snapshot == null) {
                continue;
            }
            double amount = liveLocalPlayer ? ClientBodyState.bleeding(part) : snapshot.localBleeding();
            int level = bleedingLevel(amount);
            if (level > 0) {
                bleedingParts.add(shortPartName(part) + " " + roman(level));
            }
        }
        if (!bleedingParts.isEmpty()) {
            lines.add("Bleeding:");
            lines.addAll(bleedingParts);
        }
    }

    /**
     * True only when the packet's target id matches f_91074_ of f_96541_ and
     * ClientBodyState.anatomyEnabled() holds. Callers use it to prefer live ClientBodyState values
     * over the packet's.
     */
    private boolean isLiveLocalPlayer() {
        return f_96541_ != null
                && f_96541_.f_91074_ != null
                && packet.targetEntityId() == f_96541_.f_91074_.m_19879_()
                && ClientBodyState.anatomyEnabled();
    }

    private double localBleeding(BodyPart part, OpenBodyScreenPacket.PartSnapshot snapshot) {
        return isLiveLocalPlayer() ? ClientBodyState.bleeding(part) : snapshot.localBleeding();
    }

    /**
     * Maps an amount to a level from 0 to 3: above 0.1 is 1, 20 or more is 2, and 50 or more is 3.
     * For example, 25 gives 2.
     */
    private static int bleedingLevel(double amount) {
        if (amount >= 50.0D) {
            return 3;
        }
        if (amount >= 20.0D) {
            return 2;
        }
        return amount > 0.1D ? 1 : 0;
    }

    /**
     * Each limb pair's burden is the worse limb plus a quarter of the other, capped at 100, so one
     * badly hurt limb counts more than two moderately hurt ones.
     */
    private void addDerivedBodyDebuffs(List<String> lines) {
        double leftArm = snapshotInjury(BodyPart.LEFT_ARM);
        double rightArm = snapshotInjury(BodyPart.RIGHT_ARM);
        double armBurden = Math.min(100.0D,
                Math.max(leftArm, rightArm) + Math.min(leftArm, rightArm) * 0.25D);
        // Arms at 40 and 20 give 40 + 5 = 45, which is mining fatigue I (from 30) and no weakness
        // (below 50). Weakness never reaches III, because armBurden is at most 100 and its third
        // threshold is 101.
        int miningFatigue = bodyEffectLevel(armBurden, 30.0D, 60.0D, 80.0D);
        int weakness = bodyEffectLevel(armBurden, 50.0D, 80.0D, 101.0D);

        double leftLeg = snapshotInjury(BodyPart.LEFT_LEG);
        double rightLeg = snapshotInjury(BodyPart.RIGHT_LEG);
        double legBurden = Math.min(100.0D,
                Math.max(leftLeg, rightLeg) + Math.min(leftLeg, rightLeg) * 0.25D);
        // Slowness uses the same 30, 60 and 80 thresholds as mining fatigue, applied to the leg
        // burden.
        int slowness = bodyEffectLevel(legBurden, 30.0D, 60.0D, 80.0D);

        addLevelLine(lines, "Mining fatigue", miningFatigue);
        addLevelLine(lines, "Weakness", weakness);
        addLevelLine(lines, "Slowness", slowness);
    }

    /**
     * Clamps the configured scale to 0.25..4, moves to the anchor at depth 300 and scales there so
     * the anchor stays fixed. It then draws the text shifted left by half its width so it is
     * centred on centerX, and restores the pose afterwards.
     */
    private void renderScaledCenteredText(GuiGraphics graphics, Component text, int centerX, int y, double scale) {
        float safeScale = (float) Mth.m_14008_(scale, 0.25D, 4.0D);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(centerX, y, 300.0F);
        graphics.m_280168_().m_85841_(safeScale, safeScale, 1.0F);
        graphics.m_280614_(f_96547_, text, -f_96547_.m_92852_(text) / 2, 0, PARCHMENT_TEXT, false);
        graphics.m_280168_().m_85849_();
    }

    /**
     * Uses the same scaling but left-aligns the text, with lines TEXT_LINE_HEIGHT apart in scaled
     * units, so a scale of 2 puts them 20 screen units apart.
     */
    private void renderScaledLines(GuiGraphics graphics, List<String> lines, int x, int y, double scale) {
        float safeScale = (float) Mth.m_14008_(scale, 0.25D, 4.0D);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(x, y, 300.0F);
        graphics.m_280168_().m_85841_(safeScale, safeScale, 1.0F);
        for (int index = 0; index < lines.size(); index++) {
            graphics.m_280056_(f_96547_, lines.get(index), 0, index * TEXT_LINE_HEIGHT, PARCHMENT_TEXT, false);
        }
        graphics.m_280168_().m_85849_();
    }

    /**
     * Any click on a limb plays the sound and consumes the click, even when that part cannot be
     * treated; clicks off the diagram go to the base class.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        BodyPart clicked = partAt(mouseX, mouseY);
        if (clicked != null) {
            playTreatmentButtonSound();
            if (packet.statusOnly()) {
                selected = clicked;
            } else {
                OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(clicked);
                if (snapshot != null && snapshot.canTreat()) {
                    // A second click on the part already selected confirms treatment. In treatment
                    // mode, parts that cannot be treated never become selected.
                    if (selected == clicked) {
                        confirmTreatment();
                    } else {
                        selected = clicked;
                    }
                }
            }
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    private void playTreatmentButtonSound() {
        if (f_96541_ != null) {
            f_96541_.m_91106_().m_120367_(SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F));
        }
    }

    /**
     * Rechecks mode, selection and canTreat first. It then sends the hand, target id and part to
     * the server, starts CoreMedicalClientBridge for the same hand, and closes through m_7379_.
     */
    private void confirmTreatment() {
        if (packet.statusOnly() || selected == null) {
            return;
        }
        OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(selected);
        if (snapshot == null || !snapshot.canTreat()) {
            return;
        }
        FleshBoneNetwork.sendToServer(new SelectBodyPartPacket(packet.hand(), packet.targetEntityId(), selected));
        CoreMedicalClientBridge.begin(packet.hand());
        m_7379_();
    }

    /**
     * When the key matches the f_92092_ mapping of f_96541_.f_91066_, replaces this screen with an
     * InventoryScreen for f_91074_ instead of passing the key on.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (f_96541_ != null && f_96541_.f_91074_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            f_96541_.m_91152_(new InventoryScreen(f_96541_.f_91074_));
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    /**
     * Tests the scaled region rectangles, which are half-open on the right and bottom so a pixel
     * on a shared edge belongs to one part. For example, HEAD spans x from panelLeft + 82 up to
     * panelLeft + 120. Returns null off the diagram.
     */
    private BodyPart partAt(double mouseX, double mouseY) {
        for (LimbRegion region : LimbRegion.values()) {
            int x = panelLeft + scaled(region.x);
            int y = panelTop + scaled(region.y);
            int right = panelLeft + scaled(region.x + region.width);
            int bottom = panelTop + scaled(region.y + region.height);
            if (mouseX >= x && mouseX < right && mouseY >= y && mouseY < bottom) {
                return region.part;
            }
        }
        return null;
    }

    /**
     * Picks the part with the highest live ClientBodyState injury, whatever the target. Ties keep
     * the earliest part in BodyPart order, and because the search starts below zero, the first
     * part wins when all parts are at 0.
     */
    private BodyPart worstPart() {
        BodyPart worst = BodyPart.TORSO;
        double highest = -1.0D;
        for (BodyPart part : BodyPart.values()) {
            double injury = injury(part);
            if (injury > highest) {
                highest = injury;
                worst = part;
            }
        }
        return worst;
    }

    /**
     * Forwards each part to ClientBodyState. Being an exhaustive switch with no default, it stops
     * compiling if BodyPart gains a constant without a case here.
     */
    private static double injury(BodyPart part) {
        return switch (part) {
            case HEAD -> ClientBodyState.injury(BodyPart.HEAD);
            case TORSO -> ClientBodyState.injury(BodyPart.TORSO);
            case LEFT_ARM -> ClientBodyState.injury(BodyPart.LEFT_ARM);
            case RIGHT_ARM -> ClientBodyState.injury(BodyPart.RIGHT_ARM);
            case LEFT_LEG -> ClientBodyState.injury(BodyPart.LEFT_LEG);
            case RIGHT_LEG -> ClientBodyState.injury(BodyPart.RIGHT_LEG);
        };
    }

    /**
     * Share of the part still intact, from 0 to 1; for example, 40 percent injury gives 0.6.
     */
    private double remainingRatio(BodyPart part) {
        return Mth.m_14008_(1.0D - snapshotInjury(part) / 100.0D, 0.0D, 1.0D);
    }

    /**
     * Floors at 0, rounds to one decimal and drops a trailing .0, so 12.96 becomes 13 and 12.94
     * becomes 12.9. Locale.ROOT keeps the decimal separator a dot.
     */
    private static String formatHp(double hp) {
        double rounded = Math.round(Math.max(0.0D, hp) * 10.0D) / 10.0D;
        if (Math.abs(rounded - Math.rint(rounded)) < 0.000001D) {
            return Integer.toString((int) Math.rint(rounded));
        }
        return String.format(Locale.ROOT, "%.1f", rounded);
    }

    /**
     * Live values pass through unclamped. Snapshot values are clamped to 0..100, and a missing
     * snapshot counts as 0.
     */
    private double snapshotInjury(BodyPart part) {
        if (isLiveLocalPlayer()) {
            return injury(part);
        }
        OpenBodyScreenPacket.PartSnapshot snapshot = snapshots.get(part);
        return snapshot == null ? 0.0D : Mth.m_14008_(snapshot.injuryPercent(), 0.0D, 100.0D);
    }

    /**
     * Uses small tolerances so float error does not decide the end grades: Ruined from 99.999999,
     * Maimed from 65, Wounded from 35, Hurt above 0.000001, and Sound otherwise.
     */
    private static String injuryGrade(double injuryPercent) {
        if (injuryPercent >= 99.999999D) {
            return "Ruined";
        }
        if (injuryPercent >= 65.0D) {
            return "Maimed";
        }
        if (injuryPercent >= 35.0D) {
            return "Wounded";
        }
        return injuryPercent > 0.000001D ? "Hurt" : "Sound";
    }

    /**
     * Returning null for NONE and TREATED tells selectedPartLines to add no dressing line.
     */
    private static String selectedTreatmentLabel(DressingType type) {
        return switch (type) {
            case NONE -> null;
            case LINEN_BANDAGE -> "Bandaged";
            case TOURNIQUET -> "Tourniquet";
            case TREATED -> null;
        };
    }

    /**
     * Longer names for the Treatments list. NONE and TREATED never arrive here from
     * playerInfoLines, but the exhaustive switch still needs cases for them.
     */
    private static String exactTreatmentLabel(DressingType type) {
        return switch (type) {
            case NONE -> "None";
            case LINEN_BANDAGE -> "Linen bandage";
            case TOURNIQUET -> "Tourniquet";
            case TREATED -> "None";
        };
    }

    private static String shortPartName(BodyPart part) {
        return displayPartName(part);
    }

    private static String displayPartName(BodyPart part) {
        return switch (part) {
            case HEAD -> "Head";
            case TORSO -> "Torso";
            case LEFT_ARM -> "Left arm";
            case RIGHT_ARM -> "Right arm";
            case LEFT_LEG -> "Left leg";
            case RIGHT_LEG -> "Right leg";
        };
    }

    /**
     * Adds nothing for level 0 or below, which is what lets the None fallback appear.
     */
    private static void addLevelLine(List<String> lines, String name, int level) {
        if (level > 0) {
            lines.add(name + " " + roman(level));
        }
    }

    /**
     * Checks the top threshold first, so it returns the highest level reached; the thresholds are
     * expected in rising order.
     */
    private static int bodyEffectLevel(double injury, double levelOne, double levelTwo, double levelThree) {
        if (injury >= levelThree) {
            return 3;
        }
        if (injury >= levelTwo) {
            return 2;
        }
        if (injury >= levelOne) {
            return 1;
        }
        return 0;
    }

    /**
     * Mth.m_14045_ keeps the level within 1..10 before lookup, so anything above 10 reads X.
     * Callers pass only positive levels.
     */
    private static String roman(int level) {
        return switch (Mth.m_14045_(level, 1, 10)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            case 4 -> "IV";
            case 5 -> "V";
            case 6 -> "VI";
            case 7 -> "VII";
            case 8 -> "VIII";
            case 9 -> "IX";
            default -> "X";
        };
    }

    /**
     * Full health within float tolerance is green, 0.65 and up is yellow, 0.35 and up is orange,
     * above 0 is red, and exactly 0 is black. For example, 0.6 remaining gives orange.
     */
    private static int paletteColor(double remainingRatio) {
        if (remainingRatio >= 0.999999D) {
            return HEALTHY_GREEN;
        }
        if (remainingRatio >= 0.65D) {
            return LIGHT_INJURY_YELLOW;
        }
        if (remainingRatio >= 0.35D) {
            return MODERATE_INJURY_ORANGE;
        }
        if (remainingRatio > 0.0D) {
            return SEVERE_INJURY_RED;
        }
        return DESTROYED_BLACK;
    }

    /**
     * Converts texture pixels to screen units, rounded to a whole number; for example, scaled(17)
     * is round(81.6) = 82.
     */
    private static int scaled(int sourcePixels) {
        return Math.round(sourcePixels * PANEL_SCALE);
    }

    /**
     * Non-overlapping rectangles in 64-pixel texture coordinates, one per BodyPart.
     * interactiveFrame picks the 64-pixel-tall slice of the interactive sheet for that part, and
     * enum order sets both drawing and hit-test order.
     */
    private enum LimbRegion {
        HEAD(BodyPart.HEAD, 17, 16, 8, 8, 0),
        TORSO(BodyPart.TORSO, 17, 24, 8, 12, 1),
        LEFT_ARM(BodyPart.LEFT_ARM, 5, 24, 12, 4, 2),
        RIGHT_ARM(BodyPart.RIGHT_ARM, 25, 24, 12, 4, 3),
        LEFT_LEG(BodyPart.LEFT_LEG, 17, 36, 4, 12, 4),
        RIGHT_LEG(BodyPart.RIGHT_LEG, 21, 36, 4, 12, 5);

        private final BodyPart part;
        private final int x;
        private final int y;
        private final int width;
        private final int height;
        private final int interactiveFrame;

        LimbRegion(BodyPart part, int x, int y, int width, int height, int interactiveFrame) {
            this.part = part;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.interactiveFrame = interactiveFrame;
        }
    }
}
