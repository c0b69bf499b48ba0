/*
 * Keeps the blood pools of one server level, writes them into a tag tree and restores them with
 * clamped values. A deposit joins the closest pool on the same face within a small radius or opens
 * a new one, subject to a per-chunk cap that may evict a weaker pool; evicted ids wait in a queue
 * for drainEvictions. Each weather call visits one of four shards to age, dilute and remove pools,
 * while refreshFire or refreshFireNear record burning changes that the next tickFire reports and
 * advances. Block changes go through queueSupportCheck, after which checkChangedSupports drops
 * pools that lost their surface. Every pool in the main map also sits in the spatial, chunk and
 * shard indexes, and each removal path clears those entries too.
 */
package com.obvilin.blood;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public final class ServerBloodPoolData extends SavedData {
    private static final String DATA_NAME = "iron_and_blood_blood_pools";
    /**
     * Squared limit on the in-plane distance for merging, so a deposit joins a pool at most 0.3
     * blocks away along the surface.
     */
    private static final double MERGE_RADIUS_SQR = 0.09;
    /**
     * Largest distance along the normal for merging on an up face; wall faces use the far tighter
     * value below, so wall pools merge only when they lie almost in the same plane.
     */
    private static final double MERGE_HEIGHT_TOLERANCE = 1.25;
    private static final double WALL_PERPENDICULAR_TOLERANCE = 0.08;
    /**
     * Upper bound on a pool's deposits; load clamps saved values into 1 to this, and deposit
     * clamps the caller's maxDeposits to it.
     */
    private static final int MAX_DEPOSITS = 45;
    /**
     * Once a chunk holds this many pools, makeRoomFor must evict one before another pool can be
     * created there.
     */
    private static final int MAX_POOLS_PER_CHUNK = 96;
    /**
     * Must match the four maps built in weatherShards, since pools pick a shard by id modulo this
     * count.
     */
    private static final int WEATHER_SHARDS = 4;
    /**
     * Minimum gap between sky probes of one pool, before the per-pool jitter of up to 199 ticks is
     * added.
     */
    private static final long SKY_RECHECK_TICKS = 1_200L;
    /**
     * Weather flags the data as changed when the outdoor age crosses a multiple of this, not on
     * every increase.
     */
    private static final long OUTDOOR_AGE_SAVE_INTERVAL_TICKS = 1_200L;
    /**
     * Main store keyed by pool id, in insertion order, which is also the order save writes. Pools
     * must never be added or removed here without the matching index or unindex call.
     */
    private final Map<Long, Pool> pools = new LinkedHashMap<>();
    /**
     * Each pool lives in the map at id modulo WEATHER_SHARDS, so a pool with id 6 is in shard 2.
     */
    private final List<LinkedHashMap<Long, Pool>> weatherShards = List.of(
            new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>(), new LinkedHashMap<>());
    /**
     * One-block cells keyed by floored coordinates, used to find merge and fire candidates without
     * scanning every pool.
     */
    private final Map<BucketKey, List<Pool>> spatialIndex = new HashMap<>();
    /**
     * Pools grouped by packed chunk key; backs the per-chunk cap and the chunks queued for support
     * checks.
     */
    private final Map<Long, List<Pool>> chunkIndex = new HashMap<>();
    /**
     * Ids of pools removed by eviction or discardUnsupported, held until drainEvictions hands them
     * out.
     */
    private final List<Long> pendingEvictions = new ArrayList<>();
    /**
     * Only pools currently marked burning, so tickFire does not scan the whole store.
     */
    private final Map<Long, Pool> burningPools = new LinkedHashMap<>();
    /**
     * Pools whose burning state flipped since the last tickFire, each reported there once.
     */
    private final Map<Long, Pool> pendingFireChanges = new LinkedHashMap<>();
    /**
     * Chunk keys near changed blocks that still hold pools, consumed and cleared by
     * checkChangedSupports.
     */
    private final Set<Long> pendingSupportChunks = new HashSet<>();
    /**
     * Next id to hand out; load raises it past every restored id so new pools never reuse one.
     */
    private long nextId = 1;

    /**
     * Returns the shared instance for the level through m_164861_, passing load for stored data
     * and the no-argument constructor otherwise.
     */
    public static ServerBloodPoolData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ServerBloodPoolData::load, ServerBloodPoolData::new, DATA_NAME);
    }

    public static ServerBloodPoolData load(CompoundTag root) {
        ServerBloodPoolData data = new ServerBloodPoolData();
        // A missing or non-positive saved counter still starts ids at 1.
        data.nextId = Math.max(1, root.m_128454_("NextId"));
        ListTag list = root.m_128437_("Pools", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            long id = tag.m_128454_("Id");
            double x = tag.m_128459_("X");
            double y = tag.m_128459_("Y");
            double z = tag.m_128459_("Z");
            // Clamped so a damaged value stays within 1 to MAX_DEPOSITS; for example 0 becomes 1
            // and 60 becomes 45.
            int deposits = Math.max(1, Math.min(MAX_DEPOSITS, tag.m_128451_("Deposits")));
            float dilution = Math.max(0.0F, Math.min(1.0F, tag.m_128457_("Dilution")));
            boolean legacyOnly = tag.m_128471_("LegacyOnly");
            // A missing face defaults to UP, and a saved DOWN is turned into UP just below, the
            // same rule deposit applies.
            Direction face = tag.m_128425_("Face", 1)
                    ? Direction.m_122376_(tag.m_128445_("Face"))
                    : Direction.UP;
            if (face == Direction.DOWN) {
                face = Direction.UP;
            }
            // NaN means no orientation was set; a stored infinity is also turned into NaN below.
            float orientation = tag.m_128425_("Orientation", 5)
                    ? tag.m_128457_("Orientation")
                    : Float.NaN;
            // Missing or negative exposure reads as 0.
            long outdoorTicks = tag.m_128425_("OutdoorTicks", 4)
                    ? Math.max(0L, tag.m_128454_("OutdoorTicks"))
                    : 0L;
            boolean sky = tag.m_128471_("SkyExposed");
            // A lifecycle time of 0 makes the first weather visit assume one full shard cycle of
            // elapsed time.
            long lifecycleTime = tag.m_128425_("LifecycleTime", 4)
                    ? Math.max(0L, tag.m_128454_("LifecycleTime"))
                    : 0L;
            long expiresAt = Long.MAX_VALUE;
            if (!Float.isFinite(orientation)) {
                orientation = Float.NaN;
            }
            // Entries with a non-positive id, a non-finite coordinate or a dilution already
            // counted as vanished are skipped, not repaired.
            if (id > 0 && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && !BloodPoolWeatheringPolicy.vanished(dilution)) {
                Pool pool = new Pool(
                        id, x, y, z, deposits, dilution, legacyOnly, face,
                        orientation, expiresAt, outdoorTicks, sky, lifecycleTime);
                // Replaces the value the constructor derived from lifecycleTime; -1 marks an
                // unknown deposit time that weather later sets to the current time.
                pool.lastDepositGameTime = tag.m_128425_("LastDepositTime", 4)
                        ? Math.max(0L, tag.m_128454_("LastDepositTime"))
                        : -1L;
                // Burn progress is kept between 0 and BloodPoolFirePolicy.VANISH_TICKS; the
                // burning flag itself is not stored, so it starts false after load.
                pool.burnTicks = Math.max(0, Math.min(BloodPoolFirePolicy.VANISH_TICKS, tag.m_128451_("BurnTicks")));
                // A support is rebuilt only when its plane value exists and is finite; otherwise
                // the pool loads without one and attachSupport may set it later.
                if (tag.m_128425_("SupportPlane", 6) && Double.isFinite(tag.m_128459_("SupportPlane"))) {
                    pool.support = new BloodSurfaceSupportPolicy.Surface(
                            new BlockPos(tag.m_128451_("SupportX"), tag.m_128451_("SupportY"), tag.m_128451_("SupportZ")),
                            tag.m_128459_("SupportPlane"));
                }
                // A pool whose burn count reached the vanish limit is not restored.
                if (pool.burnTicks < BloodPoolFirePolicy.VANISH_TICKS) {
                    data.pools.put(id, pool);
                    data.index(pool);
                    // Keeps nextId above the largest restored id; with ids 3 and 9 on disk and a
                    // saved counter of 5, it ends at 10.
                    data.nextId = Math.max(data.nextId, id + 1);
                }
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag root) {
        root.m_128356_("NextId", nextId);
        ListTag list = new ListTag();
        for (Pool pool : pools.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128356_("Id", pool.id);
            tag.m_128347_("X", pool.x);
            tag.m_128347_("Y", pool.y);
            tag.m_128347_("Z", pool.z);
            tag.m_128405_("Deposits", pool.deposits);
            tag.m_128350_("Dilution", pool.dilution);
            tag.m_128405_("BurnTicks", pool.burnTicks);
            if (pool.support != null) {
                tag.m_128405_("SupportX", pool.support.block().m_123341_());
                tag.m_128405_("SupportY", pool.support.block().m_123342_());
                tag.m_128405_("SupportZ", pool.support.block().m_123343_());
                tag.m_128347_("SupportPlane", pool.support.plane());
            }
            tag.m_128350_("Scale", pool.scale());
            tag.m_128379_("LegacyOnly", pool.legacyOnly);
            tag.m_128344_("Face", (byte) pool.surfaceFace.m_122411_());
            // A NaN orientation is left out, so load reads it back as NaN through its missing-key
            // branch.
            if (Float.isFinite(pool.orientation)) {
                tag.m_128350_("Orientation", pool.orientation);
            }
            tag.m_128356_("ExpiresAt", pool.expiresAt);
            tag.m_128356_("OutdoorTicks", pool.outdoorExposureTicks);
            tag.m_128379_("SkyExposed", pool.skyExposed);
            tag.m_128356_("LifecycleTime", pool.lifecycleGameTime);
            // The -1 sentinel is omitted; load maps a missing key back to -1.
            if (pool.lastDepositGameTime >= 0L) {
                tag.m_128356_("LastDepositTime", pool.lastDepositGameTime);
            }
            list.add(tag);
        }
        root.m_128365_("Pools", list);
        return root;
    }

    /**
     * Each shorter overload fills in one default and passes to the next: scale 1.0, not
     * legacy-only, face UP, no orientation, expiresAt of Long.MAX_VALUE, maxDeposits of
     * MAX_DEPOSITS and gameTime 0.
     */
    public Pool deposit(double x, double y, double z, int amount) {
        return deposit(x, y, z, amount, 1.0F);
    }

    public Pool deposit(double x, double y, double z, int amount, float scale) {
        return deposit(x, y, z, amount, scale, false);
    }

    public Pool deposit(double x, double y, double z, int amount, float scale, boolean legacyOnly) {
        return deposit(x, y, z, amount, scale, legacyOnly, Direction.UP, Float.NaN);
    }

    public Pool deposit(
            double x,
            double y,
            double z,
            int amount,
            float scale,
            boolean legacyOnly,
            Direction surfaceFace) {
        return deposit(x, y, z, amount, scale, legacyOnly, surfaceFace, Float.NaN);
    }

    public Pool deposit(
            double x,
            double y,
            double z,
            int amount,
            float scale,
            boolean legacyOnly,
            Direction surfaceFace,
            float orientation) {
        return deposit(
                x, y, z, amount, scale, legacyOnly, surfaceFace, orientation,
                Long.MAX_VALUE, MAX_DEPOSITS);
    }

    public Pool deposit(
            double x,
            double y,
            double z,
            int amount,
            float scale,
            boolean legacyOnly,
            Direction surfaceFace,
            float orientation,
            long expiresAt) {
        return deposit(
                x, y, z, amount, scale, legacyOnly, surfaceFace, orientation,
                expiresAt, MAX_DEPOSITS);
    }

    public Pool deposit(
            double x,
            double y,
            double z,
            int amount,
            float scale,
            boolean legacyOnly,
            Direction surfaceFace,
            float orientation,
            long expiresAt,
            int maxDeposits) {
        return deposit(
                x, y, z, amount, scale, legacyOnly, surfaceFace, orientation,
                expiresAt, maxDeposits, 0L);
    }

    /**
     * Merges the deposit into the closest matching pool or creates a new one and returns that
     * pool, or null when the chunk is full and no pool could be evicted. Calls m_77762_ whenever
     * it returns a pool.
     */
    public Pool deposit(
            double x,
            double y,
            double z,
            int amount,
            float scale,
            boolean legacyOnly,
            Direction surfaceFace,
            float orientation,
            long expiresAt,
            int maxDeposits,
            long gameTime) {
        // The amount is at least 1 and at most the contribution cap; amount 20 with maxDeposits 8
        // adds only 8, and amount 0 adds 1.
        int requestedAmount = Math.max(1, amount);
        int contributionCap = Math.max(1, Math.min(MAX_DEPOSITS, maxDeposits));
        int added = Math.min(requestedAmount, contributionCap);
        // A null or DOWN face is stored as UP, so matching below compares against UP.
        Direction face = surfaceFace == null || surfaceFace == Direction.DOWN
                ? Direction.UP
                : surfaceFace;
        float requestedOrientation = Float.isFinite(orientation) ? orientation : Float.NaN;
        Pool nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Candidates come from the cells around the point; the checks below decide which of them
        // may merge.
        for (Pool pool : nearbyPools(x, y, z)) {
            double dx = pool.x - x;
            double dy = pool.y - y;
            double dz = pool.z - z;
            // Pools on different faces never merge, even when their centres coincide.
            if (pool.surfaceFace != face) {
                continue;
            }
            // Distance within the surface plane and distance along its normal
            double planar = switch (face.m_122434_()) {
                case X -> dy * dy + dz * dz;
                case Y -> dx * dx + dz * dz;
                case Z -> dx * dx + dy * dy;
            };
            double normal = switch (face.m_122434_()) {
                case X -> Math.abs(dx);
                case Y -> Math.abs(dy);
                case Z -> Math.abs(dz);
            };
            // On UP the normal is the y offset. A pool at (10.0, 64.0, 10.0) and a deposit at
            // (10.2, 64.5, 10.1) give planar 0.05 and normal 0.5, within 0.09 and 1.25, so they
            // merge; on an EAST wall the x offset of 0.2 would exceed 0.08.
            double maxNormal = face == Direction.UP
                    ? MERGE_HEIGHT_TOLERANCE
                    : WALL_PERPENDICULAR_TOLERANCE;
            // Among all candidates the smallest in-plane distance wins; ties keep the first one
            // found.
            if (planar <= MERGE_RADIUS_SQR && normal <= maxNormal && planar < nearestDistance) {
                nearest = pool;
                nearestDistance = planar;
            }
        }
        if (nearest == null) {
            // Only a new pool counts against the chunk cap; merging never triggers eviction.
            if (!makeRoomFor(x, z, added, legacyOnly)) {
                return null;
            }
            // A fresh pool starts undiluted, with no outdoor age and sky state false; with
            // gameTime 0 its deposit time is -1 until weather sets it.
            nearest = new Pool(
                    nextId++, x, y, z, added, 0.0F, legacyOnly, face,
                    requestedOrientation, expiresAt, 0L, false, Math.max(0L, gameTime));
            pools.put(nearest.id, nearest);
            index(nearest);
        } else {
            // The cap limits how far this deposit can raise the pool but never lowers a pool
            // already above it. With 3 deposits, cap 10 and 5 added the result is 8; starting from
            // 8 it is 10; from 40 it stays 40.
            int baseline = Math.max(nearest.deposits, contributionCap);
            nearest.deposits = Math.min(baseline, nearest.deposits + added);
            // Dilution is recomputed by BloodPoolWeatheringPolicy from the old value and the added
            // amount, and the outdoor age restarts.
            nearest.dilution = BloodPoolWeatheringPolicy.refreshedByDeposit(
                    nearest.dilution, added);
            nearest.outdoorExposureTicks = 0L;
            // Restarting the lifecycle time makes the next weather visit count elapsed time from
            // this deposit.
            nearest.lifecycleGameTime = Math.max(0L, gameTime);
            // A gameTime of 0 stores the -1 sentinel, leaving the deferred-lifetime clock to
            // weather.
            nearest.lastDepositGameTime = gameTime > 0L ? gameTime : -1L;
            // Legacy-only status sticks once any deposit sets it, which also ranks the pool as
            // stronger in makeRoomFor.
            nearest.legacyOnly = nearest.legacyOnly || legacyOnly;
            // The first finite orientation is kept; later deposits do not turn an oriented pool.
            if (!Float.isFinite(nearest.orientation) && Float.isFinite(requestedOrientation)) {
                nearest.orientation = requestedOrientation;
            }
            // The later expiry wins, so a merge never shortens the pool's expiry.
            nearest.expiresAt = Math.max(nearest.expiresAt, expiresAt);
        }
        m_77762_();
        return nearest;
    }

    /**
     * Returns a copy, so callers may iterate while deposits or weather change the store.
     */
    public Collection<Pool> pools() {
        return List.copyOf(pools.values());
    }

    /**
     * Hands each queued id out once; an empty shared list is returned when nothing is queued.
     */
    public List<Long> drainEvictions() {
        if (pendingEvictions.isEmpty()) {
            return List.of();
        }
        List<Long> drained = List.copyOf(pendingEvictions);
        pendingEvictions.clear();
        return drained;
    }

    /**
     * Runs weather with no deferred lifetime, so no pool is removed for age since its last
     * deposit.
     */
    public List<WeatheringChange> weather(
            WeatherProbe probe,
            long gameTime,
            int intervalTicks) {
        return weather(probe, gameTime, intervalTicks, 0L);
    }

    public List<WeatheringChange> weather(
            WeatherProbe probe,
            long gameTime,
            int intervalTicks,
            long deferredLifetimeTicks) {
        // The default support probe reports an unavailable check, so attachSupport leaves every
        // pool in place.
        return weather(
                probe,
                gameTime,
                intervalTicks,
                deferredLifetimeTicks,
                pool -> new BloodSurfaceSupportPolicy.Check(false, null));
    }

    /**
     * Processes one shard: drops pools that lost support or outlived the deferred lifetime,
     * refreshes fire and sky state, adds outdoor age, advances dilution and removes vanished
     * pools. Returns a change for each removed pool and each pool whose dilution moved.
     */
    public List<WeatheringChange> weather(
            WeatherProbe probe,
            long gameTime,
            int intervalTicks,
            long deferredLifetimeTicks,
            SupportProbe supportProbe) {
        List<WeatheringChange> changes = new ArrayList<>();
        // An interval below 1 is treated as 1 so the division below stays defined.
        int ticks = Math.max(1, intervalTicks);
        // Each call processes one shard, so every pool is visited once per WEATHER_SHARDS intervals
        int shard = Math.floorMod(gameTime / ticks, WEATHER_SHARDS);
        boolean dirty = false;
        Iterator<Pool> iterator = weatherShards.get(shard).values().iterator();
        while (iterator.hasNext()) {
            Pool pool = iterator.next();
            // The probe runs for every pool in the shard; an available check with no surface
            // removes the pool at once.
            BloodSurfaceSupportPolicy.Check support = supportProbe.check(pool);
            if (support.available() && support.surface() == null) {
                // Removal goes through the iterator so the shard map is not changed under it, and
                // unindexSpatialAndChunk clears only the other indexes.
                iterator.remove();
                pools.remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
                continue;
            }
            attachSupport(pool, support);
            // An unknown or future deposit time restarts the deferred-lifetime clock at the
            // current time, so a freshly loaded pool gets a full deferred lifetime.
            if (pool.lastDepositGameTime < 0L || pool.lastDepositGameTime > gameTime) {
                pool.lastDepositGameTime = Math.max(0L, gameTime);
                dirty = true;
            }
            // With deferredLifetimeTicks of 6000 and a deposit at 1000, the pool is removed at its
            // first visit on or after 7000.
            if (deferredLifetimeTicks > 0L
                    && gameTime - pool.lastDepositGameTime >= deferredLifetimeTicks) {
                iterator.remove();
                pools.remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
                continue;
            }
            long previousOutdoorTicks = pool.outdoorExposureTicks;
            // Elapsed time since the last visit or deposit; when the lifecycle time is 0, the
            // interval times WEATHER_SHARDS is assumed. A clock that runs backwards yields 0.
            long elapsed = pool.lifecycleGameTime > 0L
                    ? Math.max(0L, gameTime - pool.lifecycleGameTime)
                    : (long) ticks * WEATHER_SHARDS;
            pool.lifecycleGameTime = Math.max(0L, gameTime);
            // The probe is told whether a sky check is due, and exposedToSky is only read in that
            // case.
            boolean refreshSky = gameTime >= pool.nextSkyCheckGameTime;
            Exposure exposure = probe.exposure(pool, refreshSky);
            // Fire follows the probe only when its result is available; an unavailable result
            // counts as no fire.
            refreshFire(pool, exposure.available() && exposure.touchingFire(), gameTime);
            if (exposure.available() && refreshSky) {
                boolean previousSky = pool.skyExposed;
                pool.skyExposed = exposure.exposedToSky();
                // Per-pool jitter spreads sky rechecks over time
                pool.nextSkyCheckGameTime = gameTime + SKY_RECHECK_TICKS
                        + Math.floorMod(pool.id * 37L, 200L);
                // Only a real change of sky state marks the data changed.
                dirty |= previousSky != pool.skyExposed;
            } else if (exposure.exposedToRain()) {
                dirty |= !pool.skyExposed;
                pool.skyExposed = true;
            }
            // Outdoor age only grows under sky and is held at OUTDOOR_VANISH_TICKS; saturatingAdd
            // guards the sum.
            if (pool.skyExposed && elapsed > 0L) {
                pool.outdoorExposureTicks = Math.min(
                        BloodPoolWeatheringPolicy.OUTDOOR_VANISH_TICKS,
                        saturatingAdd(pool.outdoorExposureTicks, elapsed));
            }

            float next = pool.dilution;
            if (exposure.available()) {
                // Four policy steps per visit match the four intervals since this shard last ran.
                for (int step = 0; step < WEATHER_SHARDS; step++) {
                    next = BloodPoolWeatheringPolicy.nextDilution(
                            next,
                            exposure.touchingWater(),
                            exposure.exposedToRain());
                }
            }
            // Dilution never falls below the level implied by outdoor age, so long exposure keeps
            // raising it even when the probe is unavailable.
            next = Math.max(
                    next,
                    BloodPoolWeatheringPolicy.outdoorDilution(pool.outdoorExposureTicks));
            // Saving is flagged when the age crosses a 1200-tick boundary; going from 1150 to 1250
            // does, from 1250 to 1300 does not.
            if (previousOutdoorTicks / OUTDOOR_AGE_SAVE_INTERVAL_TICKS
                    != pool.outdoorExposureTicks / OUTDOOR_AGE_SAVE_INTERVAL_TICKS) {
                dirty = true;
            }
            // Changes under 1e-6 are ignored: the pool keeps its old dilution and no change is
            // reported.
            if (Math.abs(next - pool.dilution) <= 1.0e-6F) {
                continue;
            }
            pool.dilution = next;
            // A pool whose dilution reached the vanish level is removed and reported as removed;
            // any other change is reported as an update.
            if (BloodPoolWeatheringPolicy.vanished(next)) {
                iterator.remove();
                pools.remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
            } else {
                changes.add(new WeatheringChange(pool, false));
            }
        }
        // m_77762_ runs when anything was reported or a stored value changed without a report,
        // such as sky state, outdoor age or a reset deposit time.
        if (!changes.isEmpty() || dirty) {
            m_77762_();
        }
        return changes;
    }

    /**
     * Records a change of burning state for a pool still held in the store, which the next
     * tickFire reports. A null pool, a pool no longer stored or an unchanged state leaves
     * everything as it was.
     */
    public void refreshFire(Pool pool, boolean burning, long gameTime) {
        if (pool == null || pools.get(pool.id) != pool || pool.burning == burning) {
            return;
        }
        pool.burning = burning;
        // The burn clock starts now, so tickFire adds no burn tick in this same game tick.
        pool.lastBurnGameTime = gameTime;
        if (burning) {
            burningPools.put(pool.id, pool);
        } else {
            burningPools.remove(pool.id);
        }
        pendingFireChanges.put(pool.id, pool);
    }

    /**
     * Returns false only when the check is available and found no surface, which callers treat as
     * removal. An unavailable check keeps the pool as it is, and a surface is stored only when the
     * pool has none, so the first one found stays.
     */
    public boolean attachSupport(Pool pool, BloodSurfaceSupportPolicy.Check support) {
        if (!support.available()) {
            return true;
        }
        if (support.surface() == null) {
            return false;
        }
        if (pool.support == null) {
            pool.support = support.surface();
            m_77762_();
        }
        return true;
    }

    /**
     * Queues the chunk of the changed block and its eight neighbours, but only those that hold
     * pools, so checkChangedSupports can re-test them.
     */
    public void queueSupportCheck(BlockPos changed) {
        int chunkX = changed.m_123341_() >> 4;
        int chunkZ = changed.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // Multiplying back by 16 gives a coordinate that chunkKey maps to the same chunk;
                // for a block at x = -5, chunkX is -1 and -16.0 maps back to -1.
                long key = chunkKey((chunkX + dx) * 16.0, (chunkZ + dz) * 16.0);
                if (chunkIndex.containsKey(key)) {
                    pendingSupportChunks.add(key);
                }
            }
        }
    }

    /**
     * Re-tests every pool in the queued chunks and removes those whose check is available but
     * finds no surface. Removed pools are returned as removals but are not added to
     * pendingEvictions.
     */
    public List<WeatheringChange> checkChangedSupports(SupportProbe supportProbe) {
        // Pools are copied into a list first because the removals below edit the chunk lists.
        List<Pool> candidates = new ArrayList<>();
        for (long key : pendingSupportChunks) {
            candidates.addAll(chunkIndex.getOrDefault(key, List.of()));
        }
        pendingSupportChunks.clear();
        List<WeatheringChange> changes = new ArrayList<>();
        for (Pool pool : candidates) {
            if (!attachSupport(pool, supportProbe.check(pool))) {
                pools.remove(pool.id);
                // unindex also clears the shard entry here, since no shard iterator is open.
                unindex(pool);
                changes.add(new WeatheringChange(pool, true));
            }
        }
        if (!changes.isEmpty()) {
            m_77762_();
        }
        return changes;
    }

    /**
     * Removes the pool from every index and queues its id for drainEvictions; the id is queued
     * even if the pool was already gone.
     */
    public void discardUnsupported(Pool pool) {
        pools.remove(pool.id);
        unindex(pool);
        pendingEvictions.add(pool.id);
        m_77762_();
    }

    /**
     * Re-probes fire for every pool in the cells around a point, using the same neighbourhood as
     * merging.
     */
    public void refreshFireNear(
            double x,
            double y,
            double z,
            FireProbe probe,
            long gameTime) {
        for (Pool pool : nearbyPools(x, y, z)) {
            refreshFire(pool, probe.touchingFire(pool), gameTime);
        }
    }

    /**
     * Reports pending fire flips, then advances burning pools by at most one burn tick per game
     * tick, removing any that reach the vanish limit. The map keyed by id keeps one change per
     * pool, and later entries replace earlier ones, so a removal overrides a pending update.
     */
    public List<WeatheringChange> tickFire(FireProbe probe, long gameTime) {
        Map<Long, WeatheringChange> changes = new LinkedHashMap<>();
        for (Pool pool : pendingFireChanges.values()) {
            changes.put(pool.id, new WeatheringChange(pool, false));
        }
        pendingFireChanges.clear();
        Iterator<Pool> iterator = burningPools.values().iterator();
        boolean dirty = false;
        while (iterator.hasNext()) {
            Pool pool = iterator.next();
            // A pool no longer touching fire stops burning here without passing through
            // refreshFire.
            if (!probe.touchingFire(pool)) {
                iterator.remove();
                pool.burning = false;
                changes.put(pool.id, new WeatheringChange(pool, false));
                continue;
            }
            // No progress in the tick the fire started or in a repeated tick; if the clock went
            // backwards, the stored time drops to it so burning resumes on the next tick.
            if (gameTime <= pool.lastBurnGameTime) {
                if (gameTime < pool.lastBurnGameTime) {
                    pool.lastBurnGameTime = gameTime;
                }
                continue;
            }
            pool.lastBurnGameTime = gameTime;
            // Burn progress is saved, so it marks the data changed.
            pool.burnTicks++;
            dirty = true;
            if (pool.burnTicks >= BloodPoolFirePolicy.VANISH_TICKS) {
                // Removing through the iterator first means the later removal from burningPools in
                // unindex finds no entry, leaving the iteration intact.
                iterator.remove();
                pools.remove(pool.id);
                unindex(pool);
                changes.put(pool.id, new WeatheringChange(pool, true));
            } else if (pool.burnTicks % 10 == 0) {
                changes.put(pool.id, new WeatheringChange(pool, false));
            }
        }
        if (dirty) {
            m_77762_();
        }
        return List.copyOf(changes.values());
    }

    /**
     * Adds without passing Long.MAX_VALUE and treats a negative start as 0; Long.MAX_VALUE - 5
     * plus 10 gives Long.MAX_VALUE, and -3 plus 4 gives 4.
     */
    private static long saturatingAdd(long value, long delta) {
        if (delta <= 0L) {
            return Math.max(0L, value);
        }
        return value >= Long.MAX_VALUE - delta
                ? Long.MAX_VALUE
                : Math.max(0L, value) + delta;
    }

    @FunctionalInterface
    public interface WeatherProbe {
        /**
         * needsSkyExposure is true only when the pool's sky recheck is due.
         */
        Exposure exposure(Pool pool, boolean needsSkyExposure);
    }

    @FunctionalInterface
    public interface FireProbe {
        /**
         * Used by refreshFireNear and by tickFire to decide whether a burning pool keeps burning.
         */
        boolean touchingFire(Pool pool);
    }

    @FunctionalInterface
    public interface SupportProbe {
        /**
         * A check with available false leaves the pool untouched, while available with a null
         * surface removes it.
         */
        BloodSurfaceSupportPolicy.Check check(Pool pool);
    }

    /**
     * Probe result for one pool. When available is false, water, sky and fire values are ignored,
     * though exposedToRain still marks the pool as under sky.
     */
    public record Exposure(
            boolean touchingWater,
            boolean exposedToRain,
            boolean exposedToSky,
            boolean available,
            boolean touchingFire) {
        /**
         * Probes without fire data use this form, which reports no fire.
         */
        public Exposure(
                boolean touchingWater,
                boolean exposedToRain,
                boolean exposedToSky,
                boolean available) {
            this(touchingWater, exposedToRain, exposedToSky, available, false);
        }
    }

    /**
     * removed is true when the pool has left the store; otherwise its values changed and it is
     * still held.
     */
    public record WeatheringChange(Pool pool, boolean removed) {}

    /**
     * Collects pools from the 3 by 5 by 3 cells around the point. One cell sideways covers the 0.3
     * merge radius, and two cells up and down cover the 1.25 height tolerance: a deposit at y 64.0
     * can merge with a pool at y 62.8, which sits in cell 62.
     */
    private Iterable<Pool> nearbyPools(double x, double y, double z) {
        List<Pool> nearby = new ArrayList<>();
        int minBucketX = floorBucket(x);
        int minBucketY = floorBucket(y);
        int minBucketZ = floorBucket(z);
        for (int bx = -1; bx <= 1; bx++) {
            for (int by = -2; by <= 2; by++) {
                for (int bz = -1; bz <= 1; bz++) {
                    List<Pool> bucket = spatialIndex.get(
                            new BucketKey(minBucketX + bx, minBucketY + by, minBucketZ + bz));
                    if (bucket != null) {
                        nearby.addAll(bucket);
                    }
                }
            }
        }
        return nearby;
    }

    /**
     * Adds the pool to all three indexes; cells and chunk keys stay valid for its whole life
     * because its position never changes.
     */
    private void index(Pool pool) {
        spatialIndex.computeIfAbsent(bucket(pool), ignored -> new ArrayList<>()).add(pool);
        chunkIndex.computeIfAbsent(chunkKey(pool.x, pool.z), ignored -> new ArrayList<>())
                .add(pool);
        weatherShards.get(Math.floorMod(pool.id, WEATHER_SHARDS)).put(pool.id, pool);
    }

    private void unindex(Pool pool) {
        unindexSpatialAndChunk(pool);
        weatherShards.get(Math.floorMod(pool.id, WEATHER_SHARDS)).remove(pool.id);
    }

    /**
     * Clears everything except the shard entry, for use while a shard iterator is open; also drops
     * any burning or pending fire state.
     */
    private void unindexSpatialAndChunk(Pool pool) {
        burningPools.remove(pool.id);
        pendingFireChanges.remove(pool.id);
        BucketKey key = bucket(pool);
        List<Pool> bucket = spatialIndex.get(key);
        if (bucket != null) {
            bucket.remove(pool);
            // Empty cells are dropped so the map does not keep every position ever used.
            if (bucket.isEmpty()) {
                spatialIndex.remove(key);
            }
        }
        long chunk = chunkKey(pool.x, pool.z);
        List<Pool> chunkPools = chunkIndex.get(chunk);
        if (chunkPools != null) {
            chunkPools.remove(pool);
            // Dropping empty chunk lists keeps queueSupportCheck from queueing chunks with no
            // pools.
            if (chunkPools.isEmpty()) {
                chunkIndex.remove(chunk);
            }
        }
    }

    /**
     * Returns true when a new pool may be created at x, z, evicting the weakest pool of a full
     * chunk if needed. Refuses when every pool there is legacy-only and the newcomer is not, or
     * when the newcomer has fewer deposits than the weakest. If the weakest non-legacy pool has 4
     * deposits, 3 incoming are refused and 4 evict it.
     */
    private boolean makeRoomFor(
            double x,
            double z,
            int incomingDeposits,
            boolean legacyOnly) {
        List<Pool> chunkPools = chunkIndex.get(chunkKey(x, z));
        if (chunkPools == null || chunkPools.size() < MAX_POOLS_PER_CHUNK) {
            return true;
        }
        // Non-legacy pools are evicted first, then those with fewer deposits, then the oldest
        Pool weakest = chunkPools.stream()
                .min((first, second) -> {
                    int legacy = Boolean.compare(first.legacyOnly, second.legacyOnly);
                    if (legacy != 0) {
                        return legacy;
                    }
                    int strength = Integer.compare(first.deposits, second.deposits);
                    return strength != 0 ? strength : Long.compare(first.id, second.id);
                })
                .orElse(null);
        if (weakest == null) {
            return true;
        }
        if ((!legacyOnly && weakest.legacyOnly) || incomingDeposits < weakest.deposits) {
            return false;
        }
        pools.remove(weakest.id);
        unindex(weakest);
        // The caller learns of the eviction only through drainEvictions.
        pendingEvictions.add(weakest.id);
        m_77762_();
        return true;
    }

    private static BucketKey bucket(Pool pool) {
        return new BucketKey(
                floorBucket(pool.x),
                floorBucket(pool.y),
                floorBucket(pool.z));
    }

    /**
     * Math.floor keeps negative coordinates in the right cell: -0.5 maps to -1, not 0.
     */
    private static int floorBucket(double value) {
        return (int) Math.floor(value);
    }

    /**
     * Shifting the floored block coordinate right by 4 gives the chunk index, rounding negatives
     * down, so -1 stays -1. The two 32-bit indexes are packed into one long, x in the high half
     * and z in the low half.
     */
    private static long chunkKey(double x, double z) {
        long chunkX = floorBucket(x) >> 4;
        long chunkZ = floorBucket(z) >> 4;
        return (chunkX & 0xffff_ffffL) << 32 | (chunkZ & 0xffff_ffffL);
    }

    private record BucketKey(int x, int y, int z) {
    }

    /**
     * Mutable state of one pool. Id, position and face are final because the spatial, chunk and
     * shard indexes are keyed from them; the other fields change through deposit, weather and fire
     * handling in the outer class.
     */
    public static final class Pool {
        private final long id;
        private final double x;
        private final double y;
        private final double z;
        private int deposits;
        private float dilution;
        private boolean legacyOnly;
        private final Direction surfaceFace;
        private float orientation;
        private long expiresAt;
        private long outdoorExposureTicks;
        private boolean skyExposed;
        private long lifecycleGameTime;
        /**
         * -1 when no deposit time is known.
         */
        private long lastDepositGameTime;
        private long nextSkyCheckGameTime;
        /**
         * Burn progress toward BloodPoolFirePolicy.VANISH_TICKS; saved, unlike burning.
         */
        private int burnTicks;
        private boolean burning;
        /**
         * Game time of the last burn step or state change, used to add at most one burn tick per
         * game tick.
         */
        private long lastBurnGameTime;
        /**
         * First surface attached to the pool, or null until one is found.
         */
        private BloodSurfaceSupportPolicy.Surface support;

        /**
         * The deferred-lifetime clock starts at the lifecycle time, or at the first weather visit when
         * that is 0. A zero next sky check forces a sky probe on the first weather visit.
         */
        private Pool(
                long id,
                double x,
                double y,
                double z,
                int deposits,
                float dilution,
                boolean legacyOnly,
                Direction surfaceFace,
                float orientation,
                long expiresAt,
                long outdoorExposureTicks,
                boolean skyExposed,
                long lifecycleGameTime) {
            this.id = id;
            this.x = x;
            this.y = y;
            this.z = z;
            this.deposits = deposits;
            this.dilution = dilution;
            this.legacyOnly = legacyOnly;
            this.surfaceFace = surfaceFace;
            this.orientation = orientation;
            this.expiresAt = expiresAt;
            this.outdoorExposureTicks = Math.max(0L, outdoorExposureTicks);
            this.skyExposed = skyExposed;
            this.lifecycleGameTime = Math.max(0L, lifecycleGameTime);
            this.lastDepositGameTime = lifecycleGameTime > 0L ? lifecycleGameTime : -1L;
            this.nextSkyCheckGameTime = 0L;
        }

        public long id() {
            return id;
        }

        public double x() {
            return x;
        }

        public double y() {
            return y;
        }

        public double z() {
            return z;
        }

        public int deposits() {
            return deposits;
        }

        public float dilution() {
            return dilution;
        }

        public int burnTicks() {
            return burnTicks;
        }

        public boolean burning() {
            return burning;
        }

        public BloodSurfaceSupportPolicy.Surface support() {
            return support;
        }

        /**
         * Always 1.0; save writes this value as Scale.
         */
        public float scale() {
            return 1.0F;
        }

        public boolean legacyOnly() {
            return legacyOnly;
        }

        public Direction surfaceFace() {
            return surfaceFace;
        }

        public float orientation() {
            return orientation;
        }
    }
}
