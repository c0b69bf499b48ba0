// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.damagesource;

/** msgId and the food exhaustion a hit of this type causes. */
public record DamageType(String f_268677_, float f_268550_) {
}
