// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.player;

import net.minecraft.nbt.CompoundTag;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean f_35937_; // instabuild (creative)

    public CompoundTag save(CompoundTag tag) {
        tag.m_128379_("invulnerable", invulnerable);
        tag.m_128379_("flying", flying);
        tag.m_128379_("mayfly", mayfly);
        tag.m_128379_("instabuild", f_35937_);
        return tag;
    }

    public void load(CompoundTag tag) {
        invulnerable = tag.m_128471_("invulnerable");
        flying = tag.m_128471_("flying");
        mayfly = tag.m_128471_("mayfly");
        f_35937_ = tag.m_128471_("instabuild");
    }
}
