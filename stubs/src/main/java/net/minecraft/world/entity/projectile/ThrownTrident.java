// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;

/** Thrown trident: 8 damage of type trident, then it drops back. */
public class ThrownTrident extends AbstractArrow {
    private ItemStack tridentItem = ItemStack.f_41583_;
    private boolean dealtDamage;

    public ThrownTrident(EntityType<? extends ThrownTrident> type, Level level) {
        super(type, level);
    }

    public ItemStack getTridentItem() { return tridentItem; }
    public void setTridentItem(ItemStack stack) { tridentItem = stack; }

    @Override
    protected DamageSource standInDamageSource(Entity owner) { return m_269291_().trident(this, owner); }

    @Override
    protected void m_5790_(EntityHitResult result) {
        if (dealtDamage) return;
        dealtDamage = true;
        Entity owner = m_19749_();
        // The damage is always 8 here, while vanilla adds the item's enchantment damage bonus,
        // such as Impaling, against the target.
        result.m_82443_().m_6469_(standInDamageSource(owner == null ? this : owner), 8.0F);
        net.minecraft.world.phys.Vec3 v = m_20184_();
        setDeltaMovement(new net.minecraft.world.phys.Vec3(v.f_82479_ * -0.01, v.f_82480_ * -0.1, v.f_82481_ * -0.01));
    }
}
