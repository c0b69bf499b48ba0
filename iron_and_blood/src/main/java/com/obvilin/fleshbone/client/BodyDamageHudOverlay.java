/*
 * Draws a small body-shaped damage HUD beside the hotbar and briefly flashes any body part whose
 * state just changed. Each frame, render first syncs change tracking from ClientBodyState, then
 * returns early on the config and visibility checks, then draws one sprite per limb picked by
 * injury level. Two static maps persist across frames: the last change sequence seen for each
 * part, and the tick until which each highlight is shown. Both are cleared when the tracked
 * player's UUID changes or anatomy is unavailable.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;

import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class BodyDamageHudOverlay {
    private static final ResourceLocation COMPOSITE_LIMBS = new ResourceLocation(
            "iron_and_blood", "textures/gui/flesh_and_bone_composite.png");
    private static final ResourceLocation INTERACTIVE_PARTS = new ResourceLocation(
            "iron_and_blood", "textures/gui/flesh_and_bone_interactive_parts.png");
    private static final int ATLAS_SIZE = 32;
    /**
     * 101 frames of 32 pixels are stacked vertically, one per injury percent from 0 to 100.
     */
    private static final int COMPOSITE_HEIGHT = ATLAS_SIZE * 101;
    /**
     * One 32-pixel frame per LimbSprite.interactiveFrame value, 0 through 5.
     */
    private static final int INTERACTIVE_ATLAS_HEIGHT = ATLAS_SIZE * 6;
    private static final int HIGHLIGHT_TICKS = 16;
    /**
     * A part missing here is being seen for the first time, so its first sequence is only recorded
     * and never highlighted.
     */
    private static final Map<BodyPart, Integer> lastChangeSequence = new EnumMap<>(BodyPart.class);
    /**
     * Inclusive last game tick on which a part's highlight is drawn.
     */
    private static final Map<BodyPart, Integer> highlightUntilTick = new EnumMap<>(BodyPart.class);
    /**
     * Owner of the sequences in both maps.
     */
    private static UUID trackedPlayer;

    private BodyDamageHudOverlay() {
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        Player player = minecraft.f_91074_;
        if (player == null || !ClientBodyState.anatomyEnabled()) {
            resetChangeTracking();
            return;
        }
        // Tracking runs before the visibility checks, so stored sequences keep pace while the HUD
        // is hidden, and hasActiveHighlight below sees this frame's changes.
        observeBodyPartChanges(player);

        // In injured-only mode an active highlight still keeps the HUD up, so a change that leaves
        // the body pristine stays visible for the highlight period.
        if (!FleshBoneClientConfig.BODY_HUD.get()
                || minecraft.f_91066_.f_92062_
                || player.m_7500_()
                || player.m_5833_()
                || (FleshBoneClientConfig.HUD_INJURED_ONLY.get()
                        && !hasVisibleInjury() && !hasActiveHighlight(player.f_19797_))) {
            return;
        }

        int offsetX = FleshBoneClientConfig.HUD_X_OFFSET.get();
        int offsetY = FleshBoneClientConfig.HUD_Y_OFFSET.get();
        // Anchored to the screen centre and bottom, plus the configured offsets.
        int x = screenWidth / 2 + 93 + offsetX;
        int y = screenHeight - 33 + offsetY;
        // The automatic shift applies only while both offsets are zero, so a custom position is
        // never moved.
        if (offsetX == 0 && offsetY == 0
                && player.m_5737_() == HumanoidArm.LEFT
                && !player.m_21206_().m_41619_()) {
            x += 31; // Shift further right to clear the extra hotbar slot on this side.
        }

        gui.setupOverlayRenderState(true, false);
        // The injury percent picks the frame, and the limb's v is added inside it, e.g. a torso at
        // 50 percent samples from v = 50 * 32 + 8 = 1608.
        for (LimbSprite limb : LimbSprite.values()) {
            int percent = injuryPercent(trauma(limb.bodyPart));
            graphics.m_280163_(COMPOSITE_LIMBS, x + limb.destinationX, y + limb.destinationY,
                    limb.u, percent * ATLAS_SIZE + limb.v, limb.width, limb.height,
                    ATLAS_SIZE, COMPOSITE_HEIGHT);
        }
        renderChangedPartHighlights(graphics, player.f_19797_, x, y);
    }

    private static void observeBodyPartChanges(Player player) {
        if (!player.m_20148_().equals(trackedPlayer)) {
            trackedPlayer = player.m_20148_();
            lastChangeSequence.clear();
            highlightUntilTick.clear();
        }
        for (BodyPart part : BodyPart.values()) {
            int sequence = ClientBodyState.changeSequence(part);
            // put returns the previous value, so reading and storing happen in one step.
            Integer lastSequence = lastChangeSequence.put(part, sequence);
            if (lastSequence == null) {
                continue;
            }
            // A falling sequence is treated as a reset: every pending highlight is dropped and
            // none is started.
            if (sequence < lastSequence) {
                highlightUntilTick.clear();
            } else if (sequence != lastSequence) {
                // A change seen at tick 100 stays highlighted through tick 116.
                highlightUntilTick.put(part, player.f_19797_ + HIGHLIGHT_TICKS);
            }
        }
        // Only entries whose tick is already past are removed, so a highlight ending on this tick
        // is still drawn.
        highlightUntilTick.entrySet().removeIf(entry -> entry.getValue() < player.f_19797_);
    }

    private static void renderChangedPartHighlights(GuiGraphics graphics, int gameTick, int x, int y) {
        for (LimbSprite limb : LimbSprite.values()) {
            // Integer.MIN_VALUE makes a part with no entry compare as expired.
            int until = highlightUntilTick.getOrDefault(limb.bodyPart, Integer.MIN_VALUE);
            if (until >= gameTick) {
                graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
                // The whole 32x32 frame is drawn unscaled 8 pixels left of the anchor, taken from
                // row interactiveFrame * 32, e.g. v = 160 for the right leg.
                graphics.m_280411_(INTERACTIVE_PARTS,
                        x - 8, y,
                        ATLAS_SIZE, ATLAS_SIZE,
                        0.0F, limb.interactiveFrame * ATLAS_SIZE,
                        ATLAS_SIZE, ATLAS_SIZE,
                        ATLAS_SIZE, INTERACTIVE_ATLAS_HEIGHT);
            }
        }
        // Resetting again after the loop also covers frames where no highlight was drawn.
        graphics.m_280246_(1.0F, 1.0F, 1.0F, 1.0F);
    }

    private static boolean hasActiveHighlight(int gameTick) {
        return highlightUntilTick.values().stream().anyMatch(until -> until >= gameTick);
    }

    private static void resetChangeTracking() {
        trackedPlayer = null;
        lastChangeSequence.clear();
        highlightUntilTick.clear();
    }

    private static boolean hasVisibleInjury() {
        return !ClientBodyState.pristine();
    }

    /**
     * A switch expression over an enum must cover every constant, so adding a BodyPart requires a
     * case here.
     */
    private static double trauma(BodyPart bodyPart) {
        return switch (bodyPart) {
            case HEAD -> ClientBodyState.injury(BodyPart.HEAD);
            case TORSO -> ClientBodyState.injury(BodyPart.TORSO);
            case LEFT_ARM -> ClientBodyState.injury(BodyPart.LEFT_ARM);
            case RIGHT_ARM -> ClientBodyState.injury(BodyPart.RIGHT_ARM);
            case LEFT_LEG -> ClientBodyState.injury(BodyPart.LEFT_LEG);
            case RIGHT_LEG -> ClientBodyState.injury(BodyPart.RIGHT_LEG);
        };
    }

    /**
     * Clamped to 0..100 to stay inside the atlas, so trauma of 150 uses frame 100 and a negative
     * value uses frame 0.
     */
    private static int injuryPercent(double trauma) {
        return Mth.m_14045_(Mth.m_14165_(trauma), 0, 100);
    }

    /**
     * u and v locate each sprite inside a 32-pixel frame, the destination offsets place it
     * relative to the HUD anchor, and interactiveFrame selects its highlight row.
     */
    private enum LimbSprite {
        /**
         * The head is an 8x8 sprite taken from (12, 0) and drawn at (4, 0).
         */
        HEAD(BodyPart.HEAD, 12, 0, 8, 8, 4, 0, 0),
        TORSO(BodyPart.TORSO, 12, 8, 8, 12, 4, 8, 1),
        LEFT_ARM(BodyPart.LEFT_ARM, 8, 8, 4, 12, 0, 8, 2),
        RIGHT_ARM(BodyPart.RIGHT_ARM, 20, 8, 4, 12, 12, 8, 3),
        LEFT_LEG(BodyPart.LEFT_LEG, 12, 20, 4, 12, 4, 20, 4),
        RIGHT_LEG(BodyPart.RIGHT_LEG, 16, 20, 4, 12, 8, 20, 5);

        private final BodyPart bodyPart;
        private final int u;
        private final int v;
        private final int width;
        private final int height;
        private final int destinationX;
        private final int destinationY;
        private final int interactiveFrame;

        LimbSprite(BodyPart bodyPart, int u, int v, int width, int height, int destinationX, int destinationY,
                int interactiveFrame) {
            this.bodyPart = bodyPart;
            this.u = u;
            this.v = v;
            this.width = width;
            this.height = height;
            this.destinationX = destinationX;
            this.destinationY = destinationY;
            this.interactiveFrame = interactiveFrame;
        }
    }

}
