// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.projectile;

import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

/** A flying entity with an owner; each tick it moves, and the first entity or block on its path is hit. */
public abstract class Projectile extends Entity {
    @Nullable private UUID ownerUUID;
    @Nullable private Entity cachedOwner;

    protected Projectile(EntityType<? extends Projectile> type, Level level) {
        super(type, level);
    }

    public void setOwner(@Nullable Entity owner) {
        this.cachedOwner = owner;
        this.ownerUUID = owner == null ? null : owner.m_20148_();
    }

    @Nullable
    public Entity m_19749_() {
        if (cachedOwner != null && !cachedOwner.m_213877_()) return cachedOwner;
        if (ownerUUID != null && m_9236_() instanceof ServerLevel sl) {
            cachedOwner = sl.m_8791_(ownerUUID);
            return cachedOwner;
        }
        return null;
    }

    /** shoot: set the velocity along (x, y, z) at the given speed, with random spread. */
    public void shoot(double x, double y, double z, float velocity, float inaccuracy) {
        Vec3 dir = new Vec3(x, y, z).m_82541_();
        if (inaccuracy > 0.0F) {
            dir = dir.m_82520_(m_217043_().m_188583_() * 0.0075 * inaccuracy, m_217043_().m_188583_() * 0.0075 * inaccuracy,
                m_217043_().m_188583_() * 0.0075 * inaccuracy);
        }
        Vec3 v = dir.m_82490_(velocity);
        setDeltaMovement(v);
        setYRot((float) (Math.atan2(v.f_82479_, v.f_82481_) * (180.0 / Math.PI)));
        setXRot((float) (Math.atan2(v.f_82480_, Math.sqrt(v.m_165925_())) * (180.0 / Math.PI)));
    }

    protected float getGravity() { return 0.05F; }

    protected boolean canHitEntity(Entity target) {
        Entity owner = m_19749_();
        // The owner is never a target here, while vanilla projectiles can hit their own owner, as
        // with an arrow shot straight up.
        return target != this && target.m_6084_() && !target.m_5833_() && target != owner;
    }

    @Override
    protected void standInTickBody() {
        super.standInTickBody();
        if (m_213877_()) return;
        Vec3 from = m_20182_();
        Vec3 v = m_20184_();
        Vec3 to = from.m_82549_(v);
        HitResult hit = null;
        BlockHitResult blockHit = m_9236_().m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
        if (blockHit != null && blockHit.m_6662_() != HitResult.Type.MISS) {
            to = blockHit.m_82450_();
            hit = blockHit;
        }
        AABB box = m_20191_(), moved = box.m_82386_(v.f_82479_, v.f_82480_, v.f_82481_);
        // The whole path this tick (the box stretched towards its moved copy), grown by 1.
        AABB sweep = new AABB(Math.min(box.f_82288_, moved.f_82288_), Math.min(box.f_82289_, moved.f_82289_),
            Math.min(box.f_82290_, moved.f_82290_), Math.max(box.f_82291_, moved.f_82291_),
            Math.max(box.f_82292_, moved.f_82292_), Math.max(box.f_82293_, moved.f_82293_)).m_82400_(1.0);
        double best = Double.MAX_VALUE;
        List<Entity> candidates = m_9236_().m_6443_(Entity.class, sweep, this::canHitEntity);
        for (Entity e : candidates) {
            Optional<Vec3> at = e.m_20191_().m_82400_(0.3).m_82371_(from, to);
            if (at.isPresent()) {
                double d = from.m_82557_(at.get());
                if (d < best) { best = d; hit = new EntityHitResult(e, at.get()); }
            }
        }
        if (hit != null && !MinecraftForge.EVENT_BUS.post(new ProjectileImpactEvent(this, hit))) {
            m_6532_(hit);
            if (m_213877_()) return;
        }
        if (!isNoGravity()) v = v.m_82520_(0.0, -getGravity(), 0.0);
        setPos(to.f_82479_, to.f_82480_, to.f_82481_);
        // Drag is always 0.99 here, while vanilla arrows keep only 0.6 of their speed per tick in
        // water.
        setDeltaMovement(v.m_82490_(0.99));
    }

    /** onHit: dispatch to onHitEntity / onHitBlock. */
    protected void m_6532_(HitResult result) {
        if (result instanceof EntityHitResult e) m_5790_(e);
        else if (result instanceof BlockHitResult b) m_8060_(b);
    }

    protected void m_5790_(EntityHitResult result) {}

    protected void m_8060_(BlockHitResult result) { discard(); }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        if (ownerUUID != null) {
            // The owner is saved as two longs, OwnerMost and OwnerLeast, while vanilla writes a
            // single "Owner" UUID tag, so the saved data differs.
            tag.m_128356_("OwnerMost", ownerUUID.getMostSignificantBits());
            tag.m_128356_("OwnerLeast", ownerUUID.getLeastSignificantBits());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.m_128441_("OwnerMost")) {
            ownerUUID = new UUID(tag.m_128454_("OwnerMost"), tag.m_128454_("OwnerLeast"));
            cachedOwner = null;
        }
    }
}
