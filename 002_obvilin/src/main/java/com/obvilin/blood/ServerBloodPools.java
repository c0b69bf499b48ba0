/*
 * Drives ground blood pools on the server and keeps each player's client copy in step. Deposits
 * and the per-level end-of-tick pass call into ServerBloodPoolData. The tick pass runs abandonment
 * cleanup, support checks, weathering every 10 ticks and fire ticking. It then splits the
 * resulting changes into upserts, filtered per player by range, and removals, sent to every
 * player. Full snapshots go out on login, dimension change, respawn and throttled client requests.
 * Nearby snapshots go out when a player moves 48 blocks or hits a staggered 400-tick refresh. Two
 * static maps keyed by player UUID hold that sync state and are emptied on logout.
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
    /**
     * Weathering runs only on game ticks divisible by 10, and it is told that 10 ticks elapsed.
     */
    private static final int WEATHER_INTERVAL_TICKS = 10;
    /**
     * 400 ticks between forced refreshes for each player.
     */
    private static final int SNAPSHOT_REFRESH_TICKS = 20 * 20;
    /**
     * A client's snapshot requests are honoured at most once per 100 server ticks.
     */
    private static final int SNAPSHOT_REQUEST_COOLDOWN_TICKS = 20 * 5;
    /**
     * Caps both a snapshot and the per-player upsert list built each tick.
     */
    private static final int MAX_SNAPSHOT_POOLS = 4096;
    private static final double SYNC_RADIUS = 192.0;
    /**
     * Distances are compared squared so no square root is needed.
     */
    private static final double SYNC_RADIUS_SQUARED = SYNC_RADIUS * SYNC_RADIUS;
    private static final double SYNC_MOVEMENT_DISTANCE = 48.0;
    private static final double SYNC_MOVEMENT_DISTANCE_SQUARED = SYNC_MOVEMENT_DISTANCE * SYNC_MOVEMENT_DISTANCE;
    /**
     * Position at which each player last received a nearby snapshot; the movement check measures
     * from here.
     */
    private static final Map<UUID, SyncOrigin> LAST_SYNC_ORIGINS = new HashMap<>();
    private static final Map<UUID, Integer> LAST_SNAPSHOT_REQUEST_TICKS = new HashMap<>();

    private ServerBloodPools() {
    }

    /**
     * The overload chain fills in legacyOnly false, surface face UP, orientation NaN and a cap of
     * 45 deposits.
     */
    public static void deposit(ServerLevel level, double x, double y, double z, int amount) {
        deposit(level, x, y, z, amount, 1.0F);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int amount, float scale) {
        deposit(level, x, y, z, amount, scale, false);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int amount, float scale,
            boolean legacyOnly) {
        deposit(level, x, y, z, amount, scale, legacyOnly, Direction.UP);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int amount, float scale,
            boolean legacyOnly, Direction surfaceFace) {
        deposit(level, x, y, z, amount, scale, legacyOnly, surfaceFace, Float.NaN);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int amount, float scale,
            boolean legacyOnly, Direction surfaceFace, float orientation) {
        deposit(level, x, y, z, amount, scale, legacyOnly, surfaceFace, orientation,
                45);
    }

    public static void deposit(ServerLevel level, double x, double y, double z, int amount, float scale,
            boolean legacyOnly, Direction surfaceFace, float orientation, int maximumDeposits) {
        // A disabled feature or non-finite coordinates means nothing is stored or sent.
        if (level == null || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        ServerBloodPoolData data = ServerBloodPoolData.get(level);
        ServerBloodPoolData.Pool touched = data.deposit(x, y, z, amount, 1.0F, legacyOnly, surfaceFace,
                orientation, Long.MAX_VALUE, maximumDeposits, level.m_46467_());
        // A pool that cannot be attached to a supporting surface is discarded, and since `touched`
        // becomes null it is never broadcast.
        if (touched != null && !data.attachSupport(touched, support(level, touched))) {
            data.discardUnsupported(touched);
            touched = null;
        }
        // Pools evicted by this deposit are removed for every player in the level, not only those
        // in range, so no client keeps a stale id.
        List<Long> evicted = data.drainEvictions();
        if (!evicted.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                sendRemovalBatches(player, evicted);
            }
        }
        if (touched != null) {
            // Fire state is refreshed before broadcasting, so the upsert carries the pool's
            // current burn state.
            data.refreshFire(touched, touchingFire(level, touched), level.m_46467_());
            broadcastUpsert(level, touched);
        }
    }

    @SubscribeEvent
    public static void levelTick(TickEvent.LevelTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.level.m_5776_()
                || !(event.level instanceof ServerLevel level) || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            return;
        }
        ServerBloodPoolData data = ServerBloodPoolData.get(level);
        // The shape cache lives for one tick and is shared by every support probe in this pass,
        // including those run during weathering.
        Map<BlockPos, List<AABB>> shapeCache = new HashMap<>();
        ServerBloodPoolData.SupportProbe supportProbe = pool -> support(level, pool, shapeCache);
        List<ServerBloodPoolData.WeatheringChange> changes = new ArrayList<>();
        // The configured seconds are turned into ticks by multiplying by 20.
        BloodAbandonmentPolicy.Settings cleanupSettings = new BloodAbandonmentPolicy.Settings(
                ObviLinConfig.BLOOD_ABANDONMENT_CLEANUP.get(),
                ObviLinConfig.BLOOD_OBSERVED_RADIUS.get(),
                ObviLinConfig.BLOOD_DEPARTURE_RADIUS.get(),
                ObviLinConfig.BLOOD_UNLOADED_CLEANUP_SECONDS.get() * 20L,
                ObviLinConfig.BLOOD_LOADED_CLEANUP_SECONDS.get() * 20L
        );
        double observedSquared = (double) cleanupSettings.observedRadius() * cleanupSettings.observedRadius();
        // The distance callback returns early once any player is within the observed radius, so
        // the value may not be the true minimum but is still inside that radius. With no players
        // it is positive infinity. The second callback reports whether level.m_46805_ accepts the
        // pool's block position.
        changes.addAll(data.cleanupAbandoned(level.m_46467_(), cleanupSettings, pool -> {
            double nearest = Double.POSITIVE_INFINITY;
            for (ServerPlayer player : level.m_6907_()) {
                nearest = Math.min(nearest, distanceSquared(player, pool));
                if (nearest <= observedSquared) {
                    return nearest;
                }
            }
            return nearest;
        },
                pool -> level.m_46805_(BlockPos.m_274561_(pool.x(), pool.y(), pool.z()))));
        changes.addAll(data.checkChangedSupports(supportProbe));
        if (level.m_46467_() % WEATHER_INTERVAL_TICKS == 0L) {
            changes.addAll(data.weather((pool, refreshSkySearch) -> exposure(level, pool, refreshSkySearch),
                    level.m_46467_(), WEATHER_INTERVAL_TICKS,
                    ObviLinConfig.GROUND_BLOOD_LIFETIME_SECONDS.get() * 20L, supportProbe));
        }
        changes.addAll(data.tickFire(pool -> touchingFire(level, pool), level.m_46467_()));
        // With no changes this tick, no packets are sent.
        if (changes.isEmpty()) {
            return;
        }
        List<ServerBloodPoolData.Pool> upserts = new ArrayList<>();
        List<Long> removals = new ArrayList<>();
        for (ServerBloodPoolData.WeatheringChange change : changes) {
            if (change.removed()) {
                removals.add(change.pool().id());
            } else {
                upserts.add(change.pool());
            }
        }
        if (!upserts.isEmpty()) {
            for (ServerPlayer player : level.m_6907_()) {
                // Each player gets only upserts within 192 blocks, nearest first with id as
                // tie-break, capped at 4096, sent without the snapshot-end flag.
                List<BloodPoolBatchSyncPacket.Entry> entries = upserts.stream()
                        .filter(pool -> withinSyncRange(player, pool))
                        .sorted(Comparator.comparingDouble((ServerBloodPoolData.Pool pool) -> distanceSquared(player, pool))
                                .thenComparingLong(ServerBloodPoolData.Pool::id))
                        .limit(MAX_SNAPSHOT_POOLS)
                        .map(ServerBloodPools::batchEntry)
                        .toList();
                sendBatches(player, entries, false);
            }
        }
        if (!removals.isEmpty()) {
            // Removals skip the range filter, since a client may hold a pool it received while
            // closer.
            for (ServerPlayer player : level.m_6907_()) {
                sendRemovalBatches(player, removals);
            }
        }
    }

    @SubscribeEvent
    public static void fireBlockChanged(BlockEvent.NeighborNotifyEvent event) {
        // Reacts only when the notified position is itself burning; the search is centred on that
        // block's middle.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()
                || !burningBlock(level, event.getPos())) {
            return;
        }
        BlockPos position = event.getPos();
        ServerBloodPoolData.get(level).refreshFireNear(position.m_123341_() + 0.5, position.m_123342_() + 0.5,
                position.m_123343_() + 0.5, pool -> touchingFire(level, pool), level.m_46467_());
    }

    private static boolean touchingFire(ServerLevel level, ServerBloodPoolData.Pool pool) {
        return BloodPoolFirePolicy.touchingFire(pool.x(), pool.y(), pool.z(), pool.surfaceFace(),
                position -> burningBlock(level, position));
    }

    private static BloodSurfaceSupportPolicy.Check support(ServerLevel level, ServerBloodPoolData.Pool pool) {
        return support(level, pool, null);
    }

    /**
     * A null cache means every box lookup reads the block state directly, as the deposit path
     * does.
     */
    private static BloodSurfaceSupportPolicy.Check support(ServerLevel level, ServerBloodPoolData.Pool pool,
            Map<BlockPos, List<AABB>> shapeCache) {
        return BloodSurfaceSupportPolicy.check(pool.x(), pool.y(), pool.z(), pool.surfaceFace(), pool.support(),
                new BloodSurfaceSupportPolicy.Probe() {
            @Override
            public boolean available(BlockPos position) {
                return level.m_46805_(position);
            }

            @Override
            public List<AABB> boxes(BlockPos position) {
                if (shapeCache == null) {
                    return level.m_8055_(position).m_60812_(level, position).m_83299_();
                }
                List<AABB> boxes = shapeCache.get(position);
                if (boxes != null) {
                    return boxes;
                }
                boxes = level.m_8055_(position).m_60812_(level, position).m_83299_();
                // Past 4096 entries, boxes are still computed and returned but no longer stored.
                if (shapeCache.size() < 4096) {
                    shapeCache.put(position.m_7949_(), boxes);
                }
                return boxes;
            }
        });
    }

    private static boolean burningBlock(ServerLevel level, BlockPos position) {
        // Unloaded positions count as not burning, and their state is never read.
        if (!level.m_46805_(position)) {
            return false;
        }
        BlockState state = level.m_8055_(position);
        // Burning means a block in BlockTags.f_13076_, a fluid in FluidTags.f_13132_, or a
        // CampfireBlock whose f_51227_ property is true.
        return state.m_204336_(BlockTags.f_13076_)
                || level.m_6425_(position).m_205070_(FluidTags.f_13132_)
                || state.m_60734_() instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51227_);
    }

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

    @SubscribeEvent
    public static void playerLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Both per-player maps are cleared here, so departed players leave no entries behind.
        UUID playerId = event.getEntity().m_20148_();
        LAST_SYNC_ORIGINS.remove(playerId);
        LAST_SNAPSHOT_REQUEST_TICKS.remove(playerId);
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) {
            return;
        }
        UUID playerId = player.m_20148_();
        SyncOrigin previous = LAST_SYNC_ORIGINS.get(playerId);
        // A player with no recorded origin, such as one who has not been synced yet, gets a
        // snapshot on this tick.
        boolean snapshotRequired = previous == null
                || previous.distanceSquared(player) >= SYNC_MOVEMENT_DISTANCE_SQUARED;
        // Each player also gets a periodic refresh, staggered by a per-player phase.
        long refreshPhase = Math.floorMod(playerId.hashCode(), SNAPSHOT_REFRESH_TICKS);
        // floorMod keeps the phase non-negative; a hash of -7 gives phase 393, so that player
        // refreshes whenever game time mod 400 is 393.
        if (Math.floorMod(player.m_284548_().m_46467_(), SNAPSHOT_REFRESH_TICKS) == refreshPhase) {
            snapshotRequired = true;
        }
        if (snapshotRequired) {
            syncNearby(player);
        }
    }

    public static void handleSnapshotRequest(ServerPlayer player) {
        // Uses the server's tick count. With a last request at 950, one at 1000 is dropped because
        // 50 < 100, and one at 1050 is accepted. Dropped requests do not move the timestamp.
        int now = player.m_284548_().m_7654_().m_129921_();
        Integer previous = LAST_SNAPSHOT_REQUEST_TICKS.get(player.m_20148_());
        if (previous != null && now - previous < SNAPSHOT_REQUEST_COOLDOWN_TICKS) {
            return;
        }
        LAST_SNAPSHOT_REQUEST_TICKS.put(player.m_20148_(), now);
        syncAll(player);
    }

    /**
     * A clear is sent first, and the snapshot that follows ends with the end flag, so the client
     * replaces its whole set.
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
     * The origin is recorded even when the feature is disabled, so movement checks keep measuring
     * from the latest sync.
     */
    private static int syncNearby(ServerPlayer player, boolean clearWhenDisabled) {
        LAST_SYNC_ORIGINS.put(player.m_20148_(),
                new SyncOrigin(player.m_20185_(), player.m_20186_(), player.m_20189_()));
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            // syncAll passes false because it has already sent a clear. The empty end batch still
            // tells the client the snapshot is complete.
            if (clearWhenDisabled) {
                ObviLinNetwork.send(player, BloodPoolSyncPacket.clear());
            }
            sendBatches(player, List.of(), true);
            return 0;
        }
        // nearbySnapshot is given the 192 radius and the 4096 cap.
        List<ServerBloodPoolData.Pool> pools = ServerBloodPoolData.get(player.m_284548_())
                .nearbySnapshot(player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        SYNC_RADIUS, MAX_SNAPSHOT_POOLS);
        sendBatches(player, pools.stream().map(ServerBloodPools::batchEntry).toList(), true);
        return pools.size();
    }

    private static ServerBloodPoolData.Exposure exposure(ServerLevel level, ServerBloodPoolData.Pool pool,
            boolean refreshSky) {
        // Samples the block just above the pool's y, so a pool resting on a block's top face is
        // tested in the air space above it.
        BlockPos position = BlockPos.m_274561_(pool.x(), pool.y() + 0.02, pool.z());
        if (!level.m_46805_(position)) {
            // An unloaded position reports every exposure false, including the fourth flag.
            return new ServerBloodPoolData.Exposure(false, false, false, false);
        }
        boolean water = level.m_6425_(position).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(position.m_7494_()).m_205070_(FluidTags.f_13131_);
        // Rain counts only when the pool is not already in water.
        boolean rain = !water && level.m_46471_()
                && level.m_46758_(position.m_7494_());
        // The sky test runs only when the caller asks for it.
        boolean sky = refreshSky && level.m_45527_(position.m_7494_());
        return new ServerBloodPoolData.Exposure(water, rain, sky, true, touchingFire(level, pool));
    }

    private static BloodPoolSyncPacket upsert(ServerBloodPoolData.Pool pool) {
        return new BloodPoolSyncPacket(BloodPoolSyncPacket.Operation.UPSERT, pool.id(),
                pool.x(), pool.y(), pool.z(), pool.deposits(), pool.dilution(), 1.0F,
                pool.legacyOnly(), pool.surfaceFace(), pool.orientation(), pool.burnTicks(), pool.burning());
    }

    private static void broadcastUpsert(ServerLevel level, ServerBloodPoolData.Pool pool) {
        for (ServerPlayer player : level.m_6907_()) {
            if (withinSyncRange(player, pool)) {
                ObviLinNetwork.send(player, upsert(pool));
            }
        }
    }

    private static BloodPoolBatchSyncPacket.Entry batchEntry(ServerBloodPoolData.Pool pool) {
        return new BloodPoolBatchSyncPacket.Entry(pool.id(), pool.x(), pool.y(), pool.z(),
                pool.deposits(), pool.dilution(), pool.legacyOnly(), pool.surfaceFace(),
                pool.orientation(), pool.burnTicks(), pool.burning());
    }

    /**
     * Entries are split into batches of 128, and only the last batch can carry the end flag. For
     * example, 300 entries go as 128, 128 and 44, with the flag on the 44. An empty list sends a
     * bare end marker only when snapshotEnd is set.
     */
    private static void sendBatches(ServerPlayer player, List<BloodPoolBatchSyncPacket.Entry> entries,
            boolean snapshotEnd) {
        if (entries.isEmpty()) {
            if (snapshotEnd) {
                ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(List.of(), List.of(), true));
            }
            return;
        }
        for (int start = 0; start < entries.size(); start += 128) {
            int end = Math.min(start + 128, entries.size());
            ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(entries.subList(start, end),
                    List.of(), snapshotEnd && end == entries.size()));
        }
    }

    /**
     * Removal ids go in batches of 512, never flagged as a snapshot end. An empty list sends
     * nothing.
     */
    private static void sendRemovalBatches(ServerPlayer player, List<Long> removals) {
        for (int start = 0; start < removals.size();
                start += 512) {
            int end = Math.min(start + 512, removals.size());
            ObviLinNetwork.send(player, new BloodPoolBatchSyncPacket(List.of(),
                    removals.subList(start, end), false));
        }
    }

    private static boolean withinSyncRange(ServerPlayer player, ServerBloodPoolData.Pool pool) {
        // Inclusive, so a pool exactly 192 blocks away is still in range.
        return distanceSquared(player, pool) <= SYNC_RADIUS_SQUARED;
    }

    private static double distanceSquared(ServerPlayer player, ServerBloodPoolData.Pool pool) {
        double dx = player.m_20185_() - pool.x();
        double dy = player.m_20186_() - pool.y();
        double dz = player.m_20189_() - pool.z();
        return dx * dx + dy * dy + dz * dz;
    }

    private record SyncOrigin(double x, double y, double z) {
        private double distanceSquared(ServerPlayer player) {
            double dx = player.m_20185_() - x;
            double dy = player.m_20186_() - y;
            double dz = player.m_20189_() - z;
            return dx * dx + dy * dy + dz * dz;
        }
    }

}
