/*
 * Simulates one blood droplet per particle: each tick moves it with BloodDropPhysics, and on
 * contact either slows it along a downward-facing surface, turns it into a short water-drift
 * phase, or ends it (other solid faces, lava, unloaded space). With dynamic droplets on, the last
 * six coordinates are kept in a shifting buffer. That buffer feeds both the arc trail drawn by the
 * render call and the widened culling box. Provider refuses to create droplets when blood is
 * disabled, the motion is invalid, the point is beyond the configured distance, or the per-level
 * admission limit for this game time is spent.
 */
package com.obvilin.client;

import com.obvilin.blood.BloodArcTrail;
import com.obvilin.blood.BloodDropPhysics;
import com.obvilin.blood.BloodPixelScalePolicy;
import com.obvilin.blood.DynamicBloodPolicy;
import com.obvilin.config.ObviLinConfig;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

public class BloodSprayParticle extends TextureSheetParticle {
    /**
     * The body sprite is picked at random from indices 0 to SPRITE_COUNT - 1 of the sprite set.
     */
    private static final int SPRITE_COUNT = 8;
    private static final ParticleRenderType BLOOD_SPRAY_RENDER_TYPE = BloodParticleRenderState.translucent("IRON_AND_BLOOD_SORTED_BLOOD_SPRAY", false);

    /**
     * Scratch axes rebuilt from the camera at the start of every render call; filamentQuad and
     * maskedQuad read them, so they must be set before any quad is emitted.
     */
    private final Vector3f right = new Vector3f();
    private final Vector3f up = new Vector3f();
    private final TextureAtlasSprite trailSprite;
    private final float trailSize;
    /**
     * Centre of sprite 0's UV rectangle; every filament vertex uses this one point, so filaments
     * take a single texel colour instead of the whole mask.
     */
    private final float filamentU;
    private final float filamentV;
    /**
     * Fixed random bits that vary the trail per droplet: whether filaments are drawn, which cells
     * get beads, and the size and sign of bead offsets.
     */
    private final int trailSeed;
    private final BloodArcTrail arc = new BloodArcTrail();
    /**
     * Age stamps for the arc, light and bounds caches; -1 means not yet computed, and each cache
     * is rebuilt when f_107224_ differs from its stamp.
     */
    private int arcAge = -1;
    private int lightAge = -1;
    private int cachedLight;
    private final boolean dynamic;
    /**
     * Six xyz points packed as 18 doubles, newest at index 0; only the first trailCount points (at
     * most 6) are valid.
     */
    private final double[] trail = new double[18];
    private int trailCount;
    /**
     * -1 while outside water; from water contact on it counts ticks of the drift phase.
     */
    private int waterTicks = -1;
    /**
     * Bounds cache key: the box instance from super, the age and the trail length at the time the
     * cached box was built.
     */
    private AABB cachedBounds;
    private AABB boundsSource;
    private int boundsAge = -1;
    private int boundsTrailCount = -1;

    protected BloodSprayParticle(ClientLevel worldIn, double x, double y, double z,
                                 double xSpeedIn, double ySpeedIn, double zSpeedIn, SpriteSet sprites) {
        super(worldIn, x, y, z, xSpeedIn, ySpeedIn, zSpeedIn);
        // Reapplies the spawn speeds through m_172260_, the same call the tick uses to store the
        // velocity returned by physics.
        this.m_172260_(xSpeedIn, ySpeedIn, zSpeedIn);
        TextureAtlasSprite sprite = sprites.m_5819_(this.f_107223_.m_188503_(SPRITE_COUNT), 7);
        this.m_108337_(sprite);

        // Quad half size comes from the sprite's larger pixel dimension; it also serves as the
        // body quad size in render and as part of the bounds margin.
        this.f_107663_ = BloodPixelScalePolicy.quadHalfExtent(Math.max(sprite.m_245424_().m_246492_(), sprite.m_245424_().m_245330_()));
        // Read once here, so changing the setting only affects droplets created afterwards.
        this.dynamic = ObviLinConfig.DYNAMIC_BLOOD_DROPLETS.get();
        // Trail sprites are drawn from indices 5, 6 or 7 only.
        this.trailSprite = sprites.m_5819_(5 + this.f_107223_.m_188503_(3), 7);
        this.trailSize = BloodPixelScalePolicy.quadHalfExtent(Math.max(this.trailSprite.m_245424_().m_246492_(), this.trailSprite.m_245424_().m_245330_()));
        TextureAtlasSprite filament = sprites.m_5819_(0, 7);
        this.filamentU = (filament.m_118409_() + filament.m_118410_()) * 0.5F;
        this.filamentV = (filament.m_118411_() + filament.m_118412_()) * 0.5F;
        this.trailSeed = this.f_107223_.m_188502_();

        // Age limit of 120 ticks checked in the tick; water contact replaces it with a shorter
        // one.
        this.f_107225_ = 120;
        this.f_107219_ = false;

        // A random quarter turn (0, 90, 180 or 270 degrees); render rounds f_107231_ back to one
        // of these four steps to orient the quad.
        this.f_107204_ = this.f_107223_.m_188503_(4) * ((float) Math.PI / 2F);
        this.f_107231_ = this.f_107204_;

        // Sets the age-0 tint so the droplet is coloured before its first tick.
        this.updateBloodTint();
    }

    /**
     * Advances one tick: records the trail point, checks the age limit, then runs either the water
     * drift or the physics step and reacts to its contact type.
     */
    @Override
    public void m_5989_() {
        if (this.dynamic) {
            // Shifts the buffer by one point (three doubles) so the oldest of the six falls off
            // the end before the current coordinates go into slots 0 to 2.
            System.arraycopy(this.trail, 0, this.trail, 3, this.trail.length - 3);
            this.trail[0] = this.f_107212_;
            this.trail[1] = this.f_107213_;
            this.trail[2] = this.f_107214_;
            this.trailCount = Math.min(6, this.trailCount + 1);
        }
        // Copies the current coordinates into f_107209_ to f_107211_ before anything moves them
        // this tick.
        this.f_107209_ = this.f_107212_;
        this.f_107210_ = this.f_107213_;
        this.f_107211_ = this.f_107214_;

        // The config check also stops droplets already in flight once blood particles are turned
        // off; the age is pre-incremented, so it ends on the tick that reaches f_107225_.
        if (!ObviLinConfig.ENABLE_BLOOD_PARTICLES.get() || ++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
            return;
        }

        // Water phase: ends after 16 ticks, or at once when the position is in an unloaded area or
        // no longer holds fluid.
        if (this.waterTicks >= 0) {
            if (++this.waterTicks >= 16) {
                this.m_107274_();
                return;
            }
            BlockPos pos = BlockPos.m_274561_(this.f_107212_, this.f_107213_, this.f_107214_);
            if (!this.f_107208_.m_46805_(pos)) {
                this.m_107274_();
                return;
            }
            FluidState direct = this.f_107208_.m_6425_(pos);
            if (direct.m_76178_()) {
                this.m_107274_();
                return;
            }
            // Velocity decays by 0.65 each tick while the fluid flow, scaled by 0.025, is added
            // horizontally; e.g. x speed 0.1 in a flow of 1 becomes 0.065 + 0.025 = 0.09, while
            // vertical speed only decays.
            Vec3 current = direct.m_76179_(this.f_107208_, pos).m_82490_(0.025D);
            this.f_107215_ = this.f_107215_ * 0.65D + current.f_82479_;
            this.f_107216_ *= 0.65D;
            this.f_107217_ = this.f_107217_ * 0.65D + current.f_82481_;
            // In water the position is advanced straight by velocity, with no physics collision
            // check.
            this.m_107264_(this.f_107212_ + this.f_107215_, this.f_107213_ + this.f_107216_,
                    this.f_107214_ + this.f_107217_);
        } else {
            // The physics step gives the new position, velocity, what was touched and the hit
            // result used below.
            BloodDropPhysics.Step physics = BloodDropPhysics.step(this.f_107208_,
                    new Vec3(this.f_107212_, this.f_107213_, this.f_107214_),
                    new Vec3(this.f_107215_, this.f_107216_, this.f_107217_));
            this.m_107264_(physics.position().f_82479_, physics.position().f_82480_, physics.position().f_82481_);
            this.m_172260_(physics.velocity().f_82479_, physics.velocity().f_82480_, physics.velocity().f_82481_);
            switch (physics.contact()) {
                case SOLID -> {
                    // Any contact clears the trail so the arc and the bounds no longer stretch
                    // back across the impact.
                    this.trailCount = 0;
                    // On a hit whose direction is DOWN the droplet is nudged 0.015 lower, keeps
                    // 18% of its horizontal speed and keeps falling at least 0.025 per tick; e.g.
                    // a y speed of 0.1 gives min(-0.025, 0.035) = -0.025.
                    if (physics.hit().m_82434_() == Direction.DOWN) {
                        this.m_107264_(this.f_107212_, this.f_107213_ - 0.015D, this.f_107214_);
                        this.m_172260_(this.f_107215_ * 0.18D, Math.min(-0.025D, this.f_107216_ * 0.35D),
                                this.f_107217_ * 0.18D);
                    } else {
                        // Other faces hand the hit to BloodPoolParticle as an impact preview, then
                        // end this droplet.
                        BloodPoolParticle.previewImpact(this.f_107208_, physics.hit());
                        this.m_107274_();
                        return;
                    }
                }
                case WATER -> {
                    this.trailCount = 0;
                    // Water contact only starts a drift phase for dynamic droplets; otherwise it
                    // ends them.
                    if (!this.dynamic) {
                        this.m_107274_();
                        return;
                    }
                    this.waterTicks = 0;
                    this.m_107264_(this.f_107212_, this.f_107213_ - 0.010D, this.f_107214_);
                    this.m_172260_(this.f_107215_ * 0.08D, Math.min(-0.002D, this.f_107216_ * 0.08D), this.f_107217_ * 0.08D);
                    // Age limit set 17 ticks ahead: the drift ends when waterTicks reaches 16 at
                    // age + 16, so this limit is a backstop one tick later.
                    this.f_107225_ = this.f_107224_ + 16 + 1;
                }
                case LAVA -> {
                    this.m_107274_();
                    return;
                }
                case UNLOADED -> {
                    this.m_107274_();
                    return;
                }
                default -> {
                }
            }
        }
        // Droplets more than 16 blocks below the level's m_141937_ value are ended; the tint is
        // then refreshed for the new age.
        if (this.f_107213_ < this.f_107208_.m_141937_() - 16.0D) this.m_107274_();
        this.updateBloodTint();
    }

    /**
     * Colour comes from BloodTintPolicy for the current age; in water the alpha is also scaled by
     * DynamicBloodPolicy.waterOpacity for the drift tick count.
     */
    private void updateBloodTint() {
        BloodTintPolicy.Tint tint = BloodTintPolicy.atAge(this.f_107224_);
        this.m_107253_(tint.red(), tint.green(), tint.blue());
        this.m_107271_(tint.alpha() * (this.waterTicks < 0 ? 1.0F
                : DynamicBloodPolicy.waterOpacity(this.waterTicks)));
    }

    /**
     * Draws the droplet facing the camera: sets the quad axes, samples light, draws the trail when
     * allowed, then the body quad at the pixel-snapped position.
     */
    @Override
    public void m_5744_(VertexConsumer vertexConsumer, Camera camera, float partialTicks) {
        Vec3 cameraPos = camera.m_90583_();
        // Turns the roll into a quarter-turn index and picks a 2D right axis; up is that axis
        // turned 90 degrees, e.g. index 1 gives right (0,1) and up (-1,0), both then rotated by
        // the camera orientation.
        int rotation = Math.floorMod(Math.round(this.f_107231_ / ((float) Math.PI / 2F)), 4);
        int rightX = rotation == 0 ? 1 : rotation == 2 ? -1 : 0;
        int rightY = rotation == 1 ? 1 : rotation == 3 ? -1 : 0;
        this.right.set(rightX, rightY, 0.0F).rotate(camera.m_253121_());
        this.up.set(-rightY, rightX, 0.0F).rotate(camera.m_253121_());

        // Light is sampled once per age tick and reused by every frame drawn within that tick.
        if (this.lightAge != this.f_107224_) {
            this.cachedLight = this.m_6355_(0.0F);
            this.lightAge = this.f_107224_;
        }
        int uniformLight = this.cachedLight;
        // The body is drawn at coordinates snapped by BloodPixelScalePolicy.floor, while the trail
        // arc is built from the raw coordinates.
        double renderX = BloodPixelScalePolicy.floor(this.f_107212_);
        double renderY = BloodPixelScalePolicy.floor(this.f_107213_);
        double renderZ = BloodPixelScalePolicy.floor(this.f_107214_);
        // Trails are only drawn within 32 blocks of the camera.
        if (this.dynamic && this.waterTicks < 0 && BloodDetailBudget.hasTrails()
                && cameraPos.m_82531_(this.f_107212_, this.f_107213_, this.f_107214_) <= 1024.0D) {
            this.renderTrail(vertexConsumer, cameraPos, renderX, renderY, renderZ, uniformLight);
        }
        // In water the fade uses waterTicks plus partialTicks so it changes smoothly between
        // ticks; out of water it uses f_107230_.
        float opacity = this.waterTicks < 0 ? this.f_107230_
                : 0.86F * DynamicBloodPolicy.waterOpacity(this.waterTicks + partialTicks);
        this.maskedQuad(vertexConsumer, cameraPos, renderX, renderY, renderZ,
                this.f_107663_, this.f_108321_, opacity, uniformLight);
    }

    /**
     * Rebuilds the arc at most once per age tick, then walks its cells drawing filaments and
     * beads; every quad first asks BloodDetailBudget.trail(), and a refusal stops the rest of this
     * trail.
     */
    private void renderTrail(VertexConsumer consumer, Vec3 camera, double renderX, double renderY, double renderZ, int light) {
        if (this.arcAge != this.f_107224_) {
            this.arc.build(this.f_107212_, this.f_107213_, this.f_107214_, this.trail, this.trailCount,
                    this.f_107663_, this.trailSeed);
            this.arcAge = this.f_107224_;
        }
        // Seeds whose two low bits are both zero, one in four, draw beads without filaments.
        boolean render = (this.trailSeed & 3) != 0;
        int beads = 0;
        for (int i = 0; i < this.arc.count; i++) {
            int index = i * 3;
            double x = this.arc.cells[index];
            double y = this.arc.cells[index + 1];
            double z = this.arc.cells[index + 2];
            // Opacity falls linearly along the arc: cell 0 gets 0.78, cell 14 gets 0.52 and cell
            // 28 gets 0.26, each times f_107230_.
            float opacity = this.f_107230_ * (0.78F - 0.52F * i / 28.0F);
            // The first three quarters of the cells all get a filament and the rest only even
            // cells; e.g. with 8 cells, cells 0 to 5 and then 6.
            if (render && (i < this.arc.count * 3 / 4 || (i & 1) == 0)) {
                if (!BloodDetailBudget.trail()) return;
                this.filamentQuad(consumer, camera, x, y, z, opacity, light);
            }
            // A bead goes on every sixth cell, shifted by the seed so droplets place beads
            // differently.
            if (i % 6 == Math.floorMod(this.trailSeed, 6)) {
                if (!BloodDetailBudget.trail()) return;
                this.maskedQuad(consumer, camera, x, y, z, this.trailSize, this.trailSprite, opacity, light);
                // The first three beads each get a smaller-alpha satellite 0.125 lower, offset by
                // 1/16 or 2/16 in x and the opposite in z, the amount chosen by seed bit i % 16
                // and the sign by bit 4.
                if (beads++ < 3 && BloodDetailBudget.trail()) {
                    double offset = (1 + (this.trailSeed >>> (i % 16) & 1)) / 16.0D;
                    if ((this.trailSeed & 16) != 0) offset = -offset;
                    this.maskedQuad(consumer, camera, x + offset, y - 0.125D, z - offset,
                            this.trailSize, this.trailSprite, opacity * 0.65F, light);
                }
            }
        }
    }

    /**
     * Emits a camera-relative square of 1/16 block (half extent 1/32) along the current axes.
     */
    private void filamentQuad(VertexConsumer consumer, Vec3 camera, double centerX, double centerY,
                              double centerZ, float alpha, int light) {
        double x = centerX - camera.f_82479_;
        double y = centerY - camera.f_82480_;
        double z = centerZ - camera.f_82481_;
        double rx = this.right.x / 32.0D;
        double ry = this.right.y / 32.0D;
        double rz = this.right.z / 32.0D;
        double ux = this.up.x / 32.0D;
        double uy = this.up.y / 32.0D;
        double uz = this.up.z / 32.0D;
        this.vertex(consumer, x - rx - ux, y - ry - uy, z - rz - uz, this.filamentU, this.filamentV, alpha, light);
        this.vertex(consumer, x - rx + ux, y - ry + uy, z - rz + uz, this.filamentU, this.filamentV, alpha, light);
        this.vertex(consumer, x + rx + ux, y + ry + uy, z + rz + uz, this.filamentU, this.filamentV, alpha, light);
        this.vertex(consumer, x + rx - ux, y + ry - uy, z + rz - uz, this.filamentU, this.filamentV, alpha, light);
    }

    /**
     * Emits a camera-relative square of the given half size along the current axes, mapping the
     * whole mask sprite's UV rectangle onto its corners.
     */
    private void maskedQuad(VertexConsumer consumer, Vec3 camera, double centerX, double centerY,
                            double centerZ, float halfSize, TextureAtlasSprite mask, float alpha, int light) {
        double x = centerX - camera.f_82479_;
        double y = centerY - camera.f_82480_;
        double z = centerZ - camera.f_82481_;
        double rx = this.right.x * halfSize;
        double ry = this.right.y * halfSize;
        double rz = this.right.z * halfSize;
        double ux = this.up.x * halfSize;
        double uy = this.up.y * halfSize;
        double uz = this.up.z * halfSize;

        this.vertex(consumer, x - rx - ux, y - ry - uy, z - rz - uz, mask.m_118410_(), mask.m_118412_(), alpha, light);
        this.vertex(consumer, x - rx + ux, y - ry + uy, z - rz + uz, mask.m_118410_(), mask.m_118411_(), alpha, light);
        this.vertex(consumer, x + rx + ux, y + ry + uy, z + rz + uz, mask.m_118409_(), mask.m_118411_(), alpha, light);
        this.vertex(consumer, x + rx - ux, y + ry - uy, z + rz - uz, mask.m_118409_(), mask.m_118412_(), alpha, light);
    }

    /**
     * Every vertex uses the particle's current colour fields with the alpha given by the caller.
     */
    private void vertex(VertexConsumer consumer, double x, double y, double z, float u, float v,
                        float alpha, int light) {
        consumer.m_5483_(x, y, z).m_7421_(u, v).m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, alpha)
                .m_85969_(light).m_5752_();
    }

    /**
     * Widens the base box by a margin and by every trail point, caching the result until the base
     * box instance, the age or the trail length changes.
     */
    @Override
    public AABB m_107277_() {
        AABB own = super.m_107277_();
        if (this.cachedBounds != null && this.boundsSource == own && this.boundsAge == this.f_107224_
                && this.boundsTrailCount == this.trailCount) return this.cachedBounds;
        // The sqrt(2) factor covers a quad's corner at any roll, plus 0.25 of slack; e.g. a half
        // size of 0.25 gives about 0.604.
        double margin = Math.max(this.f_107663_, this.trailSize) * Math.sqrt(2.0D) + 0.25D;
        AABB bounds = own.m_82400_(margin);
        double minX = bounds.f_82288_, minY = bounds.f_82289_, minZ = bounds.f_82290_;
        double maxX = bounds.f_82291_, maxY = bounds.f_82292_, maxZ = bounds.f_82293_;
        if (this.trail != null) for (int i = 0; i < this.trailCount; i++) {
            int o = i * 3;
            minX = Math.min(minX, this.trail[o] - margin);
            maxX = Math.max(maxX, this.trail[o] + margin);
            minY = Math.min(minY, this.trail[o + 1] - margin);
            maxY = Math.max(maxY, this.trail[o + 1] + margin);
            minZ = Math.min(minZ, this.trail[o + 2] - margin);
            maxZ = Math.max(maxZ, this.trail[o + 2] + margin);
        }
        // With no trail buffer the widened box is returned without being cached.
        if (this.trail == null) return bounds;
        this.boundsSource = own;
        this.boundsAge = this.f_107224_;
        this.boundsTrailCount = this.trailCount;
        // With no trail points the widened own box is cached and returned.
        return this.cachedBounds = this.trailCount == 0 ? bounds : new AABB(minX, minY, minZ, maxX, maxY, maxZ);
    }

    /**
     * All spray droplets share one sorted translucent render type built once for the class.
     */
    public ParticleRenderType m_7556_() {
        return BLOOD_SPRAY_RENDER_TYPE;
    }

    // Per-level spawn rate limiter.
    private static final Map<ClientLevel, DynamicBloodPolicy.Admission> ADMISSIONS = new WeakHashMap<>();

    /**
     * Creates droplets from particle requests; each failed check returns null so no particle is
     * made.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {
        private final SpriteSet sprites;

        public Provider(SpriteSet sprite) {
            this.sprites = sprite;
        }

        @Override
        public @Nullable Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z, double xSpeed, double ySpeed, double zSpeed) {
            if (!ObviLinConfig.ENABLE_BLOOD_PARTICLES.get()) return null;
            if (!BloodDropPhysics.valid(new Vec3(x, y, z), new Vec3(xSpeed, ySpeed, zSpeed))) return null;
            // The distance check compares squared values; e.g. a setting of 32 rejects points more
            // than 1024 squared blocks from the camera.
            Vec3 camera = Minecraft.m_91087_().f_91063_.m_109153_().m_90583_();
            int distance = ObviLinConfig.BLOOD_DROPLET_DISTANCE.get();
            if (camera.m_82531_(x, y, z) > (double) distance * distance) return null;
            // Each level gets its own admission counter on first use, asked with the level's game
            // time and the per-tick limit from config.
            if (!ADMISSIONS.computeIfAbsent(level, ignored -> new DynamicBloodPolicy.Admission())
                    .allow(level.m_46467_(), ObviLinConfig.BLOOD_DROPLETS_PER_TICK.get())) return null;
            return new BloodSprayParticle(level, x, y, z, xSpeed, ySpeed, zSpeed, this.sprites);
        }
    }
}
