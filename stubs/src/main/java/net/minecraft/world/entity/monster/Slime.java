// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/** Size sets max health (size squared), speed, attack damage (size) and the box (0.255 * size of the type's box per unit). */
public class Slime extends Mob {
    private int size = 1;

    public Slime(EntityType<? extends Slime> type, Level level) {
        super(type, level);
        setSize(1, true);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.f_22281_);
    }

    public int m_33632_() { return size; }

    public void setSize(int size, boolean resetHealth) {
        int clamped = Math.max(1, Math.min(size, 127));
        this.size = clamped;
        m_21051_(Attributes.f_22276_).m_22100_(clamped * clamped);
        m_21051_(Attributes.f_22279_).m_22100_(0.2F + 0.1F * clamped);
        m_21051_(Attributes.f_22281_).m_22100_(clamped);
        // The game's setSize also sets the experience reward to the size, while this stub leaves
        // it unchanged.
        m_6210_();
        if (resetHealth) m_21153_(m_21233_());
    }

    @Override
    protected float[] getDimensions(Pose pose) {
        float[] d = super.getDimensions(pose);
        float scale = 0.255F * size;
        return new float[] {d[0] * scale, d[1] * scale};
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128405_("Size", size - 1);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        setSize(tag.m_128451_("Size") + 1, false);
        super.readAdditionalSaveData(tag);
    }
}
