/*
 * Creates a spray particle that uses one randomly chosen sprite out of eight, with its size taken
 * from that sprite's pixel extent through `BloodPixelScalePolicy`. Its roll is snapped to a
 * quarter turn along its horizontal velocity, and its colour and alpha are reset from
 * `BloodTintPolicy` at construction and on every tick. Removal is decided in its own tick instead
 * of by `f_107225_`. The `Provider` returns null while the blood-particle config flag is off.
 */
package com.obvilin.client;

import com.obvilin.blood.BloodPixelScalePolicy;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.particles.SimpleParticleType;

import org.jetbrains.annotations.Nullable;

/**
 * Long-lived directional blood spray particle. Its quad size follows the shared pixel scale policy.
 */
public class BloodSprayParticle extends TextureSheetParticle {
    private static final int SPRITE_COUNT = 8;

    private static final ParticleRenderType BLOOD_SPRAY_RENDER_TYPE =
            BloodParticleRenderState.translucent("IRON_AND_BLOOD_SORTED_BLOOD_SPRAY", false);

    protected BloodSprayParticle(
            ClientLevel level,
            double x, double y, double z,
            double xSpeed, double ySpeed, double zSpeed,
            SpriteSet sprites) {
        super(level, x, y, z, xSpeed, ySpeed, zSpeed);
        // The emitter's velocity is passed on unchanged, unlike in the mist particle, which scales
        // it and adds jitter.
        this.m_172260_(xSpeed, ySpeed, zSpeed);
        // Only the constructor picks the sprite, so the particle keeps one frame for its whole
        // life.
        int spriteIndex = this.f_107223_.m_188503_(SPRITE_COUNT);
        TextureAtlasSprite selected = sprites.m_5819_(spriteIndex, SPRITE_COUNT - 1);
        this.m_108337_(selected);
        // Effectively unlimited lifetime; the particle is removed in the tick instead.
        this.f_107225_ = 20000;
        // The larger of the two values read from `m_245424_()` is used, so non-square sprites are
        // sized by their longer side.
        int canvasPixels = Math.max(selected.m_245424_().m_246492_(),
                selected.m_245424_().m_245330_());
        // Convert the sprite's pixel extent into the quad's world half-extent.
        this.f_107663_ = BloodPixelScalePolicy.quadHalfExtent(canvasPixels);
        this.f_107226_ = 1.0079999F;
        this.f_172258_ = 0.92F;
        this.f_107219_ = true;
        this.f_107231_ = cardinalVictimFacing(xSpeed, zSpeed);
        // The previous roll is set equal to the current roll, so the first frame does not
        // interpolate from a roll of zero.
        this.f_107204_ = this.f_107231_;
        // The tint is applied at construction, so the particle is never drawn without it.
        this.updateBloodTint();
    }

    @Override
    public void m_5989_() {
        super.m_5989_();
        this.updateBloodTint();
        // Remove once grounded or fallen well below the world's minimum height.
        if (this.f_107218_ || this.f_107213_ < this.f_107208_.m_141937_() - 16.0D) {
            this.m_107274_();
        }
    }

    private void updateBloodTint() {
        // `f_107224_` is passed as the age, so the tint darkens as that value grows.
        BloodTintPolicy.Tint tint = BloodTintPolicy.atAge(this.f_107224_);
        this.m_107253_(tint.red(), tint.green(), tint.blue());
        this.m_107271_(tint.alpha());
    }

    /**
     * Snaps the roll to the nearest quarter turn along the horizontal velocity. Without a usable
     * horizontal velocity, a random quarter turn is used.
     */
    private float cardinalVictimFacing(double xSpeed, double zSpeed) {
        double lengthSquared = xSpeed * xSpeed + zSpeed * zSpeed;
        // Zero, tiny, infinite or NaN horizontal speed falls back to a random multiple of a
        // quarter turn: 0, π/2, π or 3π/2.
        if (!Double.isFinite(lengthSquared) || lengthSquared <= 1.0E-8D) {
            return this.f_107223_.m_188503_(4) * 1.5707964F;
        }
        // For example, velocity (1, 0) gives `atan2(-1, 0)` = −π/2, which stays −π/2; velocity
        // (0.3, 1) gives about −0.291, which divides to −0.185 and rounds to 0.
        float towardVictim = (float) Math.atan2(-xSpeed, zSpeed);
        float quarterTurn = 1.5707964F;
        return Math.round(towardVictim / quarterTurn) * quarterTurn;
    }

    @Override
    public ParticleRenderType m_7556_() { return BLOOD_SPRAY_RENDER_TYPE; }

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
            if (!ObviLinConfig.ENABLE_BLOOD_PARTICLES.get()) return null;
            return new BloodSprayParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, sprites);
        }
    }
}
