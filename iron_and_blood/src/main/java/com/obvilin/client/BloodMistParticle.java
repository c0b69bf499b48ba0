/*
 * Creates a translucent mist particle whose sprite frame, alpha, size, roll and motion are
 * recomputed each tick from its normalised age `life`. The constructor fixes the random
 * per-particle values. `m_5989_` advances the state and `updateSprite` records the current frame.
 * `m_5744_` draws two adjacent frames with split alpha, then puts back the frame and alpha set by
 * the tick. The `Provider` returns null instead of a particle while the blood-particle config flag
 * is off.
 */
package com.obvilin.client;

import com.obvilin.config.ObviLinConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * Textured blood-mist particle. Adjacent sprite frames cross-fade over the lifetime so the
 * animation has no visible frame jumps.
 */
public class BloodMistParticle extends TextureSheetParticle {
    /**
     * One render type object serves every mist particle; passing false for writesDepth leaves
     * depth writes off while the batch is drawn.
     */
    private static final ParticleRenderType BLOOD_MIST_RENDER_TYPE =
            BloodParticleRenderState.translucent("IRON_AND_BLOOD_BLOOD_MIST", false);
    /**
     * The frames are indexed 0 to 4, and `SPRITE_COUNT - 1` is passed as the top index on every
     * `m_5819_` lookup, both in `updateSprite` and in the cross-fade.
     */
    private static final int SPRITE_COUNT = 5;
    private static final float SIZE_MULTIPLIER = 0.72F;
    /**
     * Alpha climbs over the first 14% of `life` and falls from 32% on, so between these two points
     * it stays at `maximumAlpha`.
     */
    private static final float FADE_IN_END = 0.14F;
    private static final float FADE_OUT_START = 0.32F;

    private final float baseSize;
    private final float maximumAlpha;
    private final float spinSpeed;
    private final float driftPhase;
    private final float driftFrequency;
    private final float driftStrength;
    private final SpriteSet sprites;
    /**
     * Starting at -1 makes the first `updateSprite(0)` call differ from the stored frame, so frame
     * 0 is always set.
     */
    private int displayedSprite = -1;

    protected BloodMistParticle(
            ClientLevel level,
            double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed,
            SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;

        // Keep most of the emitter's direction, then add small random variation.
        this.m_172260_(
                xSpeed * 0.82D + this.f_107223_.m_188583_() * 0.0035D,
                ySpeed * 0.72D + this.f_107223_.m_188500_() * 0.0040D,
                zSpeed * 0.82D + this.f_107223_.m_188583_() * 0.0035D);

        // Runs after `this.sprites` is assigned because `updateSprite` reads it, and it gives the
        // particle a sprite before its first render.
        this.updateSprite(0.0F);
        this.f_107225_ = 10 + this.f_107223_.m_188503_(9);
        // For example, a random factor of 0.5 gives (0.20 + 0.07) × 0.72 = 0.1944.
        this.baseSize = (0.20F + this.f_107223_.m_188501_() * 0.14F) * SIZE_MULTIPLIER;
        // Starts at the same 0.55 × `baseSize` factor that the tick interpolates from at `life` 0,
        // so the size does not jump on the first tick.
        this.f_107663_ = this.baseSize * 0.55F;
        this.f_107226_ = -0.008F;
        this.f_172258_ = 0.91F;
        this.f_107219_ = false;
        this.maximumAlpha = 0.52F + this.f_107223_.m_188501_() * 0.12F;
        this.f_107230_ = 0.0F;
        // These three starting values equal the first arguments of the `m_14179_` calls in the
        // tick, keeping the first tick continuous.
        this.f_107227_ = 0.68F;
        this.f_107228_ = 0.035F;
        this.f_107229_ = 0.022F;
        this.f_107231_ = this.f_107223_.m_188501_() * 6.2831855F;
        // The previous roll is set equal to the current roll, so the first frame does not
        // interpolate from a roll of zero.
        this.f_107204_ = this.f_107231_;
        // The spin direction is a random sign, and its magnitude lies between 0.010 and 0.028.
        this.spinSpeed = (this.f_107223_.m_188499_() ? 1.0F : -1.0F)
                * (0.010F + this.f_107223_.m_188501_() * 0.018F);
        this.driftPhase = this.f_107223_.m_188501_() * 6.2831855F;
        this.driftFrequency = 0.24F + this.f_107223_.m_188501_() * 0.18F;
        this.driftStrength = 0.00045F + this.f_107223_.m_188501_() * 0.00055F;
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Nothing below runs when `m_107276_` returns false after the base update.
        if (!this.m_107276_()) return;

        // `Math.max(1, …)` keeps a zero `f_107225_` from dividing by zero; for example,
        // `f_107224_` 7 with `f_107225_` 14 gives `life` 0.5.
        float life = Mth.m_14036_(this.f_107224_ / Math.max(1.0F, this.f_107225_), 0.0F, 1.0F);
        this.updateSprite(life);

        // Smooth-stepped fade in and fade out of the alpha.
        float fadeIn = smoothStep(Mth.m_14036_(life / FADE_IN_END, 0.0F, 1.0F));
        // At `life` 0.66 the fraction is (0.66 − 0.32) / 0.68 = 0.5, and `smoothStep(0.5)` = 0.5,
        // so `fadeOut` is 0.5.
        float fadeOut = 1.0F - smoothStep(Mth.m_14036_(
                (life - FADE_OUT_START) / (1.0F - FADE_OUT_START), 0.0F, 1.0F));
        // Continuing that example with `maximumAlpha` 0.58 and `fadeIn` already 1, the alpha is
        // 0.29.
        this.m_107271_(this.maximumAlpha * fadeIn * fadeOut);

        float expansion = smoothStep(life);
        // The size grows on the smoothstep curve, from 0.55 × `baseSize` toward 1.90 × `baseSize`.
        this.f_107663_ = this.baseSize * Mth.m_14179_(expansion, 0.55F, 1.90F);
        this.f_107227_ = Mth.m_14179_(life, 0.68F, 0.46F);
        this.f_107228_ = Mth.m_14179_(life, 0.035F, 0.012F);
        this.f_107229_ = Mth.m_14179_(life, 0.022F, 0.010F);

        // Store the previous roll, then spin more slowly as the particle ages.
        this.f_107204_ = this.f_107231_;
        // The roll step shrinks linearly with age, down to 45% of `spinSpeed` at `life` 1.
        this.f_107231_ += this.spinSpeed * (1.0F - 0.55F * life);

        // The horizontal push turns with age at `driftFrequency` radians per tick and weakens as
        // `remainingMotion` goes to zero; the small upward term weakens the same way.
        float driftAngle = this.driftPhase + this.f_107224_ * this.driftFrequency;
        double remainingMotion = 1.0D - life;
        this.f_107215_ += Mth.m_14089_(driftAngle) * this.driftStrength * remainingMotion;
        this.f_107217_ += Mth.m_14031_(driftAngle) * this.driftStrength * remainingMotion;
        this.f_107216_ += 0.00022D * remainingMotion;
    }

    /**
     * `smoothStep` maps 0 to 0 and 1 to 1 with a flat slope at both ends; for example, 0.25 gives
     * 0.0625 × 2.5 = 0.15625.
     */
    private static float smoothStep(float value) {
        return value * value * (3.0F - 2.0F * value);
    }

    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        // Adding `partialTick` lets the cross-fade move between ticks instead of stepping once per
        // tick.
        float life = Mth.m_14036_((this.f_107224_ + partialTick) / Math.max(1.0F, this.f_107225_),
                0.0F, 1.0F);
        // For example, `life` 0.6 gives `animation` 2.4, so frame 2 is drawn at 60% of the alpha
        // and frame 3 at 40%.
        float animation = life * (SPRITE_COUNT - 1);
        int first = Mth.m_14045_(Mth.m_14143_(animation), 0, SPRITE_COUNT - 1);
        int second = Math.min(SPRITE_COUNT - 1, first + 1);
        float blend = animation - first;
        float originalAlpha = this.f_107230_;

        this.m_108337_(this.sprites.m_5819_(first, SPRITE_COUNT - 1));
        this.f_107230_ = originalAlpha * (1.0F - blend);
        super.m_5744_(consumer, camera, partialTick);

        // At `life` 1 both indices are 4, so only one draw happens; a near-zero blend also skips
        // the second draw.
        if (second != first && blend > 0.0001F) {
            this.m_108337_(this.sprites.m_5819_(second, SPRITE_COUNT - 1));
            this.f_107230_ = originalAlpha * blend;
            super.m_5744_(consumer, camera, partialTick);
        }

        // The alpha and the frame chosen by `updateSprite` are put back, so the next tick works
        // from the values it set, not from the blend.
        this.f_107230_ = originalAlpha;
        this.m_108337_(this.sprites.m_5819_(this.displayedSprite, SPRITE_COUNT - 1));
    }

    private void updateSprite(float life) {
        // Note that this mapping uses `life` × 5, whereas the render blend uses `life` × 4; for
        // example, `life` 0.5 gives frame 2 here.
        int frame = Mth.m_14045_((int) Math.floor(life * SPRITE_COUNT), 0, SPRITE_COUNT - 1);
        if (frame != this.displayedSprite) {
            this.displayedSprite = frame;
            this.m_108337_(this.sprites.m_5819_(frame, SPRITE_COUNT - 1));
        }
    }

    @Override
    public ParticleRenderType m_7556_() { return BLOOD_MIST_RENDER_TYPE; }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Nullable
        @Override
        public Particle m_6966_(SimpleParticleType type, ClientLevel level,
                                double x, double y, double z,
                                double xSpeed, double ySpeed, double zSpeed) {
            // Returning null here means no particle is created while blood particles are disabled
            // in the config.
            if (!ObviLinConfig.ENABLE_BLOOD_PARTICLES.get()) return null;
            return new BloodMistParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        }
    }
}
