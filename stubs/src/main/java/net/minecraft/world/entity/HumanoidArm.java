// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

public enum HumanoidArm {
    LEFT, RIGHT;

    public HumanoidArm m_20828_() { return this == LEFT ? RIGHT : LEFT; }
}
