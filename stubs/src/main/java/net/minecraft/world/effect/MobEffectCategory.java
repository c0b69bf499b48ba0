// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.effect;

public enum MobEffectCategory {
    BENEFICIAL, HARMFUL, NEUTRAL
}
