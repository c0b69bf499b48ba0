/*
 * Simulates blood drops on the server from a spray until each one lands or is discarded. launch
 * clamps its arguments and appends a Drop to a per-level list. At the end of each level tick,
 * levelTick advances every drop with BloodDropPhysics.step. Solid hits on suitable faces go to
 * ServerBloodPools.deposit. A drop leaves its list once it lands, meets water, lava or unloaded
 * space, falls too low, or ages out, and an emptied list leaves the map.
 */
package com.obvilin.blood;

import java.util.ArrayList;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class ServerBloodSprayLandings {
    /**
     * Weak keys let an unreferenced ServerLevel be collected together with its drop list.
     */
    private static final Map<ServerLevel, ArrayList<Drop>> DROPS = new WeakHashMap<>();

    private ServerBloodSprayLandings() {
    }

    /**
     * The shorter overloads fill in defaults step by step: legacyPoolsOnly false,
     * directionalImpact true, and at most 45 pool deposits.
     */
    public static void launch(ServerLevel level, Entity target, Vec3 position, Vec3 velocity, int deposits) {
        launch(level, target, position, velocity, deposits, false);
    }

    public static void launch(ServerLevel level, Entity target, Vec3 position, Vec3 velocity, int deposits,
            boolean legacyPoolsOnly) {
        launch(level, target, position, velocity, deposits, legacyPoolsOnly, true);
    }

    public static void launch(ServerLevel level, Entity target, Vec3 position, Vec3 velocity, int deposits,
            boolean legacyPoolsOnly, boolean directionalImpact) {
        launch(level, target, position, velocity, deposits, legacyPoolsOnly, directionalImpact, 45);
    }

    public static void launch(ServerLevel level, Entity target, Vec3 position, Vec3 velocity, int deposits,
            boolean legacyPoolsOnly, boolean directionalImpact, int maximumPoolDeposits) {
        // Null level or target, or a position and velocity that BloodDropPhysics.valid rejects,
        // are ignored without error.
        if (level == null || target == null || !BloodDropPhysics.valid(position, velocity)) return;
        // victimCenter is fixed here as target.m_20182_() raised by half of target.m_20206_().
        // deposits is raised to at least 1, and maximumPoolDeposits is clamped to 1..45, so 60
        // becomes 45 and 0 becomes 1.
        DROPS.computeIfAbsent(level, ignored -> new ArrayList<>())
                .add(new Drop(position, velocity, target.m_20182_().m_82520_(0, target.m_20206_() * .5, 0),
                        Math.max(1, deposits), legacyPoolsOnly, directionalImpact,
                        Math.max(1, Math.min(45, maximumPoolDeposits))));
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.level instanceof ServerLevel level)) return;
        ArrayList<Drop> drops = DROPS.get(level);
        if (drops == null) return;
        // A removal swaps the last drop into the current slot, so index is not advanced: the moved
        // drop still needs its tick. Removing A from [A, B, C] gives [C, B], and C is ticked next.
        // List order is not kept.
        for (int index = 0; index < drops.size(); ) {
            Drop drop = drops.get(index);
            // Age is counted first, so a drop reaching 20000 is removed by short-circuit without a
            // final step.
            if (++drop.ageTicks >= 20000 || tick(level, drop)) {
                int last = drops.size() - 1;
                drops.set(index, drops.get(last));
                drops.remove(last);
            } else {
                index++;
            }
        }
        // An empty list is removed, and the next launch for that level creates a new one.
        if (drops.isEmpty()) DROPS.remove(level);
    }

    private static boolean tick(ServerLevel level, Drop drop) {
        BloodDropPhysics.Step step = BloodDropPhysics.step(level, drop.position, drop.velocity);
        // Water, lava and unloaded contacts end the drop with no deposit.
        if (step.contact() == BloodDropPhysics.Contact.WATER
                || step.contact() == BloodDropPhysics.Contact.LAVA
                || step.contact() == BloodDropPhysics.Contact.UNLOADED) return true;
        BlockHitResult hit = step.hit();
        if (step.contact() == BloodDropPhysics.Contact.SOLID) {
            // An upward face gets a pool at the hit point lifted .003, oriented toward the victim
            // center, or NaN when directionalImpact is off.
            if (hit.m_82434_() == Direction.UP) {
                Vec3 at = hit.m_82450_();
                ServerBloodPools.deposit(level, at.f_82479_, at.f_82480_ + .003, at.f_82481_,
                        drop.deposits, 1f, drop.legacyPoolsOnly, Direction.UP,
                        drop.directionalImpact
                                ? orientationToward(Direction.UP, at, drop.victimCenter) : Float.NaN,
                        drop.maximumPoolDeposits);
                return true;
            }
            // Faces whose axis passes m_122479_ also deposit, at the hit point pushed .003
            // outward, and they pass that face on.
            if (hit.m_82434_().m_122434_().m_122479_()) {
                Direction face = hit.m_82434_();
                Vec3 outward = Vec3.m_82528_(face.m_122436_());
                Vec3 at = hit.m_82450_().m_82549_(outward.m_82490_(.003));
                ServerBloodPools.deposit(level, at.f_82479_, at.f_82480_, at.f_82481_,
                        drop.deposits, 1f, drop.legacyPoolsOnly, face,
                        drop.directionalImpact ? orientationToward(face, at, drop.victimCenter)
                                : Float.NaN, drop.maximumPoolDeposits);
                return true;
            }
            // Any other face deposits nothing. The drop is set .015 off the face and slowed: x and
            // z times .18, y times .35 but never above -.025, so it keeps falling. For example,
            // (1, .4, -.5) becomes (.18, -.025, -.09).
            Vec3 outward = Vec3.m_82528_(hit.m_82434_().m_122436_());
            drop.position = hit.m_82450_().m_82549_(outward.m_82490_(.015));
            drop.velocity = new Vec3(step.velocity().f_82479_ * .18,
                    Math.min(-.025, step.velocity().f_82480_ * .35),
                    step.velocity().f_82481_ * .18);
        } else {
            drop.position = step.position();
            drop.velocity = step.velocity();
        }
        // Returning true discards a drop more than 16 below level.m_141937_().
        return drop.position.f_82480_ < level.m_141937_() - 16.0;
    }

    /**
     * Picks two in-plane coordinates of the vector from the point to the victim center. EAST and
     * WEST use z and y, NORTH and SOUTH use x and y with side-dependent signs, and other faces use
     * x and z. BloodPoolOrientationPolicy.toward turns them into the value passed to deposit.
     */
    private static float orientationToward(Direction face, Vec3 point, Vec3 victimCenter) {
        Vec3 toVictim = victimCenter.m_82546_(point);
        double planarX, planarZ;
        switch (face) {
            case EAST -> { planarX = toVictim.f_82481_; planarZ = toVictim.f_82480_; }
            case WEST -> { planarX = -toVictim.f_82481_; planarZ = toVictim.f_82480_; }
            case NORTH -> { planarX = -toVictim.f_82479_; planarZ = toVictim.f_82480_; }
            case SOUTH -> { planarX = toVictim.f_82479_; planarZ = toVictim.f_82480_; }
            default -> { planarX = toVictim.f_82479_; planarZ = toVictim.f_82481_; }
        }
        return BloodPoolOrientationPolicy.toward(planarX, planarZ);
    }

    private static final class Drop {
        private Vec3 position;
        private Vec3 velocity;
        private final Vec3 victimCenter;
        private final int deposits, maximumPoolDeposits;
        private final boolean legacyPoolsOnly, directionalImpact;
        private int ageTicks;

        private Drop(Vec3 position, Vec3 velocity, Vec3 victimCenter, int deposits,
                boolean legacyPoolsOnly, boolean directionalImpact, int maximumPoolDeposits) {
            this.position = position;
            this.velocity = velocity;
            this.victimCenter = victimCenter;
            this.deposits = deposits;
            this.legacyPoolsOnly = legacyPoolsOnly;
            this.directionalImpact = directionalImpact;
            this.maximumPoolDeposits = maximumPoolDeposits;
        }
    }
}
