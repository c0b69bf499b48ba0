package com.obvilin.client;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.core.particles.SimpleParticleType;

import org.jetbrains.annotations.Nullable;

public class ArmorDeflectSparkParticle extends TextureSheetParticle {
    private static final double MINIMUM_SPEED = 0.22D;
    private static final double MAXIMUM_SPEED = 0.4D;
    private static final float SIZE_SCALE = 0.64F;

    private final SpriteSet sprites;

    protected ArmorDeflectSparkParticle(final ClientLevel level, final double x, final double y, final double z,
                                        final double xSpeed, final double ySpeed, final double zSpeed,
                                        final SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        this.sprites = sprites;

        // Bias lifetime heavily toward the shortest values: flashes are common, long sparks are rare.
        final float lifetimeRoll = this.f_107223_.m_188501_();
        final int originalLifetime = 6 + Math.min(10, (int) (lifetimeRoll * lifetimeRoll * 11.0F));
        // Random lifetime scale in the 0.75 to 1.25 range.
        final float lifetimeVariation = 0.75F + this.f_107223_.m_188501_() * 0.5F;
        // The fixed factors multiply to 0.84. A base of 6 at 0.75 gives round(3.78) = 4, and a
        // base of 16 at 1.25 gives round(16.8) = 17, so lifetimes range from 4 to 17 ticks.
        this.f_107225_ = Math.max(1, Math.round(originalLifetime * 0.8F * 1.5F * 0.7F * lifetimeVariation));

        // Keep the spawn direction but give it a random speed of 0.22 to 0.4 blocks per tick.
        final double speed = MINIMUM_SPEED + this.f_107223_.m_188500_() * (MAXIMUM_SPEED - MINIMUM_SPEED);
        final double directionLength = Math.sqrt(xSpeed * xSpeed + ySpeed * ySpeed + zSpeed * zSpeed);
        // A near-zero direction cannot be normalized, so the velocity set by the base constructor
        // is kept.
        if (directionLength > 1.0E-8D) {
            this.f_107215_ = xSpeed / directionLength * speed;
            this.f_107216_ = ySpeed / directionLength * speed;
            this.f_107217_ = zSpeed / directionLength * speed;
        }
        // The exponent skews sizes toward the small end.
        final float sizeRoll = this.f_107223_.m_188501_();
        // Before scaling the size is 0.175 to 0.235, which is about 0.112 to 0.150 after
        // SIZE_SCALE.
        this.f_107663_ = (0.175F + (float) Math.pow(sizeRoll, 1.35D) * 0.06F) * SIZE_SCALE;
        this.f_172258_ = 0.88F;
        this.f_107226_ = 0.0F;
        // Sparks pass through blocks.
        this.f_107219_ = false;
        this.f_107231_ = this.f_107204_ = this.f_107223_.m_188501_() * ((float) Math.PI * 2.0F);
        // Apply the lifetime-ordered sprite immediately at creation.
        this.m_108339_(sprites);
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        // Apply the lifetime-ordered sprite every tick.
        this.m_108339_(this.sprites);
        // The max guards against division by zero. For example, age 7 of 10 gives 0.7, which is an
        // alpha of about 0.67 below.
        final float ageRatio = this.f_107224_ / Math.max(1.0F, this.f_107225_);
        // Fade out linearly over the last 45% of the lifetime.
        if (ageRatio > 0.55F) {
            this.m_107271_(Math.max(0.0F, 1.0F - (ageRatio - 0.55F) / 0.45F));
        }
    }

    @Override
    protected int m_6355_(final float partialTick) {
        // Always return vanilla's fully-lit packed block/sky light value.
        return 0xF000F0;
    }

    public ParticleRenderType m_7556_() {
        return ParticleRenderType.f_107432_;
    }

    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(final SpriteSet sprites) {
            this.sprites = sprites;
        }

        @Override
        public @Nullable Particle m_6966_(final SimpleParticleType type, final ClientLevel level,
                                          final double x, final double y, final double z,
                                          final double xSpeed, final double ySpeed, final double zSpeed) {
            return new ArmorDeflectSparkParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
