// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    /** clamp(double) */
    public static double m_14008_(double value, double min, double max) { return value < min ? min : Math.min(value, max); }

    /** sin */
    public static float m_14031_(float radians) { return (float) Math.sin(radians); }

    /** clamp(float) */
    public static float m_14036_(float value, float min, float max) { return value < min ? min : Math.min(value, max); }

    /** clamp(int) */
    public static int m_14045_(int value, int min, int max) { return value < min ? min : Math.min(value, max); }

    /** cos */
    public static float m_14089_(float radians) { return (float) Math.cos(radians); }

    /** floor(double) */
    public static int m_14107_(double value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** lerp(delta, start, end), double */
    public static double m_14139_(double delta, double start, double end) { return start + delta * (end - start); }

    /** floor(float) */
    public static int m_14143_(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }

    /** ceil(double) */
    public static int m_14165_(double value) {
        int i = (int) value;
        return value > i ? i + 1 : i;
    }

    /** lerp(delta, start, end), float */
    public static float m_14179_(float delta, float start, float end) { return start + delta * (end - start); }

    /** nextInt(random, min, max): inclusive of both ends */
    public static int m_216271_(RandomSource random, int min, int max) {
        return min >= max ? min : random.m_188503_(max - min + 1) + min;
    }
}
