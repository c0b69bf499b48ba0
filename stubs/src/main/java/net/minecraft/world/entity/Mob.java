// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    private boolean noAi;
    @Nullable private LivingEntity target;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.FOLLOW_RANGE, 16.0);
    }

    public void m_21557_(boolean noAi) { this.noAi = noAi; }
    public boolean isNoAi() { return noAi; }

    @Nullable public LivingEntity m_5448_() { return target; }
    public void setTarget(@Nullable LivingEntity target) { this.target = target; }

    @Override
    protected boolean standInMovesItself() { return !noAi; }

    /** doHurtTarget: the ATTACK_DAMAGE attribute (plus the held item's enchantment bonus) as a mob attack. */
    public boolean m_7327_(Entity target) {
        float damage = (float) m_21133_(Attributes.f_22281_);
        if (target instanceof LivingEntity living) damage += EnchantmentHelper.m_44833_(m_21205_(), living.m_6336_());
        // Knockback and Fire Aspect from the held item are not applied here, unlike Minecraft,
        // whose doHurtTarget also pushes and burns the target.
        return target.m_6469_(m_269291_().mobAttack(this), damage);
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.m_128379_("NoAI", noAi);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        noAi = tag.m_128471_("NoAI");
    }
}
