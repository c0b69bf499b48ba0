/*
 * Keeps a bounded static list of timed blood-splash overlays for the local player and draws them
 * over the HUD. `applySplash` adds entries, `tick` ages them and drops expired ones, and
 * `beginWipe` shortens every live entry's remaining time. `render` first fills the screen with a
 * red tint, using an opacity that `FaceBloodFilterPolicy` derives from the summed splash alpha,
 * and then draws each splash texture. `applySplash`, `tick` and `beginWipe` clear all state while
 * the screen-splash config flag is off, and `tick` also drops the list when the local player
 * object changes.
 */
package com.obvilin.client;

import com.obvilin.combat.FaceBloodFilterPolicy;
import com.obvilin.config.ObviLinConfig;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeGui;

/**
 * Shared, time-to-live blood-screen overlay state for the local client player.
 *
 * <p>Every hit adds an independent overlay with the same duration. Age, not accumulated intensity,
 * determines when the overlay disappears, so repeated hits cannot create an indefinite effect.
 */
public final class BloodSplashOverlay {

    private static final int TEXTURE_COUNT = 7;
    /**
     * When 12 splashes exist, each new one evicts the oldest.
     */
    private static final int MAX_SPLASHES = 12;
    private static final int NATURAL_LIFETIME_TICKS = 600;
    // Maximum alpha of a single face-splash texture.
    private static final float MAX_SPLASH_ALPHA = 0.34F;
    private static final int LOWER_CENTRAL_TEXTURE_INDEX = 1;
    private static final int EYE_REGION_TEXTURE_INDEX = 5;
    /**
     * An exponent of 0.25 makes the alpha fall fast early: at progress 0.0625 (37.5 of 600 ticks),
     * the power is 0.5, so half of the base alpha is already gone.
     */
    private static final double FADE_CURVE_EXPONENT = 0.25D;
    private static final int WATER_FADE_TICKS = 12;
    private static final int WIPE_ACCELERATION_TICKS = 24;
    /**
     * A wipe removes 70% of a splash's remaining time, spread over 24 ticks.
     */
    private static final float WIPE_REMAINING_TIME_REDUCTION = 0.70F;
    /**
     * The alpha byte is shifted into the top eight bits above this colour when the full-screen
     * fill is drawn.
     */
    private static final int FACE_BLOOD_FILTER_RGB = 0xff_00_00;

    private static final ResourceLocation[] TEXTURES = new ResourceLocation[TEXTURE_COUNT];
    private static final List<Splash> SPLASHES = new ArrayList<>();
    /**
     * Compared by reference in `tick`, so any different player object resets the list.
     */
    private static Player trackedPlayer;

    static {
        for (int i = 0; i < TEXTURE_COUNT; i++) {
            // Index i points at texture file number i + 1, so indices 0 to 6 cover files 1 to 7.
            TEXTURES[i] = new ResourceLocation("iron_and_blood",
                    "textures/screens/blood_splash_" + (i + 1) + ".png");
        }
    }

    private BloodSplashOverlay() {}

    public static void applySplash(int textureIndex, float alpha) {
        if (!ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get()) {
            clear();
            return;
        }
        if (alpha <= 0.0F) return;
        // `floorMod` wraps any index into range; for example, -1 becomes 6 and 9 becomes 2.
        textureIndex = Math.floorMod(textureIndex, TEXTURE_COUNT);
        // For example, alpha 0.5 on texture 5 is limited to 0.34 and then scaled by 0.70, giving
        // 0.238.
        float realisticAlpha = Mth.m_14036_(alpha, 0.0F, MAX_SPLASH_ALPHA)
                * textureAlphaMultiplier(textureIndex);
        while (SPLASHES.size() >= MAX_SPLASHES) SPLASHES.remove(0);
        SPLASHES.add(new Splash(textureIndex, realisticAlpha, NATURAL_LIFETIME_TICKS));
    }

    public static void tick() {
        if (!ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get()) {
            clear();
            return;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == null || minecraft.f_91073_ == null) {
            clear();
            return;
        }
        // When the local player object differs from the tracked one, splashes from the previous
        // object are dropped.
        if (trackedPlayer != minecraft.f_91074_) {
            SPLASHES.clear();
            trackedPlayer = minecraft.f_91074_;
        }

        // The water state is read once and applied to every splash this tick.
        boolean headInWater = isPlayerHeadInWater(minecraft.f_91074_);
        Iterator<Splash> iterator = SPLASHES.iterator();
        while (iterator.hasNext()) {
            Splash splash = iterator.next();
            splash.tick(headInWater);
            // Removing through the iterator avoids modifying the list while the loop walks it.
            if (splash.hasExpired()) iterator.remove();
        }
    }

    public static void clear() {
        SPLASHES.clear();
        trackedPlayer = null;
    }

    public static boolean hasSplashes() {
        return ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get() && !SPLASHES.isEmpty();
    }

    /**
     * Returns true only if at least one splash's target offset moved past its start offset.
     */
    public static boolean beginWipe() {
        if (!ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get()) {
            clear();
            return false;
        }
        boolean affected = false;
        for (Splash splash : SPLASHES) {
            affected |= splash.beginWipe(WIPE_REMAINING_TIME_REDUCTION);
        }
        return affected;
    }

    public static void resetFor(Player player) {
        SPLASHES.clear();
        trackedPlayer = player;
    }

    public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick,
                              int screenWidth, int screenHeight) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (!ObviLinConfig.ENABLE_BLOOD_SCREEN_SPLASHES.get()
                || SPLASHES.isEmpty()
                || minecraft.f_91074_ == null) {
            return;
        }

        // Tint the whole screen red according to the combined alpha of all splashes.
        float accumulatedBloodAlpha = 0.0F;
        // This sum can go above 1 when several splashes overlap.
        for (Splash splash : SPLASHES) accumulatedBloodAlpha += splash.alpha(partialTick);
        float filterOpacity = FaceBloodFilterPolicy.opacity(accumulatedBloodAlpha);
        if (filterOpacity > 0.0F) {
            // For example, opacity 0.5 rounds to 128, so the fill colour is 0x80FF0000.
            int filterAlpha = Mth.m_14045_(Math.round(filterOpacity * 255.0F), 0, 255);
            graphics.m_280509_(0, 0, screenWidth, screenHeight,
                    (filterAlpha << 24) | FACE_BLOOD_FILTER_RGB);
        }

        // Depth test and depth writes are turned off, so the textures draw over whatever is
        // already on screen.
        RenderSystem.disableDepthTest();
        RenderSystem.depthMask(false);
        RenderSystem.enableBlend();
        RenderSystem.setShader(GameRenderer::m_172817_);
        // Alpha-blend the colour; the source alpha replaces the destination alpha.
        RenderSystem.blendFuncSeparate(
                GlStateManager.SourceFactor.SRC_ALPHA,
                GlStateManager.DestFactor.ONE_MINUS_SRC_ALPHA,
                GlStateManager.SourceFactor.ONE,
                GlStateManager.DestFactor.ZERO);

        for (Splash splash : SPLASHES) {
            float alpha = splash.alpha(partialTick);
            // Splashes whose alpha is zero are skipped instead of being drawn invisibly.
            if (alpha <= 0.0F) continue;
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha);
            graphics.m_280163_(TEXTURES[splash.textureIndex], 0, 0, 0.0F, 0.0F,
                    screenWidth, screenHeight, screenWidth, screenHeight);
        }

        // Restores white colour, depth and blending for the drawing that follows.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.depthMask(true);
        RenderSystem.enableDepthTest();
        RenderSystem.disableBlend();
    }

    private static boolean isPlayerHeadInWater(Player player) {
        return player.m_204029_(FluidTags.f_13131_);
    }

    private static float textureAlphaMultiplier(int textureIndex) {
        // The eye-region and lower-central splashes are drawn lighter than the others.
        if (textureIndex == EYE_REGION_TEXTURE_INDEX) return 0.70F;
        if (textureIndex == LOWER_CENTRAL_TEXTURE_INDEX) return 0.85F;
        return 1.0F;
    }

    private static final class Splash {
        private final int textureIndex;
        private final float baseAlpha;
        private final int duration;
        private int age;
        /**
         * -1 means the head has not yet been under water; once set, the counter never resets, so
         * leaving the water freezes the fade where it was.
         */
        private int waterFadeAge = -1;
        private boolean headInWater;
        /**
         * -1 means no wipe is animating; otherwise the counter runs from 0 toward
         * `WIPE_ACCELERATION_TICKS`.
         */
        private int wipeFadeAge = -1;
        /**
         * `wipeOffset` is extra ticks added to `age` when checking expiry and computing alpha,
         * which makes a wiped splash look older.
         */
        private double wipeOffset;
        private double wipeStartOffset;
        private double wipeTargetOffset;

        private Splash(int textureIndex, float baseAlpha, int duration) {
            this.textureIndex = textureIndex;
            this.baseAlpha = baseAlpha;
            this.duration = duration;
        }

        private void tick(boolean headInWater) {
            this.headInWater = headInWater;
            age++;
            // On the first underwater tick the counter is set to 0 and then raised to 1 by the
            // next line in the same call.
            if (headInWater && waterFadeAge < 0) waterFadeAge = 0;
            if (headInWater && waterFadeAge >= 0) waterFadeAge++;
            if (wipeFadeAge >= 0) {
                wipeFadeAge++;
                // When the animation finishes, the offset settles exactly on its target and the
                // animation state is cleared.
                if (wipeFadeAge >= WIPE_ACCELERATION_TICKS) {
                    wipeOffset = wipeTargetOffset;
                    wipeFadeAge = -1;
                }
            }
        }

        private boolean beginWipe(float remainingTimeReduction) {
            if (hasExpired()) return false;
            // Starting from the current interpolated offset lets a second wipe during an animation
            // continue without a jump.
            double currentOffset = currentWipeOffset(0.0F);
            double effectiveAge = age + currentOffset;
            double remaining = Math.max(0.0D, duration - effectiveAge);
            if (remaining <= 1.0E-6D) return false;
            wipeOffset = currentOffset;
            wipeStartOffset = currentOffset;
            // For example, `age` 200 with offset 0 leaves 400 ticks, and the target becomes
            // `min(400, 280)` = 280, so 120 ticks remain once the animation ends; the `min` keeps
            // the offset from passing expiry.
            wipeTargetOffset = Math.min(duration - age,
                    currentOffset + remaining
                            * Mth.m_14036_(remainingTimeReduction, 0.0F, 1.0F));
            wipeFadeAge = 0;
            return wipeTargetOffset > wipeStartOffset + 1.0E-6D;
        }

        private boolean hasExpired() {
            // A splash expires when its effective age reaches `duration`, or after 12 ticks of
            // water fade.
            return age + currentWipeOffset(0.0F) >= duration || waterFadeAge >= WATER_FADE_TICKS;
        }

        private float alpha(float partialTick) {
            float progress = Mth.m_14036_((float) ((age + partialTick + currentWipeOffset(partialTick))
                    / duration), 0.0F, 1.0F);
            // For example, effective age 300 of 600 gives 0.5^0.25 ≈ 0.841, so the natural alpha
            // is about 0.159 × `baseAlpha`.
            float naturalAlpha = baseAlpha * (1.0F - (float) Math.pow(progress, FADE_CURVE_EXPONENT));
            // For example, `waterFadeAge` 6 gives a water factor of 1 − 6/12 = 0.5; `partialTick`
            // counts only while the head is still in water.
            float waterAlpha = waterFadeAge < 0
                    ? 1.0F
                    : 1.0F - Mth.m_14036_(
                    (waterFadeAge + (headInWater ? partialTick : 0.0F)) / WATER_FADE_TICKS,
                    0.0F, 1.0F);
            return Math.max(0.0F, naturalAlpha * waterAlpha);
        }

        private double currentWipeOffset(float partialTick) {
            if (wipeFadeAge < 0) return wipeOffset;
            float progress = Mth.m_14036_(
                    (wipeFadeAge + partialTick) / WIPE_ACCELERATION_TICKS, 0.0F, 1.0F);
            // This is the same smoothstep curve the mist particle uses, so the offset eases in and
            // out of each wipe.
            float smooth = progress * progress * (3.0F - 2.0F * progress);
            return Mth.m_14139_(smooth, wipeStartOffset, wipeTargetOffset);
        }
    }
}
