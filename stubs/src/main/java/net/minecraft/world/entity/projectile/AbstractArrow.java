// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/** Arrow: damage = ceil(speed * base damage, 2.0 by default); sticks (stops) in blocks. */
public abstract class AbstractArrow extends Projectile {
    private double baseDamage = 2.0;
    private boolean inGround;

    protected AbstractArrow(EntityType<? extends AbstractArrow> type, Level level) {
        super(type, level);
    }

    public void setBaseDamage(double damage) { baseDamage = damage; }
    public double getBaseDamage() { return baseDamage; }
    public boolean isInGround() { return inGround; }

    protected DamageSource standInDamageSource(Entity owner) { return m_269291_().arrow(this, owner); }

    @Override
    protected void standInTickBody() {
        if (inGround) {
            baseTick();
            // Despawns once the entity's total age reaches 1200 ticks, while vanilla counts only
            // the ticks spent stuck in the ground.
            if (f_19797_ >= 1200) discard();
            return;
        }
        super.standInTickBody();
    }

    @Override
    protected void m_5790_(EntityHitResult result) {
        Entity target = result.m_82443_();
        double speed = m_20184_().m_82553_();
        // No random bonus is added for critical arrows, unlike vanilla.
        int damage = (int) Math.ceil(Math.max(0.0, Math.min(speed * baseDamage, Integer.MAX_VALUE)));
        Entity owner = m_19749_();
        if (m_6060_()) target.m_20254_(5);
        if (target.m_6469_(standInDamageSource(owner == null ? this : owner), damage)) {
            discard();
        } else {
            setDeltaMovement(m_20184_().m_82490_(-0.1));
        }
    }

    @Override
    protected void m_8060_(BlockHitResult result) {
        Vec3 at = result.m_82450_();
        setPos(at.f_82479_, at.f_82480_, at.f_82481_);
        setDeltaMovement(Vec3.f_82478_);
        inGround = true;
    }
}
