/*
 * Static helpers that snap blood visuals to the 1/16-block grid and pick an index into one pool
 * sprite table. The table holds 26 entries: indices 0 to 8 are legacy level sprites, 9 is the new
 * pool sprite, 10 to 24 are the 15 particle variants, and 25 is the large wall pool.
 * poolSpriteIndex routes levels 2 and up to legacy or wall sprites, and seeds pick among the
 * particle variants below level 2.
 */
package com.obvilin.blood;

/** Rules for snapping blood visuals to the 1/16-block pixel grid and choosing pool sprites. */
public final class BloodPixelScalePolicy
{
    public static final float BLOCKS_PER_PIXEL = 1.0F / 16.0F;

    public static final int LEGACY_POOL_SPRITES = 9;
    public static final int NEW_POOL_SPRITE = LEGACY_POOL_SPRITES;
    public static final int PARTICLE_POOL_FIRST_SPRITE = LEGACY_POOL_SPRITES + 1;
    public static final int PARTICLE_POOL_SPRITES = 15;
    /**
     * Works out to 10 + 15 = 25, the last index; TOTAL_POOL_SPRITES is therefore 26.
     */
    public static final int WALL_LARGE_POOL_SPRITE = PARTICLE_POOL_FIRST_SPRITE + PARTICLE_POOL_SPRITES;
    public static final int TOTAL_POOL_SPRITES = WALL_LARGE_POOL_SPRITE + 1;
    private static final int FLOOR_CORE_CHANCE_PERCENT = 35;

    public static double floor(double position)
    {
        // The tiny epsilon keeps a product such as 0.9999999 from flooring to the pixel below. For
        // example, 0.3 gives 4.8, which floors to 4, so the result is 0.25.
        return Math.floor(position * 16.0D + 1.0E-8D) / 16.0D;
    }

    public static double ceil(double position)
    {
        // The epsilon is subtracted here, so a position already on a pixel edge stays put instead
        // of rising a pixel.
        return Math.ceil(position * 16.0D - 1.0E-8D) / 16.0D;
    }

    /**
     * Snaps the low edge {@code position - halfExtent} to the nearest 1/16 block (ties round up) and
     * returns the matching centre.
     */
    public static double alignedCenter(double position, double halfExtent)
    {
        return Math.floor((position - halfExtent) * 16.0D + 0.5D) / 16.0D + halfExtent;
    }

    public static float quarterTurn(float angle)
    {
        // Rounds to the nearest multiple of pi/2. For example, 1.0 rad divided by 1.5708 gives
        // 0.637, which rounds to 1, so the result is pi/2.
        return (float) (Math.round(angle / (Math.PI / 2.0D)) * (Math.PI / 2.0D));
    }

    private BloodPixelScalePolicy()
    {
    }

    public static float quadHalfExtent(int canvasPixels)
    {
        // Canvas sizes below 1 count as 1. An 8-pixel canvas gives 8 / 16 * 0.5 = 0.25 blocks.
        return Math.max(1, canvasPixels) * BLOCKS_PER_PIXEL * 0.5F;
    }

    public static boolean useNewLowLevelPoolSprite(boolean legacyOnly, boolean sampledNewVariant, int zeroBasedLevel)
    {
        // Only zero-based levels 0 and 1 can take the new sprite, and only outside legacy mode.
        return !legacyOnly && sampledNewVariant && zeroBasedLevel < 2;
    }

    public static int poolSpriteIndex(boolean legacyOnly, int zeroBasedLevel, int visualSeed)
    {
        return poolSpriteIndex(legacyOnly, zeroBasedLevel, visualSeed, true);
    }

    public static int poolSpriteIndex(boolean legacyOnly, int zeroBasedLevel, int visualSeed,
                                      boolean directionalImpactAllowed)
    {
        return poolSpriteIndex(legacyOnly, zeroBasedLevel, visualSeed, directionalImpactAllowed, false);
    }

    public static int poolSpriteIndex(boolean legacyOnly, int zeroBasedLevel, int visualSeed,
                                      boolean directionalImpactAllowed, boolean wallSurface)
    {
        // The level is clamped to 0..8 so the legacy branch below always returns a valid legacy
        // sprite index.
        int level = Math.max(0, Math.min(8, zeroBasedLevel));
        // Checked first, so wall surfaces at legacy or larger levels always use the single large
        // wall sprite. Wall surfaces at levels 0 and 1 outside legacy mode fall through to the
        // particle variants.
        if (wallSurface && (legacyOnly || level >= 2))
        {
            return WALL_LARGE_POOL_SPRITE;
        }
        if (legacyOnly || level >= 2)
        {
            return level;
        }
        // The unsigned shift makes the value non-negative before the modulo. For example, seed
        // 10240 shifts to 10, so the variant is 10 and the index is 20.
        int variant = Math.floorMod(visualSeed >>> 10, PARTICLE_POOL_SPRITES);
        // The last particle variant is directional; it is kept only for some seeds when allowed.
        int directionalVariant = PARTICLE_POOL_SPRITES - 1;
        if (variant == directionalVariant)
        {
            int keepRoll = Math.floorMod(visualSeed * 31 + 17, 10);
            // The directional variant survives only when allowed and keepRoll is 0, 1 or 2.
            // Otherwise the seed is remapped into variants 0 to 13.
            if (!directionalImpactAllowed || keepRoll >= 3)
            {
                variant = Math.floorMod(visualSeed * 17 + 5, PARTICLE_POOL_SPRITES - 1);
            }
        }
        return PARTICLE_POOL_FIRST_SPRITE + variant;
    }

    /** Legacy or larger pools use the floor core for a fixed share of seeds. */
    public static boolean useWallSplatterFloorCore(boolean legacyOnly, int zeroBasedLevel, int visualSeed)
    {
        // New-style pools at levels 0 and 1 never use the core. For other pools, seed 0 rolls 11
        // and gets it, while seed 1 rolls 48 and does not.
        if (!legacyOnly && zeroBasedLevel < 2)
        {
            return false;
        }
        int roll = Math.floorMod(visualSeed * 37 + 11, 100);
        return roll < FLOOR_CORE_CHANCE_PERCENT;
    }
}
