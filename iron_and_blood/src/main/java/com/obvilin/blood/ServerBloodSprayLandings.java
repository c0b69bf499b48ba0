/*
 * Simulates server-side blood drops per level, stepping each one every level tick under gravity
 * and drag and ray-casting from its current position to the next. The first top or side face it
 * hits deposits a pool through ServerBloodPools.deposit and ends the drop, while an underside hit
 * bounces it back down. Drops also end once they reach BLOOD_LIFETIME_TICKS or fall more than 16
 * blocks below level.m_141937_(). launch is the only entry point, and drops leave the per-level
 * map only in the level tick or on level unload.
 */
package com.obvilin.blood;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Simulates server-side blood drops until they land and deposit a pool.
 * No Minecraft particle or entity is created for the simulated drops.
 */
@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class ServerBloodSprayLandings {
    /**
     * Subtracted from the vertical velocity once per tick, before the move is cast.
     */
    private static final double GRAVITY_PER_TICK_SQUARED = BloodSprayPolicy.GRAVITY_PER_TICK;
    /**
     * Scales the whole velocity after a free-flight tick, but is not applied on a tick that ends
     * in an underside bounce.
     */
    private static final double DRAG = BloodSprayPolicy.FRICTION;

    /**
     * Keyed weakly by level, and a level's list is removed once it empties or the level unloads.
     */
    private static final Map<ServerLevel, ArrayList<Drop>> DROPS = new WeakHashMap<>();

    private ServerBloodSprayLandings() {
    }

    /**
     * The shorter overloads default to not legacy-only, directional impacts on and the
     * unrestricted per-pool deposit cap.
     */
    public static void launch(ServerLevel level, Entity victim, Vec3 origin, Vec3 velocity,
                              int deposits) {
        launch(level, victim, origin, velocity, deposits, false);
    }

    public static void launch(ServerLevel level, Entity victim, Vec3 origin, Vec3 velocity,
                              int deposits, boolean legacyOnly) {
        launch(level, victim, origin, velocity, deposits, legacyOnly, true);
    }

    public static void launch(ServerLevel level, Entity victim, Vec3 origin, Vec3 velocity,
                              int deposits, boolean legacyOnly, boolean directionalImpacts) {
        launch(level, victim, origin, velocity, deposits, legacyOnly, directionalImpacts, BloodVolumePolicy.UNRESTRICTED_POOL_DEPOSITS);
    }

    /**
     * Null arguments are ignored. deposits is raised to at least 1, and the cap is clamped to
     * 1..UNRESTRICTED_POOL_DEPOSITS, so a cap of 0 becomes 1.
     */
    public static void launch(ServerLevel level, Entity victim, Vec3 origin, Vec3 velocity,
                              int deposits, boolean legacyOnly, boolean directionalImpacts,
                              int maximumPoolDeposits) {
        if (level == null || victim == null || origin == null || velocity == null) {
            return;
        }
        DROPS.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new Drop(origin, velocity, victim, Math.max(1, deposits), legacyOnly,
                        directionalImpacts, Math.max(1, Math.min(BloodVolumePolicy.UNRESTRICTED_POOL_DEPOSITS, maximumPoolDeposits))));
    }

    /**
     * Pending drops of an unloading level are discarded without depositing anything.
     */
    @SubscribeEvent
    public static void levelUnload(LevelEvent.Unload event) {
        if (event.getLevel() instanceof ServerLevel level) {
            DROPS.remove(level);
        }
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) {
            return;
        }
        ArrayList<Drop> drops = DROPS.get(level);
        if (drops == null) {
            return;
        }

        Iterator<Drop> iterator = drops.iterator();
        while (iterator.hasNext()) {
            Drop drop = iterator.next();
            // Age is incremented first, and the || short-circuit skips the final step, so a drop
            // that reaches the lifetime limit is removed without moving or depositing.
            if (++drop.ageTicks >= BloodSprayPolicy.BLOOD_LIFETIME_TICKS || tick(level, drop)) {
                iterator.remove();
            }
        }
        if (drops.isEmpty()) {
            DROPS.remove(level);
        }
    }

    private static boolean tick(ServerLevel level, Drop drop) {
        Vec3 next = drop.velocity.m_82520_(0.0D, -GRAVITY_PER_TICK_SQUARED, 0.0D);
        Vec3 target = drop.position.m_82549_(next);
        // The ray uses collider shapes and ignores fluids, so drops pass through water and lava,
        // and the owner is given as the context entity.
        ClipContext context = new ClipContext(drop.position, target,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, drop.owner);
        BlockHitResult hit = level.m_45547_(context);

        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            // A top-face hit deposits 0.003 above the impact point, and the orientation is NaN
            // when directional impacts are off.
            if (hit.m_82434_() == Direction.UP) {
                Vec3 impact = hit.m_82450_();
                ServerBloodPools.deposit(level, impact.f_82479_, impact.f_82480_ + 0.003D, impact.f_82481_,
                        drop.deposits, 1.0F, drop.legacyOnly, Direction.UP,
                        drop.directionalImpacts
                                ? orientationToward(Direction.UP, impact, drop.owner) : Float.NaN,
                        drop.maximumPoolDeposits);
                return true;
            }
            // Any face on a horizontal axis (north, south, east or west) counts as a side face.
            if (hit.m_82434_().m_122434_().m_122479_()) {
                // Side face: offset the pool slightly off the face along its normal.
                Direction face = hit.m_82434_();
                Vec3 normal = Vec3.m_82528_(face.m_122436_());
                Vec3 impact = hit.m_82450_().m_82549_(normal.m_82490_(0.003D));
                ServerBloodPools.deposit(level, impact.f_82479_, impact.f_82480_, impact.f_82481_, drop.deposits, 1.0F,
                        drop.legacyOnly, face,
                        drop.directionalImpacts ? orientationToward(face, impact, drop.owner) : Float.NaN,
                        drop.maximumPoolDeposits);
                return true;
            }

            // Underside hit: nudge the drop off the face and let it keep falling
            // with damped horizontal speed and a minimum downward speed.
            Vec3 normal = Vec3.m_82528_(hit.m_82434_().m_122436_());
            drop.position = hit.m_82450_().m_82549_(normal.m_82490_(0.015D));
            // Example: with next = (0.4, 0.2, 0), the velocity becomes (0.072, -0.025, 0), since
            // min(-0.025, 0.07) forces a downward speed.
            drop.velocity = new Vec3(next.f_82479_ * 0.18D, Math.min(-0.025D, next.f_82480_ * 0.35D),
                    next.f_82481_ * 0.18D);
        } else {
            drop.position = target;
            drop.velocity = next.m_82490_(DRAG);
        }
        // Returning true also ends drops more than 16 blocks below level.m_141937_(), covering
        // drops that fell past all blocks.
        return drop.position.f_82480_ < level.m_141937_() - 16.0D;
    }

    /**
     * Aims from the pool toward the source's mid-height, meaning its position at landing time plus
     * half of m_20206_. For side faces, the offset is mapped into the face plane: the horizontal
     * axis along the face, sign-flipped on NORTH and WEST, with height as the second axis. Top and
     * other faces use x and z directly.
     */
    private static float orientationToward(Direction face, Vec3 poolPosition, Entity source) {
        Vec3 origin = source.m_20182_().m_82520_(0.0D, source.m_20206_() * 0.5D, 0.0D);
        Vec3 delta = origin.m_82546_(poolPosition);
        double x;
        double z;
        switch (face) {
            case NORTH -> {
                x = -delta.f_82479_;
                z = delta.f_82480_;
            }
            case SOUTH -> {
                x = delta.f_82479_;
                z = delta.f_82480_;
            }
            case WEST -> {
                x = -delta.f_82481_;
                z = delta.f_82480_;
            }
            case EAST -> {
                x = delta.f_82481_;
                z = delta.f_82480_;
            }
            default -> {
                x = delta.f_82479_;
                z = delta.f_82481_;
            }
        }
        return BloodPoolOrientationPolicy.toward(x, z);
    }

    /**
     * Mutable drop state: position and velocity change each tick, owner both excludes itself from
     * the ray and sets the orientation, and ageTicks starts at 0.
     */
    private static final class Drop {
        private Vec3 position;
        private Vec3 velocity;
        private final Entity owner;
        private final int deposits;
        private final boolean legacyOnly;
        private final boolean directionalImpacts;
        private final int maximumPoolDeposits;
        private int ageTicks;

        private Drop(Vec3 position, Vec3 velocity, Entity owner, int deposits,
                     boolean legacyOnly, boolean directionalImpacts, int maximumPoolDeposits) {
            this.position = position;
            this.velocity = velocity;
            this.owner = owner;
            this.deposits = deposits;
            this.legacyOnly = legacyOnly;
            this.directionalImpacts = directionalImpacts;
            this.maximumPoolDeposits = maximumPoolDeposits;
        }
    }
}
