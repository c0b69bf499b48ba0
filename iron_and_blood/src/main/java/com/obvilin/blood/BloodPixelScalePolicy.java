/*
 * Chooses which blood pool sprite to draw and snaps positions to a grid of 16 pixels per block.
 * The sprite constants divide one index range into legacy levels, low-level particle shapes and a
 * large wall sprite. poolSpriteIndex picks from that range using the surface, the clamped pool
 * level and bits of a visual seed, so the same inputs give the same sprite.
 * useWallSplatterFloorCore uses the same kind of seed arithmetic for a separate 35 percent roll.
 */
package com.obvilin.blood;

public final class BloodPixelScalePolicy {
    public static final float BLOCKS_PER_PIXEL = 1.0F / 16.0F;
    /**
     * Sprite indices run 0 to 8 for the legacy levels, 9 for NEW_POOL_SPRITE, 10 to 24 for the
     * particle shapes and 25 for WALL_LARGE_POOL_SPRITE, which makes TOTAL_POOL_SPRITES 26.
     */
    public static final int LEGACY_POOL_SPRITES = 9;
    public static final int NEW_POOL_SPRITE = 9;
    public static final int PARTICLE_POOL_FIRST_SPRITE = 10;
    // 14 regular shapes plus one directional impact-only pattern.
    public static final int PARTICLE_POOL_SPRITES = 15;
    public static final int WALL_LARGE_POOL_SPRITE = PARTICLE_POOL_FIRST_SPRITE + PARTICLE_POOL_SPRITES;
    public static final int TOTAL_POOL_SPRITES = WALL_LARGE_POOL_SPRITE + 1;
    private static final int FLOOR_CORE_CHANCE_PERCENT = 35;

    private BloodPixelScalePolicy() {}

    public static double floor(double position) {
        // The 1.0E-8 nudge stops a position that lies on a pixel boundary, but computes a hair
        // under it, from flooring to the previous pixel. For example, 0.53 snaps to 0.5.
        return Math.floor(position * 16.0D + 1.0E-8D) / 16.0D;
    }

    /** A particle quad is drawn from its center to each of two opposite canvas edges. */
    public static float quadHalfExtent(int canvasPixels) {
        // A 16-pixel canvas gives 0.5 blocks, and zero or negative sizes count as one pixel.
        return Math.max(1, canvasPixels) * BLOCKS_PER_PIXEL * 0.5F;
    }

    public static boolean useNewLowLevelPoolSprite(boolean legacyOnly, boolean sampledNewVariant, int zeroBasedLevel) {
        return !legacyOnly && sampledNewVariant && zeroBasedLevel < 2;
    }

    public static int poolSpriteIndex(boolean legacyOnly, int zeroBasedLevel, int visualSeed) {
        return poolSpriteIndex(legacyOnly, zeroBasedLevel, visualSeed, true);
    }

    public static int poolSpriteIndex(
            boolean legacyOnly,
            int zeroBasedLevel,
            int visualSeed,
            boolean directionalImpactAllowed
    ) {
        return poolSpriteIndex(legacyOnly, zeroBasedLevel, visualSeed, directionalImpactAllowed, false);
    }

    public static int poolSpriteIndex(
            boolean legacyOnly,
            int zeroBasedLevel,
            int visualSeed,
            boolean directionalImpactAllowed,
            boolean wallSurface
    ) {
        int level = Math.max(0, Math.min(8, zeroBasedLevel));
        if (wallSurface && (legacyOnly || level >= 2)) {
            return WALL_LARGE_POOL_SPRITE;
        }
        if (!legacyOnly && level < 2) {
            // Bits above the lowest ten pick one of 15 variants. The last variant, the directional
            // shape, survives only when it is allowed and (seed*31+17) mod 10 is below 3;
            // otherwise it is rerolled into 0 to 13. Seed 14336 gives variant 14 and residue 3, so
            // it rerolls to 5 and returns sprite 15.
            int variant = Math.floorMod(visualSeed >>> 10, PARTICLE_POOL_SPRITES);
            int directionalVariant = PARTICLE_POOL_SPRITES - 1;
            if (variant == directionalVariant &&
                    (!directionalImpactAllowed || Math.floorMod((visualSeed * 31) + 17, 10) >= 3)) {
                variant = Math.floorMod((visualSeed * 17) + 5, PARTICLE_POOL_SPRITES - 1);
            }
            return PARTICLE_POOL_FIRST_SPRITE + variant;
        }
        return level;
    }

    public static boolean useWallSplatterFloorCore(boolean legacyOnly, int zeroBasedLevel, int visualSeed) {
        if (!legacyOnly && zeroBasedLevel < 2) {
            return false;
        }
        // Non-legacy pools below level 2 never get a floor core. Other pools pass when
        // (seed*37+11) mod 100 is under 35, so seed 0 passes with 11 and seed 1 fails with 48. The
        // level is not clamped here, so negative levels also take the early exit.
        int roll = Math.floorMod((visualSeed * 37) + 11, 100);
        return roll < FLOOR_CORE_CHANCE_PERCENT;
    }
}
