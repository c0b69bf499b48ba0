/*
 * Keeps clients' view of the server-held ground blood pools in step with the per-level
 * ServerBloodPoolData. deposit adds blood through that data, attaches it to a supporting surface,
 * refreshes its fire state and then sends pending evictions and an upsert to players. The level
 * tick gathers support, weathering and fire changes and sends them in batches, while player events
 * and player ticks send full or nearby snapshots, sorted nearest-first and capped. Two static maps
 * keyed by player UUID hold the position of each player's last snapshot and the tick of their last
 * accepted snapshot request, and both entries are cleared on logout.
 */
package com.obvilin.blood;

import com.obvilin.ObviLinMod;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.network.BloodPoolBatchSyncPacket;
import com.obvilin.network.BloodPoolSyncPacket;
import com.obvilin.network.ObviLinNetwork;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class ServerBloodPools {
    private ServerBloodPools() {
    }

    /**
     * Interval for the authoritative sky/rain/fluid exposure scan (ten ticks, twice
     * per second). It is independent of {@link #SNAPSHOT_REFRESH_TICKS}.
     */
    private static final int WEATHER_INTERVAL_TICKS = 10;

    /**
     * Upper bound between full snapshots sent to a stationary player, shared by
     * every player. Each player uses a deterministic per-player phase within this
     * window.
     */
    private static final int SNAPSHOT_REFRESH_TICKS = 400;
    /**
     * Minimum gap, on the server counter read in handleSnapshotRequest, between two accepted
     * snapshot requests from one player; earlier requests are dropped without a reply.
     */
    private static final int SNAPSHOT_REQUEST_COOLDOWN_TICKS = 100;
    /**
     * Caps both snapshots and per-player update lists, and pools beyond the 4,096 nearest are left
     * out rather than sent later.
     */
    private static final int MAX_SNAPSHOT_POOLS = 4_096;
    private static final double SYNC_RADIUS = 192.0D;
    /**
     * Squared so range checks can compare directly against distanceSquared without a square root.
     */
    private static final double SYNC_RADIUS_SQUARED = SYNC_RADIUS * SYNC_RADIUS;
    /**
     * A player who is 48 or more blocks from the point of their last snapshot gets a new nearby
     * snapshot on their next player tick.
     */
    private static final double SYNC_MOVEMENT_DISTANCE = 48.0D;
    private static final double SYNC_MOVEMENT_DISTANCE_SQUARED = SYNC_MOVEMENT_DISTANCE
            * SYNC_MOVEMENT_DISTANCE;
    /**
     * A missing entry means the player has no recorded snapshot origin, which playerTick treats as
     * having moved far enough.
     */
    private static final Map<UUID, SyncOrigin> LAST_SYNC_ORIGINS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SNAPSHOT_REQUEST_TICKS = new HashMap<>();

    /**
     * Each shorter overload fills in one default and delegates: scale 1, not legacy-only, the
     * upward face, a NaN orientation, then the unrestricted deposit cap.
     */
    public static void deposit(ServerLevel level, double x, double y, double z, int deposits) {
        deposit(level, x, y, z, deposits, 1.0F);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int deposits,
                               float scale) {
        deposit(level, x, y, z, deposits, scale, false);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int deposits,
                               float scale, boolean legacyOnly) {
        deposit(level, x, y, z, deposits, scale, legacyOnly, Direction.UP);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int deposits,
                               float scale, boolean legacyOnly, Direction surfaceFace) {
        deposit(level, x, y, z, deposits, scale, legacyOnly, surfaceFace, Float.NaN);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int deposits,
                               float scale, boolean legacyOnly, Direction surfaceFace,
                               float orientation) {
        deposit(level, x, y, z, deposits, scale, legacyOnly, surfaceFace,
                orientation, BloodVolumePolicy.UNRESTRICTED_POOL_DEPOSITS);
    }

    /**
     * Runs the full deposit path: store or merge in the level data, check support, send evictions,
     * refresh fire, then upsert to nearby players.
     */
    public static void deposit(ServerLevel level, double x, double y, double z, int deposits,
                               float scale, boolean legacyOnly, Direction surfaceFace,
                               float orientation, int maximumPoolDeposits) {
        // Disabled config, a null level or a NaN or infinite coordinate makes the call a no-op, so
        // no non-finite position reaches the saved data.
        if (level == null || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }

        ServerBloodPoolData data = ServerBloodPoolData.get(level);
        // A null result means there is no pool to attach or sync, but queued evictions are still
        // drained below.
        ServerBloodPoolData.Pool deposited = data.deposit(
                x, y, z, deposits, 1.0F, legacyOnly, surfaceFace, orientation,
                Long.MAX_VALUE, maximumPoolDeposits, level.m_46467_());
        // A pool whose surface support fails the probe is discarded and handled as if nothing had
        // been deposited.
        if (deposited != null && !data.attachSupport(deposited, support(level, deposited))) {
            data.discardUnsupported(deposited);
            deposited = null;
        }
        // Evictions go out before any upsert and to every player in the level without a range
        // filter, so clients drop those ids even when this call ends with no pool.
        List<Long> evicted = data.drainEvictions();
        if (!evicted.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                sendRemovalBatches(player, evicted);
            }
        }
        if (deposited == null) {
            return;
        }
        // Fire state is refreshed before the broadcast so the upsert carries current burn ticks
        // and burning flag.
        data.refreshFire(deposited, touchingFire(level, deposited), level.m_46467_());
        broadcastUpsert(level, deposited);
    }

    /**
     * Runs once per server level at the END phase. It collects changes from three sources in a
     * fixed order: support checks every tick, weathering only on interval ticks, and fire every
     * tick.
     */
    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_()
                || !(event.level instanceof ServerLevel level)
                || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            return;
        }

        ServerBloodPoolData data = ServerBloodPoolData.get(level);
        List<ServerBloodPoolData.WeatheringChange> changes = new ArrayList<>();
        changes.addAll(data.checkChangedSupports(pool -> support(level, pool)));
        // Weathering runs when level.m_46467_() is a multiple of 10 (0, 10, 20, ...). The
        // configured lifetime is converted from seconds to ticks at 20 per second, so 300 seconds
        // becomes 6000.
        if (level.m_46467_() % WEATHER_INTERVAL_TICKS == 0L) {
            changes.addAll(data.weather(
                    (pool, refreshSky) -> exposure(level, pool, refreshSky),
                    level.m_46467_(),
                    WEATHER_INTERVAL_TICKS,
                    ObviLinConfig.GROUND_BLOOD_LIFETIME_SECONDS.get().longValue() * 20L,
                    pool -> support(level, pool)));
        }
        changes.addAll(data.tickFire(pool -> touchingFire(level, pool), level.m_46467_()));
        if (changes.isEmpty()) {
            return;
        }

        // Changes are split into removed ids and updated pools, and because three lists are
        // joined, one pool may appear more than once in either list.
        List<ServerBloodPoolData.Pool> updated = new ArrayList<>();
        List<Long> removed = new ArrayList<>();
        for (ServerBloodPoolData.WeatheringChange change : changes) {
            if (change.removed()) {
                removed.add(change.pool().id());
            } else {
                updated.add(change.pool());
            }
        }

        if (!updated.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                // Each player gets only the updated pools within range, nearest first with id as
                // the tiebreak, capped at MAX_SNAPSHOT_POOLS, and sent as non-snapshot batches
                // with no end marker.
                List<BloodPoolBatchSyncPacket.Entry> entries = updated.stream()
                        .filter(pool -> withinSyncRange(player, pool))
                        .sorted(Comparator.comparingDouble(
                                        (ServerBloodPoolData.Pool pool) -> distanceSquared(player, pool))
                                .thenComparingLong(ServerBloodPoolData.Pool::id))
                        .limit(MAX_SNAPSHOT_POOLS)
                        .map(ServerBloodPools::batchEntry)
                        .toList();
                sendBatches(player, entries, false);
            }
        }
        // Removals are not range-filtered, so every player in the level receives every removed id.
        if (!removed.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                sendRemovalBatches(player, removed);
            }
        }
    }

    /**
     * Handles a neighbour notification at a burning block by re-evaluating fire for pools near
     * that block's centre (+0.5 on each axis). No packet is sent from here.
     */
    @SubscribeEvent
    public static void fireBlockChanged(BlockEvent.NeighborNotifyEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)
                || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()
                || !burningBlock(level, event.getPos())) {
            return;
        }
        BlockPos position = event.getPos();
        ServerBloodPoolData.get(level).refreshFireNear(
                position.m_123341_() + 0.5D, position.m_123342_() + 0.5D, position.m_123343_() + 0.5D,
                pool -> touchingFire(level, pool), level.m_46467_());
    }

    /**
     * The face geometry comes from BloodPoolFirePolicy, which is given burningBlock as its
     * per-position test against the live level.
     */
    private static boolean touchingFire(ServerLevel level, ServerBloodPoolData.Pool pool) {
        return BloodPoolFirePolicy.touchingFire(pool.x(), pool.y(), pool.z(), pool.surfaceFace(),
                position -> burningBlock(level, position));
    }

    /**
     * Builds a support probe over the live level: available reports level.m_46805_ for a position,
     * and boxes returns the boxes of that block state's m_60812_ shape. The pool's previous
     * support is passed in with it.
     */
    private static BloodSurfaceSupportPolicy.Check support(ServerLevel level,
                                                           ServerBloodPoolData.Pool pool) {
        return BloodSurfaceSupportPolicy.check(pool.x(), pool.y(), pool.z(), pool.surfaceFace(),
                pool.support(), new BloodSurfaceSupportPolicy.Probe() {
                    @Override
                    public boolean available(BlockPos position) {
                        return level.m_46805_(position);
                    }

                    @Override
                    public List<AABB> boxes(BlockPos position) {
                        return level.m_8055_(position).m_60812_(level, position).m_83299_();
                    }
                });
    }

    /**
     * Returns false before reading block state when m_46805_ fails. Because && binds tighter than
     * ||, the campfire type and its f_51227_ property form one clause beside the block-tag and
     * fluid-tag tests.
     */
    private static boolean burningBlock(ServerLevel level, BlockPos position) {
        if (!level.m_46805_(position)) {
            return false;
        }
        BlockState state = level.m_8055_(position);
        return state.m_204336_(BlockTags.f_13076_) || level.m_6425_(position).m_205070_(FluidTags.f_13132_)
                || state.m_60734_() instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_);
    }

    /**
     * Login, dimension change and respawn all trigger syncAll, which sends a clear packet followed
     * by a fresh snapshot for the player's current level.
     */
    @SubscribeEvent
    public static void playerLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncAll(player);
        }
    }

    @SubscribeEvent
    public static void playerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncAll(player);
        }
    }

    @SubscribeEvent
    public static void playerRespawn(PlayerEvent.PlayerRespawnEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            syncAll(player);
        }
    }

    /**
     * Removing both entries keeps the maps from holding departed players, and a returning player
     * starts with no origin and no request cooldown.
     */
    @SubscribeEvent
    public static void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID id = event.getEntity().m_20148_();
        LAST_SYNC_ORIGINS.remove(id);
        LAST_SNAPSHOT_REQUEST_TICKS.remove(id);
    }

    /**
     * Only END-phase ticks of server players are used, so each player is checked at most once per
     * tick.
     */
    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) {
            return;
        }

        UUID id = player.m_20148_();
        SyncOrigin previous = LAST_SYNC_ORIGINS.get(id);
        boolean movedEnough = previous == null
                || previous.distanceSquared(player) >= SYNC_MOVEMENT_DISTANCE_SQUARED;
        // Each player gets a stable phase within the shared refresh interval. The
        // maximum spacing between refreshes is therefore independent of the number
        // of players.
        long phase = Math.floorMod(id.hashCode(), SNAPSHOT_REFRESH_TICKS);
        // Example: a UUID hash of -7 gives floorMod(-7, 400) = 393, so a refresh fires whenever
        // the level counter mod 400 equals 393. floorMod keeps the phase in 0..399 for negative
        // hashes.
        boolean refreshDue = Math.floorMod(player.m_284548_().m_46467_(), SNAPSHOT_REFRESH_TICKS)
                == phase;
        // syncNearby(player) clears the client's pools first, so both periodic and
        // movement-triggered refreshes replace the whole client set.
        if (movedEnough || refreshDue) {
            syncNearby(player);
        }
    }

    /** Resends a full nearby snapshot on client request, rate-limited per player. */
    public static void handleSnapshotRequest(ServerPlayer player) {
        // The cooldown uses the server-wide m_129921_ counter, not the level's counter, so it
        // keeps counting across dimension changes.
        int now = player.m_284548_().m_7654_().m_129921_();
        Integer previous = LAST_SNAPSHOT_REQUEST_TICKS.get(player.m_20148_());
        // The first request always passes. A later one within 100 ticks is ignored and does not
        // restart the cooldown.
        if (previous != null && now - previous < SNAPSHOT_REQUEST_COOLDOWN_TICKS) {
            return;
        }
        LAST_SNAPSHOT_REQUEST_TICKS.put(player.m_20148_(), now);
        syncAll(player);
    }

    /**
     * Clears the client explicitly and then passes false so syncNearby does not send a second
     * clear. Each call logs the number of pools sent at info level.
     */
    public static void syncAll(ServerPlayer player) {
        ObviLinNetwork.send(player, BloodPoolSyncPacket.clear());
        int sent = syncNearby(player, false);
        ObviLinMod.LOGGER.info("Sending {} nearby authoritative blood pools to {}.",
                sent, player.m_36316_().getName());
    }

    private static int syncNearby(ServerPlayer player) {
        return syncNearby(player, true);
    }

    /**
     * The origin is recorded before the config check, so movement tracking resets even while pools
     * are disabled. With pools disabled, a lone empty end marker tells the client that its
     * authoritative set is empty.
     */
    private static int syncNearby(ServerPlayer player, boolean clearExistingSnapshot) {
        LAST_SYNC_ORIGINS.put(player.m_20148_(),
                new SyncOrigin(player.m_20185_(), player.m_20186_(), player.m_20189_()));
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            if (clearExistingSnapshot) {
                ObviLinNetwork.send(player, BloodPoolSyncPacket.clear());
            }
            sendBatches(player, List.of(), true);
            return 0;
        }

        // Pools are chosen as in the tick update (in range, nearest first, id tiebreak, cap), but
        // from every pool in the player's level, and the return value is the count actually sent.
        List<ServerBloodPoolData.Pool> pools = ServerBloodPoolData.get(player.m_284548_()).pools().stream()
                .filter(pool -> withinSyncRange(player, pool))
                .sorted(Comparator.comparingDouble(
                                (ServerBloodPoolData.Pool pool) -> distanceSquared(player, pool))
                        .thenComparingLong(ServerBloodPoolData.Pool::id))
                .limit(MAX_SNAPSHOT_POOLS)
                .toList();
        sendBatches(player, pools.stream().map(ServerBloodPools::batchEntry).toList(), true);
        return pools.size();
    }

    /**
     * Authoritative environmental exposure from the level at the pool's horizontal
     * center and just above its surface.
     */
    private static ServerBloodPoolData.Exposure exposure(ServerLevel level,
                                                         ServerBloodPoolData.Pool pool,
                                                         boolean refreshSky) {
        // Sampling 0.02 above the pool keeps a pool that rests a few thousandths above a top face
        // from testing the supporting block itself. For example, a pool at y 64.003 is tested at y
        // 64.023.
        BlockPos poolPos = BlockPos.m_274561_(pool.x(), pool.y() + 0.02D, pool.z());
        if (!level.m_46805_(poolPos)) {
            // The four-argument constructor is used here, while the available branch below also
            // passes the fire state.
            return new ServerBloodPoolData.Exposure(false, false, false, false);
        }
        // Immersion is tested at the pool's block and at the block above it (m_7494_), using fluid
        // tag f_13131_.
        boolean immersed = level.m_6425_(poolPos).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(poolPos.m_7494_()).m_205070_(FluidTags.f_13131_);
        // Rain is only reported when the pool is not immersed. Sky exposure is only queried when
        // refreshSky is set, and is false otherwise.
        boolean rain = !immersed && level.m_46471_()
                && level.m_46758_(poolPos.m_7494_());
        boolean sky = refreshSky && level.m_45527_(poolPos.m_7494_());
        return new ServerBloodPoolData.Exposure(
                immersed, rain, sky, true, touchingFire(level, pool));
    }

    /**
     * The scale field is always sent as 1.0F, whatever scale was passed to deposit.
     */
    private static BloodPoolSyncPacket upsert(ServerBloodPoolData.Pool pool) {
        return new BloodPoolSyncPacket(BloodPoolSyncPacket.Operation.UPSERT, pool.id(),
                pool.x(), pool.y(), pool.z(), pool.deposits(), pool.dilution(), 1.0F,
                pool.legacyOnly(), pool.surfaceFace(), pool.orientation(),
                pool.burnTicks(), pool.burning());
    }

    /** Sends the pool only to players within sync range of it. */
    private static void broadcastUpsert(ServerLevel level, ServerBloodPoolData.Pool pool) {
        for (ServerPlayer player : level.m_6907_()) {
            if (withinSyncRange(player, pool)) {
                ObviLinNetwork.send(player, upsert(pool));
            }
        }
    }

    /**
     * Carries the same pool fields as upsert, minus the scale.
     */
    private static BloodPoolBatchSyncPacket.Entry batchEntry(ServerBloodPoolData.Pool pool) {
        return new BloodPoolBatchSyncPacket.Entry(pool.id(), pool.x(), pool.y(), pool.z(),
                pool.deposits(), pool.dilution(), pool.legacyOnly(), pool.surfaceFace(),
                pool.orientation(), pool.burnTicks(), pool.burning());
    }

    /** Bounds every batch to 128 payload records, with one authoritative end marker. */
    private static void sendBatches(ServerPlayer player,
                                    List<BloodPoolBatchSyncPacket.Entry> entries,
                                    boolean snapshotBatch) {
        // An empty list sends nothing for updates but one empty end marker for a snapshot. For
        // example, 300 entries split into batches of 128 give 128, 128 and 44, and only the last
        // batch has the end flag.
        if (entries.isEmpty()) {
            if (snapshotBatch) {
                ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(
                        List.of(), List.of(), true));
            }
            return;
        }

        for (int start = 0; start < entries.size(); start += BloodPoolBatchSyncPacket.MAX_ENTRIES) {
            int end = Math.min(start + BloodPoolBatchSyncPacket.MAX_ENTRIES, entries.size());
            ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(
                    entries.subList(start, end), List.of(),
                    snapshotBatch && end == entries.size()));
        }
    }

    /**
     * Ids are split by MAX_REMOVALS and never carry the end marker, and an empty list sends
     * nothing because the loop does not run.
     */
    private static void sendRemovalBatches(ServerPlayer player, List<Long> ids) {
        for (int start = 0; start < ids.size(); start += BloodPoolBatchSyncPacket.MAX_REMOVALS) {
            int end = Math.min(start + BloodPoolBatchSyncPacket.MAX_REMOVALS, ids.size());
            ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(
                    List.of(), ids.subList(start, end), false));
        }
    }

    /**
     * The boundary is inclusive, so a pool exactly 192 blocks away is in range.
     */
    private static boolean withinSyncRange(ServerPlayer player, ServerBloodPoolData.Pool pool) {
        return distanceSquared(player, pool) <= SYNC_RADIUS_SQUARED;
    }

    private static double distanceSquared(ServerPlayer player, ServerBloodPoolData.Pool pool) {
        double dx = player.m_20185_() - pool.x();
        double dy = player.m_20186_() - pool.y();
        double dz = player.m_20189_() - pool.z();
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Snapshot position of a player, and its 3D distance means vertical travel also counts toward
     * the movement resync.
     */
    private record SyncOrigin(double x, double y, double z) {
        private double distanceSquared(ServerPlayer player) {
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }
}
