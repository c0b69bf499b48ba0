// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/** A dropped stack; falls, and despawns after 6000 ticks. */
public class ItemEntity extends net.minecraft.world.entity.Entity {
    private ItemStack item = ItemStack.f_41583_;
    private int age;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setItem(stack);
        m_20334_(level.f_46441_.m_188500_() * 0.2 - 0.1, 0.2, level.f_46441_.m_188500_() * 0.2 - 0.1);
    }

    public ItemStack m_32055_() { return item; }
    public void setItem(ItemStack stack) { this.item = stack; }

    @Override
    protected void standInTickBody() {
        super.standInTickBody();
        if (item.m_41619_()) { discard(); return; }
        Vec3 v = m_20184_();
        if (!isNoGravity() && !m_20096_()) v = v.m_82520_(0.0, -0.04, 0.0);
        setDeltaMovement(v);
        m_6478_(MoverType.SELF, v);
        Vec3 after = m_20184_();
        // Ground friction is fixed at 0.588 here. The game uses the friction of the block
        // underneath, bounces items off the ground and merges nearby stacks, and none of that
        // happens in this stub.
        double friction = m_20096_() ? 0.588 : 0.98;
        setDeltaMovement(new Vec3(after.f_82479_ * friction, after.f_82480_ * 0.98, after.f_82481_ * friction));
        if (!m_9236_().f_46443_ && ++age >= 6000) discard();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.m_128405_("Age", age);
        if (!item.m_41619_()) tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.m_128451_("Age");
        item = tag.m_128425_("Item", Tag.TAG_COMPOUND) ? ItemStack.m_41712_(tag.m_128469_("Item")) : ItemStack.f_41583_;
    }
}
