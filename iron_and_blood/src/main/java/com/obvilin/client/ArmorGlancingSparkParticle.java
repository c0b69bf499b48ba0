package com.obvilin.client;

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
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/**
 * The spark stays invisible until it has traveled a size-based distance from its emitter. It then
 * plays a five-stage sprite animation, rolled so the sprite points back toward the emission
 * origin.
 */
public class ArmorGlancingSparkParticle extends TextureSheetParticle {
    // The animation uses five phases. STAGE_OFFSETS and STAGE_VARIANT_COUNTS map each phase to its sprite range.
    private static final int STAGE_COUNT = 5;
    /**
     * Offsets plus variant counts cover sprite indices 0 to 14, so this must match the number of
     * sprites in the set.
     */
    private static final int TOTAL_SPRITE_COUNT = 15;
    // Fraction of the quad size by which the sprite is shifted so its top-center pixel sits on the particle position.
    private static final float TOP_CENTER_PIXEL_ANCHOR = 8.0F / 9.0F;

    // Launch speed range in blocks per tick. Short-lived sparks get the top of the range, long-lived ones the bottom.
    private static final double MINIMUM_SPEED = 0.8D;
    private static final double MAXIMUM_SPEED = 1.0D;
    private static final double BLOCK_MINIMUM_SPEED = 0.6D;
    private static final double BLOCK_MAXIMUM_SPEED = 1.0D;
    // Sparks stay hidden until they are this many quad widths away from the emitter.
    private static final double REVEAL_DISTANCE_MULTIPLIER = 2.2D;

    // Size multipliers for armor and block sparks.
    private static final float NORMALIZED_SIZE_SCALE = 0.8F * 1.5F;
    private static final float ARMOR_SIZE = 1.0F;
    private static final float BLOCK_SIZE = 1.0F;
    /**
     * Each offset is the running sum of the earlier variant counts: 0, 3, 7, 12, 14, ending at 14
     * + 1 = 15. Changing a count means updating the offsets that follow it.
     */
    private static final int[] STAGE_OFFSETS = {0, 3, 7, 12, 14};
    private static final int[] STAGE_VARIANT_COUNTS = {3, 4, 5, 2, 1};
    private final SpriteSet sprites;
    private final int[] stageSpriteIndices = new int[STAGE_COUNT];
    private final Vec3 emissionOrigin;
    private final double revealDistanceSqr;
    private boolean visibleAfterEmission;

    protected ArmorGlancingSparkParticle(final ClientLevel level, final double x, final double y, final double z,
                                         final double xSpeed, final double ySpeed, final double zSpeed,
                                         final SpriteSet sprites, final boolean blockSpark) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;
        this.emissionOrigin = new Vec3(x, y, z);

        // Lifetime of 2 to 10 ticks.
        this.f_107225_ = 2 + this.f_107223_.m_188503_(9);

        final Vec3 initialDirection = new Vec3(xSpeed, ySpeed, zSpeed);
        final float sizeScale = NORMALIZED_SIZE_SCALE * (blockSpark ? BLOCK_SIZE : ARMOR_SIZE);
        final double minimumSpeed = blockSpark ? BLOCK_MINIMUM_SPEED : MINIMUM_SPEED;
        final double maximumSpeed = blockSpark ? BLOCK_MAXIMUM_SPEED : MAXIMUM_SPEED;
        if (initialDirection.m_82556_() > 1.0E-8D) {
            // Lifetimes of 2 through 10 ticks map to the top through the bottom of the speed range.
            final double inverseLifetime = 1.0D / this.f_107225_;
            // Lifetime 2 gives (0.5 - 0.1) / 0.4 = 1, the top speed. Lifetime 10 gives 0, the
            // bottom. Lifetime 4 gives 0.375, which is 0.875 for armor sparks.
            final double inverseRange = (inverseLifetime - 0.1D) / 0.4D;
            final double speed = minimumSpeed + (maximumSpeed - minimumSpeed) * inverseRange;
            final Vec3 initialVelocity = initialDirection.m_82541_().m_82490_(speed);
            this.m_172260_(initialVelocity.f_82479_, initialVelocity.f_82480_, initialVelocity.f_82481_);
        } else {
            this.m_172260_(0.0D, 0.0D, 0.0D);
        }

        // The exponent skews sizes toward the small end.
        final float sizeRoll = this.f_107223_.m_188501_();
        this.f_107663_ = (0.16F + (float) Math.pow(sizeRoll, 1.35D) * 0.04F) * sizeScale;
        // The distance is 4.4 quad sizes, roughly 0.85 to 1.06 blocks for sizes of 0.192 to 0.24.
        // Storing the square avoids a square root each tick.
        final double revealDistance = this.f_107663_ * 2.0F * REVEAL_DISTANCE_MULTIPLIER;
        this.revealDistanceSqr = revealDistance * revealDistance;
        this.f_172258_ = 0.88F;
        this.f_107226_ = 0.1F;
        this.f_107219_ = false;
        // Random initial roll; rendering aligns it with the direction away from the emitter.
        this.f_107231_ = this.f_107204_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
        for (int stage = 0; stage < STAGE_COUNT; stage++) {
            stageSpriteIndices[stage] = STAGE_OFFSETS[stage] + this.f_107223_.m_188503_(STAGE_VARIANT_COUNTS[stage]);
        }
        this.setStageSprite();
        // The spark is invisible from spawn until the reveal check passes.
        this.m_107271_(0.0F);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();

        if (!this.visibleAfterEmission) {
            // Stay invisible, with the animation held at its start, until the spark is far enough from the emitter.
            this.visibleAfterEmission = this.emissionOrigin.m_82531_(this.f_107212_, this.f_107213_, this.f_107214_)
                    >= this.revealDistanceSqr;
            if (!this.visibleAfterEmission) {
                // The base tick has just advanced the age. Undoing that means hidden time does not
                // use up the lifetime.
                this.f_107224_ = Math.max(0, this.f_107224_ - 1);
                this.setStageSprite();
                this.m_107271_(0.0F);
                return;
            }
            // Start the animation once the spark is revealed.
            this.f_107224_ = 0;
            this.setStageSprite();
            this.m_107271_(1.0F);
            return;
        }

        this.setStageSprite();
        final float ageRatio = this.f_107224_ / Math.max(1.0F, this.f_107225_);
        if (ageRatio > 0.55F) {
            this.m_107271_(Math.max(0.0F, 1.0F - (ageRatio - 0.55F) / 0.45F));
        }
    }

    @Override
    public void m_5744_(final VertexConsumer buffer, final Camera camera, final float partialTick) {
        // Roll the sprite so it points along the on-screen line between the particle and the emission origin.
        final Vector3f left = camera.m_252775_();
        final Vector3f up = camera.m_253028_();
        final Vec3 particlePosition = new Vec3(
                Mth.m_14139_(partialTick, this.f_107209_, this.f_107212_),
                Mth.m_14139_(partialTick, this.f_107210_, this.f_107213_),
                Mth.m_14139_(partialTick, this.f_107211_, this.f_107214_));
        final Vec3 towardImpact = this.emissionOrigin.m_82546_(particlePosition);
        final double localX = towardImpact.f_82479_ * left.x() + towardImpact.f_82480_ * left.y() + towardImpact.f_82481_ * left.z();
        final double localY = towardImpact.f_82479_ * up.x() + towardImpact.f_82480_ * up.y() + towardImpact.f_82481_ * up.z();
        // Keep the current roll when the offset to the emission origin has no on-screen extent.
        if (localX * localX + localY * localY > 1.0E-8D) {
            // A roll of 0 means the origin lies straight down the screen's up axis. An origin
            // along the left axis gives π/2.
            final float targetRoll = (float) Math.atan2(localX, -localY);
            this.f_107231_ = this.f_107204_ = targetRoll;
        }

        // Temporarily shift the particle along its rolled up axis so the sprite's top-center pixel
        // sits on the particle position, then restore it after rendering.
        final float anchorOffset = this.m_5902_(partialTick) * TOP_CENTER_PIXEL_ANCHOR;
        final float sinRoll = Mth.m_14031_(this.f_107231_);
        final float cosRoll = Mth.m_14089_(this.f_107231_);
        final double shiftX = (left.x() * sinRoll - up.x() * cosRoll) * anchorOffset;
        final double shiftY = (left.y() * sinRoll - up.y() * cosRoll) * anchorOffset;
        final double shiftZ = (left.z() * sinRoll - up.z() * cosRoll) * anchorOffset;
        this.f_107212_ += shiftX;
        this.f_107213_ += shiftY;
        this.f_107214_ += shiftZ;
        this.f_107209_ += shiftX;
        this.f_107210_ += shiftY;
        this.f_107211_ += shiftZ;
        // Current and previous positions are shifted by the same amount so interpolation is
        // unchanged. The finally block restores them even if rendering throws, so movement never
        // sees the offset.
        try {
            super.m_5744_(buffer, camera, partialTick);
        } finally {
            this.f_107212_ -= shiftX;
            this.f_107213_ -= shiftY;
            this.f_107214_ -= shiftZ;
            this.f_107209_ -= shiftX;
            this.f_107210_ -= shiftY;
            this.f_107211_ -= shiftZ;
        }
    }

    private void setStageSprite() {
        // Pick the chosen sprite variant of the stage matching the current age.
        final int stage = Math.min(STAGE_COUNT - 1, this.f_107224_ * STAGE_COUNT / Math.max(1, this.f_107225_));
        this.m_108337_(this.sprites.m_5819_(this.stageSpriteIndices[stage], TOTAL_SPRITE_COUNT - 1));
    }

    @Override
    protected int m_6355_(final float partialTick) {
        return 0xF000F0;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107432_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;
        /**
         * This selects the block speed range. The one-argument constructor uses the armor range.
         */
        private final boolean blockSpark;

        public Provider(final SpriteSet sprites) {
            this(sprites, false);
        }

        public Provider(final SpriteSet sprites, final boolean blockSpark) {
            this.sprites = sprites;
            this.blockSpark = blockSpark;
        }

        @Override
        public @Nullable Particle m_6966_(final SimpleParticleType type, final ClientLevel level,
                                          final double x, final double y, final double z,
                                          final double xSpeed, final double ySpeed, final double zSpeed) {
            return new ArmorGlancingSparkParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites,
                    this.blockSpark);
        }
    }
}
