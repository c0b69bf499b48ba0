// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.INBTSerializable;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;

/**
 * Holds an entity's state in a much smaller form than the game's class: position and box, motion,
 * rotation, fire, air and freeze counters, riding links, tags, Forge persistent data and
 * capabilities. Capabilities are collected once, in the constructor, by posting an
 * AttachCapabilitiesEvent on the Forge bus. Each m_8119_ counts a tick and runs standInTickBody,
 * which by default is baseTick. m_6478_ moves the entity, then updates the fall distance and
 * checks the blocks the box touches. Save and load use a flat tag of separate keys rather than the
 * game's list and int-array layout.
 */
public abstract class Entity implements ICapabilityProvider {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    public static final int TOTAL_AIR_SUPPLY = 300;
    public static final int TICKS_REQUIRED_TO_FREEZE = 140;

    public float f_19789_;   // fallDistance
    public int f_19797_;     // tickCount
    public boolean f_19812_; // hasImpulse
    public boolean f_19864_; // hurtMarked
    public int invulnerableTime;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private UUID uuid;
    private Vec3 position = Vec3.f_82478_;
    private Vec3 deltaMovement = Vec3.f_82478_;
    private float yRot;
    private float xRot;
    private AABB bb;
    private float width;
    private float height;
    private boolean onGround;
    private boolean removed;
    private int remainingFireTicks = -1;
    private int airSupply = TOTAL_AIR_SUPPLY;
    private int ticksFrozen;
    private Pose pose = Pose.STANDING;
    private boolean sprinting, swimming, shiftKeyDown, invisible, noGravity, invulnerable;
    protected boolean wasTouchingWater;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    private final Set<String> tags = new LinkedHashSet<>();
    @Nullable private CompoundTag persistentData;
    @Nullable private Component customName;
    private final Map<ResourceLocation, ICapabilityProvider> capabilities = new LinkedHashMap<>();
    private boolean capsValid = true;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.uuid = newUUID();
        this.width = type.getWidth();
        this.height = type.getHeight();
        this.bb = makeBoundingBox();
        gatherCapabilities();
    }

    // Entity UUIDs come from one JVM-wide seeded random: unique across the worlds of a run (the mod keeps state
    // by UUID), repeated from run to run, and drawn apart from the level's random so its game draws stay the same.
    private static final java.util.Random UUIDS = new java.util.Random(0L);

    /** A random (version 4) UUID. */
    private static UUID newUUID() {
        long most;
        long least;
        synchronized (UUIDS) {
            most = UUIDS.nextLong();
            least = UUIDS.nextLong();
        }
        return new UUID(most & -61441L | 16384L, least & 4611686018427387903L | Long.MIN_VALUE);
    }

    private void gatherCapabilities() {
        AttachCapabilitiesEvent<Entity> event = new AttachCapabilitiesEvent<>(Entity.class, this);
        MinecraftForge.EVENT_BUS.post(event);
        capabilities.putAll(event.getCapabilities());
    }

    // ---- identity ----
    public int m_19879_() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID m_20148_() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; }
    public EntityType<?> m_6095_() { return type; }
    public Level m_9236_() { return level; }
    public Level level() { return m_9236_(); }
    public void setLevel(Level level) { this.level = level; }
    /**
     * Draws come from the level's random here, whereas the game gives every entity its own random
     * source. As a result, entity draws here also advance the level's sequence.
     */
    public RandomSource m_217043_() { return level.f_46441_; }
    public DamageSources m_269291_() { return level.m_269111_(); }

    @Nullable
    public MinecraftServer m_20194_() { return level instanceof ServerLevel sl ? sl.m_7654_() : null; }

    public Component m_7755_() { return customName != null ? customName : Component.m_237115_(type.getDescriptionId()); }
    public Component m_5446_() { return m_7755_(); }
    public void setCustomName(@Nullable Component name) { this.customName = name; }

    // ---- Forge data and capabilities ----
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap) {
        if (!capsValid) return LazyOptional.empty();
        for (ICapabilityProvider provider : capabilities.values()) {
            LazyOptional<T> result = provider.getCapability(cap);
            if (result != null && result.isPresent()) return result;
        }
        return LazyOptional.empty();
    }

    public <T> LazyOptional<T> getCapability(Capability<T> cap, @Nullable Direction side) { return getCapability(cap); }

    public void invalidateCaps() { capsValid = false; }
    public void reviveCaps() { capsValid = true; }

    // ---- position, movement, box ----
    public Vec3 m_20182_() { return position; }
    public double m_20185_() { return position.f_82479_; }
    public double m_20186_() { return position.f_82480_; }
    public double m_20189_() { return position.f_82481_; }
    public BlockPos m_20183_() { return BlockPos.m_274561_(position.f_82479_, position.f_82480_, position.f_82481_); }

    public void setPos(double x, double y, double z) {
        position = new Vec3(x, y, z);
        bb = makeBoundingBox();
    }

    public void setPos(Vec3 pos) { setPos(pos.f_82479_, pos.f_82480_, pos.f_82481_); }
    public void m_20219_(Vec3 pos) { setPos(pos); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { setPos(x, y, z); setYRot(yRot); setXRot(xRot); }

    public Vec3 m_20184_() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void m_20334_(double x, double y, double z) { setDeltaMovement(new Vec3(x, y, z)); }

    public void m_5997_(double x, double y, double z) {
        setDeltaMovement(deltaMovement.m_82520_(x, y, z));
        f_19812_ = true;
    }

    public float m_146908_() { return yRot; }
    public float getXRot() { return xRot; }
    /**
     * A non-finite angle becomes 0 in this stub; the game logs it and keeps the previous rotation.
     */
    public void setYRot(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0.0F; }
    public void setXRot(float xRot) { this.xRot = Float.isFinite(xRot) ? xRot : 0.0F; }

    protected static Vec3 calculateViewVector(float xRot, float yRot) {
        double pitchRad = xRot * (Math.PI / 180.0);
        double negYawRad = -yRot * (Math.PI / 180.0);
        double cosYaw = Math.cos(negYawRad), sinNegYaw = Math.sin(negYawRad), cosPitch = Math.cos(pitchRad), sinPitch = Math.sin(pitchRad);
        return new Vec3(sinNegYaw * cosPitch, -sinPitch, cosYaw * cosPitch);
    }

    public Vec3 m_20154_() { return calculateViewVector(xRot, yRot); }
    /**
     * The partial tick is ignored here. The game blends the previous and current rotations when
     * the partial tick is not 1.
     */
    public Vec3 m_20252_(float partialTick) { return calculateViewVector(xRot, yRot); }

    public float getEyeHeight() { return getEyeHeight(pose); }
    protected float getEyeHeight(Pose pose) { return height * 0.85F; }
    public Vec3 m_146892_() { return new Vec3(m_20185_(), m_20186_() + getEyeHeight(), m_20189_()); }

    public AABB m_20191_() { return bb; }
    public float m_20205_() { return width; }
    public float m_20206_() { return height; }

    protected AABB makeBoundingBox() {
        double hw = width / 2.0;
        return new AABB(position.f_82479_ - hw, position.f_82480_, position.f_82481_ - hw,
            position.f_82479_ + hw, position.f_82480_ + height, position.f_82481_ + hw);
    }

    /** Stand-in: the width and height for a pose (the type's size unless a subclass says otherwise). */
    protected float[] getDimensions(Pose pose) { return new float[] {type.getWidth(), type.getHeight()}; }

    public void m_6210_() {
        float[] d = getDimensions(pose);
        width = d[0];
        height = d[1];
        bb = makeBoundingBox();
    }

    public double m_20238_(Vec3 v) { return position.m_82557_(v); }
    public double m_20280_(Entity e) { return m_20238_(e.m_20182_()); }
    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); }

    public boolean m_20096_() { return onGround; }
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isNoGravity() { return noGravity; }
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; }

    /** move: shift by the movement; a downward move stops on a solid block; then touch the blocks inside the box. */
    public void m_6478_(MoverType moverType, Vec3 movement) {
        // Only a downward move is checked against a block. In this stub, horizontal and upward
        // moves pass through blocks, unlike the game, which collides the box on every axis.
        double nx = m_20185_() + movement.f_82479_, ny = m_20186_() + movement.f_82480_, nz = m_20189_() + movement.f_82481_;
        boolean landed = false;
        if (movement.f_82480_ < 0.0) {
            BlockPos below = BlockPos.m_274561_(nx, ny - 1.0E-4, nz);
            if (isSolid(below)) {
                ny = Math.max(ny, below.m_123342_() + 1.0);
                landed = true;
            }
        } else if (movement.f_82480_ == 0.0) {
            landed = onGround || isSolid(BlockPos.m_274561_(nx, ny - 1.0E-4, nz));
        }
        setPos(nx, ny, nz);
        if (landed && movement.f_82480_ < 0.0) setDeltaMovement(new Vec3(deltaMovement.f_82479_, 0.0, deltaMovement.f_82481_));
        onGround = landed;
        checkFallDamage(movement.f_82480_, landed);
        checkInsideBlocks();
    }

    private boolean isSolid(BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        if (state == null) return false;
        VoxelShape shape = state.m_60812_(level, pos);
        return shape != null && !shape.m_83281_();
    }

    protected void checkFallDamage(double dy, boolean onGround) {
        if (onGround) {
            if (f_19789_ > 0.0F) causeFallDamage(f_19789_, 1.0F, m_269291_().fall());
            f_19789_ = 0.0F;
        } else if (dy < 0.0) {
            f_19789_ -= (float) dy;
        }
    }

    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) { return false; }

    /** Blocks touched by the box: fire and lit campfires burn, as their entityInside does. */
    protected void checkInsideBlocks() {
        AABB box = bb;
        // Only the block Blocks.f_50083_, blocks in BlockTags.f_13076_ and lit campfires act in
        // this stub. The game instead calls entityInside on every block the box overlaps.
        int x0 = (int) Math.floor(box.f_82288_ + 0.001), x1 = (int) Math.floor(box.f_82291_ - 0.001);
        int y0 = (int) Math.floor(box.f_82289_ + 0.001), y1 = (int) Math.floor(box.f_82292_ - 0.001);
        int z0 = (int) Math.floor(box.f_82290_ + 0.001), z1 = (int) Math.floor(box.f_82293_ - 0.001);
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (state == null) continue;
            if (state.m_60713_(Blocks.f_50083_) || state.m_204336_(BlockTags.f_13076_)) {
                if (!m_5825_()) {
                    remainingFireTicks++;
                    if (remainingFireTicks == 0) m_20254_(8);
                }
                m_6469_(m_269291_().inFire(), 1.0F);
            } else if (state.m_60734_() instanceof CampfireBlock && Boolean.TRUE.equals(state.m_61143_(CampfireBlock.f_51227_))
                && !m_5825_()) {
                m_6469_(m_269291_().inFire(), 1.0F);
            }
        }
    }

    // ---- ticking ----
    /** tick: counts tickCount, then runs the entity's tick body. */
    public void m_8119_() {
        f_19797_++;
        standInTickBody();
    }

    /** Stand-in: what tick() does after counting (subclasses extend this). */
    protected void standInTickBody() { baseTick(); }

    public void baseTick() {
        if (vehicle != null && vehicle.m_213877_()) stopRiding();
        if (invulnerableTime > 0) invulnerableTime--;
        // Water contact here is read from the single block at the entity's block position. The
        // game checks fluid heights across the whole box, so an entity that is only partly in
        // water can give a different result.
        wasTouchingWater = fluidAt(m_20183_(), FluidTags.f_13131_);
        if (!level.f_46443_) {
            if (remainingFireTicks > 0) {
                if (m_5825_()) {
                    m_7311_(Math.max(0, remainingFireTicks - 4));
                } else {
                    if (remainingFireTicks % 20 == 0 && !isInLava()) m_6469_(m_269291_().onFire(), 1.0F);
                    m_7311_(remainingFireTicks - 1);
                }
            }
            if (isInLava() && !m_5825_()) {
                m_20254_(15);
                m_6469_(m_269291_().lava(), 4.0F);
            }
            if (wasTouchingWater && remainingFireTicks > 0) m_20095_();
        }
        if (ticksFrozen > 0 && !isInPowderSnow()) ticksFrozen = Math.max(0, ticksFrozen - 2);
        if (m_20186_() < level.m_141937_() - 64) onBelowWorld();
        for (Entity passenger : passengers) passenger.setPos(m_20185_(), m_20186_() + height * 0.75, m_20189_());
    }

    /**
     * Always false in this stub, so ticksFrozen only falls during baseTick. It never builds up
     * from standing in powder snow, as it does in the game.
     */
    protected boolean isInPowderSnow() { return false; }

    protected void onBelowWorld() { discard(); }

    protected boolean fluidAt(BlockPos pos, TagKey<Fluid> tag) {
        FluidState fluid = level.m_6425_(pos);
        return fluid != null && fluid.m_205070_(tag);
    }

    public boolean isInLava() { return fluidAt(m_20183_(), FluidTags.f_13132_); }
    public boolean m_20069_() { return wasTouchingWater; }
    public boolean m_20072_() { return m_20069_(); }
    public boolean m_20071_() { return m_20069_() || level.m_46758_(m_20183_()); }

    public boolean m_204029_(TagKey<Fluid> tag) {
        Vec3 eye = m_146892_();
        return fluidAt(BlockPos.m_274561_(eye.f_82479_, eye.f_82480_, eye.f_82481_), tag);
    }

    public boolean m_5830_() {
        Vec3 eye = m_146892_();
        return isSolid(BlockPos.m_274561_(eye.f_82479_, eye.f_82480_, eye.f_82481_));
    }

    // ---- fire, air, freezing ----
    public int m_20094_() { return remainingFireTicks; }
    public void m_7311_(int ticks) { remainingFireTicks = ticks; }
    public void m_20254_(int seconds) {
        int ticks = seconds * 20;
        if (remainingFireTicks < ticks) m_7311_(ticks);
    }
    public void m_20095_() { m_7311_(0); }
    public boolean m_5825_() { return type.fireImmune(); }
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; }

    public int m_20146_() { return airSupply; }
    public void setAirSupply(int air) { airSupply = air; }
    public int getMaxAirSupply() { return TOTAL_AIR_SUPPLY; }

    public int m_146888_() { return ticksFrozen; }
    public void setTicksFrozen(int ticks) { ticksFrozen = ticks; }
    public boolean m_146890_() { return ticksFrozen >= TICKS_REQUIRED_TO_FREEZE; }

    // ---- pose and flags ----
    public Pose m_20089_() { return pose; }
    public void m_20124_(Pose pose) {
        this.pose = pose;
        m_6210_();
    }
    public boolean m_6047_() { return pose == Pose.CROUCHING; }
    public boolean isCrouching() { return m_6047_(); }
    public boolean m_20142_() { return sprinting; }
    public void m_6858_(boolean sprinting) { this.sprinting = sprinting; }
    public boolean m_6069_() { return swimming; }
    public void m_20282_(boolean swimming) { this.swimming = swimming; }
    public boolean m_6144_() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean down) { shiftKeyDown = down; }
    public boolean m_20145_() { return invisible; }
    public void setInvisible(boolean invisible) { this.invisible = invisible; }
    public boolean m_5833_() { return false; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean invulnerable) { this.invulnerable = invulnerable; }
    /**
     * Always false in this stub, whereas the game compares the two entities' teams.
     */
    public boolean m_7307_(Entity other) { return false; }

    // ---- tags ----
    public Set<String> m_19880_() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean m_20137_(String tag) { return tags.remove(tag); }

    // ---- riding ----
    public List<Entity> m_20197_() { return Collections.unmodifiableList(new ArrayList<>(passengers)); }
    public boolean m_20159_() { return vehicle != null; }
    @Nullable public Entity getVehicle() { return vehicle; }

    public boolean startRiding(Entity vehicle) {
        if (vehicle == this || vehicle.vehicle == this) return false;
        if (this.vehicle != null) stopRiding();
        this.vehicle = vehicle;
        vehicle.passengers.add(this);
        setPos(vehicle.m_20185_(), vehicle.m_20186_() + vehicle.height * 0.75, vehicle.m_20189_());
        return true;
    }

    public void stopRiding() {
        if (vehicle != null) {
            Entity old = vehicle;
            vehicle = null;
            old.passengers.remove(this);
        }
    }

    public void m_20153_() {
        for (Entity passenger : new ArrayList<>(passengers)) passenger.stopRiding();
    }

    // ---- damage, removal ----
    public boolean isInvulnerableTo(DamageSource source) {
        return removed || (invulnerable && !source.standInIsTagged("bypasses_invulnerability") && !source.isCreativePlayer())
            || (source.standInIsTagged("is_fire") && m_5825_());
    }

    public boolean m_6469_(DamageSource source, float amount) {
        if (isInvulnerableTo(source)) return false;
        f_19864_ = true;
        return false;
    }

    public boolean m_6084_() { return !removed; }
    public boolean m_213877_() { return removed; }

    /** discard: marks the entity removed and takes it out of its level (EntityLeaveLevelEvent). */
    public void discard() {
        if (removed) return;
        removed = true;
        m_20153_();
        stopRiding();
        if (level != null) level.standInRemoveEntity(this);
    }

    // ---- inventory slots ----
    public SlotAccess m_141942_(int slot) { return SlotAccess.NULL; }

    // ---- save / load (stand-in form of saveWithoutId / load) ----
    public CompoundTag saveWithoutId(CompoundTag tag) {
        tag.m_128347_("PosX", m_20185_());
        tag.m_128347_("PosY", m_20186_());
        tag.m_128347_("PosZ", m_20189_());
        tag.m_128347_("MotionX", deltaMovement.f_82479_);
        tag.m_128347_("MotionY", deltaMovement.f_82480_);
        tag.m_128347_("MotionZ", deltaMovement.f_82481_);
        tag.m_128350_("YRot", yRot);
        tag.m_128350_("XRot", xRot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128405_("TicksFrozen", ticksFrozen);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("NoGravity", noGravity);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128356_("UUIDMost", uuid.getMostSignificantBits());
        tag.m_128356_("UUIDLeast", uuid.getLeastSignificantBits());
        if (!tags.isEmpty()) tag.m_128359_("Tags", String.join("\n", tags));
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        CompoundTag caps = new CompoundTag();
        for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilities.entrySet()) {
            if (e.getValue() instanceof INBTSerializable<?> s) caps.m_128365_(e.getKey().toString(), s.serializeNBT());
        }
        if (!caps.m_128456_()) tag.m_128365_("ForgeCaps", caps);
        addAdditionalSaveData(tag);
        return tag;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void load(CompoundTag tag) {
        setPos(tag.m_128459_("PosX"), tag.m_128459_("PosY"), tag.m_128459_("PosZ"));
        setDeltaMovement(new Vec3(tag.m_128459_("MotionX"), tag.m_128459_("MotionY"), tag.m_128459_("MotionZ")));
        setYRot(tag.m_128457_("YRot"));
        setXRot(tag.m_128457_("XRot"));
        f_19789_ = tag.m_128457_("FallDistance");
        remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        onGround = tag.m_128471_("OnGround");
        noGravity = tag.m_128471_("NoGravity");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128441_("UUIDMost")) uuid = new UUID(tag.m_128454_("UUIDMost"), tag.m_128454_("UUIDLeast"));
        tags.clear();
        String joined = tag.m_128461_("Tags");
        if (!joined.isEmpty()) Collections.addAll(tags, joined.split("\n"));
        persistentData = tag.m_128425_("ForgeData", Tag.TAG_COMPOUND) ? tag.m_128469_("ForgeData").m_6426_() : null;
        if (tag.m_128425_("ForgeCaps", Tag.TAG_COMPOUND)) {
            CompoundTag caps = tag.m_128469_("ForgeCaps");
            for (Map.Entry<ResourceLocation, ICapabilityProvider> e : capabilities.entrySet()) {
                String key = e.getKey().toString();
                if (e.getValue() instanceof INBTSerializable s && caps.m_128425_(key, Tag.TAG_COMPOUND)) s.deserializeNBT(caps.m_128469_(key));
            }
        }
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {}
    protected void readAdditionalSaveData(CompoundTag tag) {}

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + m_7755_().getString() + "'/" + id + ", x=" + m_20185_()
            + ", y=" + m_20186_() + ", z=" + m_20189_() + "]";
    }
}
