// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

public class MobType {
    public static final MobType UNDEFINED = new MobType();
    public static final MobType f_21641_ = new MobType(); // UNDEAD
    public static final MobType ARTHROPOD = new MobType();
    public static final MobType ILLAGER = new MobType();
    public static final MobType WATER = new MobType();
}
