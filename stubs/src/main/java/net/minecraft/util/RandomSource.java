// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    /** create() */
    static RandomSource m_216327_() { return new JavaRandom(new Random()); }

    /** create(seed) */
    static RandomSource m_216335_(long seed) { return new JavaRandom(new Random(seed)); }

    /** nextBoolean() */
    boolean m_188499_();

    /** nextDouble(): [0, 1) */
    double m_188500_();

    /** nextFloat(): [0, 1) */
    float m_188501_();

    /** nextInt() */
    int m_188502_();

    /** nextInt(bound): [0, bound) */
    int m_188503_(int bound);

    /** nextGaussian() */
    double m_188583_();

    /** Stand-in: backed by java.util.Random. */
    final class JavaRandom implements RandomSource {
        private final Random random;

        JavaRandom(Random random) { this.random = random; }

        @Override public boolean m_188499_() { return random.nextBoolean(); }

        @Override public double m_188500_() { return random.nextDouble(); }

        @Override public float m_188501_() { return random.nextFloat(); }

        @Override public int m_188502_() { return random.nextInt(); }

        @Override public int m_188503_(int bound) { return random.nextInt(bound); }

        @Override public double m_188583_() { return random.nextGaussian(); }
    }
}
