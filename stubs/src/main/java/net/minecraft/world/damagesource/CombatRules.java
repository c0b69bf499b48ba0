// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.damagesource;

public class CombatRules {
    private CombatRules() {}

    /** getDamageAfterAbsorb: effective armour = armour - damage/(2 + toughness/4), clamped to [armour/5, 20]; 4% per point. */
    public static float m_19272_(float damage, float armor, float toughness) {
        float toughnessDivisor = 2.0F + toughness / 4.0F;
        float unclampedArmor = armor - damage / toughnessDivisor;
        float min = armor * 0.2F;
        float effective = unclampedArmor < min ? min : Math.min(unclampedArmor, 20.0F);
        return damage * (1.0F - effective / 25.0F);
    }
}
