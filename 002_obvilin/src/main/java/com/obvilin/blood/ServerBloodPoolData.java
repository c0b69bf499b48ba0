/*
 * Keeps a per-level persistent registry of blood pools and answers placement, lookup, weathering,
 * fire and cleanup requests against it. Each pool sits in the master `pools` map and is mirrored
 * into several indexes: one-block spatial buckets for merging nearby deposits, chunk lists for
 * range queries and per-chunk caps, four weathering shards, twenty maintenance shards, and fire
 * and support queues. Insertion goes through `index` and removal through `unindex` or
 * `unindexSpatialAndChunk`, so the indexes stay consistent with `pools`. Callers pass small probe
 * interfaces that report world state (exposure, fire, support, player proximity, loading), so the
 * class never reads the level itself. Most mutating paths return `WeatheringChange` records or
 * queued eviction ids that callers can forward elsewhere.
 */
package com.obvilin.blood;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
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
     * Squared merge distance within the surface plane, so a new deposit joins an existing pool
     * only within 0.3 blocks of it (0.3 × 0.3 = 0.09).
     */
    private static final double MERGE_RADIUS_SQR = 0.09D;
    /**
     * Vertical gap allowed between a floor pool and a new floor deposit; it spans more than one
     * block, which is why `nearbyPools` scans two buckets up and down.
     */
    private static final double MERGE_HEIGHT_TOLERANCE = 1.25D;
    /**
     * Wall pools must lie almost exactly in the same plane to merge, unlike the looser floor
     * tolerance.
     */
    private static final double WALL_PERPENDICULAR_TOLERANCE = 0.08D;
    /**
     * Upper bound on a pool's deposit count; it clamps loaded values, caller caps and single large
     * deposits.
     */
    private static final int MAX_DEPOSITS = 45;
    /**
     * Once a chunk column holds this many pools at any height, `makeRoomFor` must evict one before
     * a new pool is created there.
     */
    private static final int MAX_POOLS_PER_CHUNK = 96;
    /**
     * Number of weathering shards; `weather` processes one per interval, so each pool is weathered
     * once every four intervals.
     */
    private static final int WEATHER_SHARDS = 4;
    /**
     * 1200 ticks between sky-exposure rechecks, plus a per-pool jitter of 0–199 ticks.
     */
    private static final long SKY_RECHECK_TICKS = 20L * 60L;
    /**
     * Outdoor age only forces persistence when it crosses a multiple of 1200 ticks, not on every
     * tick of growth.
     */
    private static final long OUTDOOR_AGE_SAVE_INTERVAL_TICKS = 20L * 60L;
    /**
     * Used for dormant pools: with `available` false, weathering skips dilution steps, sky refresh
     * and fire.
     */
    private static final Exposure UNAVAILABLE_EXPOSURE = new Exposure(false, false, false, false);

    /**
     * Master map from id to pool; its insertion order is the order in which pools are saved and
     * copied by `pools()`.
     */
    private final Map<Long, Pool> pools = new LinkedHashMap<>();
    /**
     * Pools are placed by id modulo 4; `weather` iterates one shard per call and can remove
     * through the shard's iterator.
     */
    private final List<LinkedHashMap<Long, Pool>> weatherShards = List.of(
            new LinkedHashMap<>(),
            new LinkedHashMap<>(),
            new LinkedHashMap<>(),
            new LinkedHashMap<>());
    /**
     * One-block cells keyed by floored coordinates; used only to find merge candidates around a
     * deposit point.
     */
    private final Map<BucketKey, List<Pool>> spatialIndex = new HashMap<>();
    /**
     * Chunk-column lists keyed by `chunkKey`; they serve `nearbySnapshot`, support-check queuing
     * and the per-chunk cap.
     */
    private final Map<Long, List<Pool>> chunkIndex = new HashMap<>();
    /**
     * Ids evicted to make room or discarded for lost support, held until `drainEvictions` hands
     * them out.
     */
    private final List<Long> pendingEvictions = new ArrayList<>();
    /**
     * Pools currently marked burning; `tickFire` advances only these.
     */
    private final Map<Long, Pool> burningPools = new LinkedHashMap<>();
    /**
     * Pools whose burning flag flipped since the last `tickFire`, so that call can report them
     * once.
     */
    private final Map<Long, Pool> pendingFireChanges = new LinkedHashMap<>();
    /**
     * Chunk keys near changed blocks; `checkChangedSupports` consumes and clears them.
     */
    private final Set<Long> pendingSupportChunks = new HashSet<>();
    /**
     * Twenty shards keyed by id modulo 20, filled in the constructor; `cleanupAbandoned` visits
     * the one matching the current tick modulo 20.
     */
    private final List<Map<Long, Pool>> maintenanceShards = new ArrayList<>();
    /** Measurement-only counters; never affect gameplay. */
    private long snapshotCandidates;
    private long maintenanceVisits;
    /**
     * Next id to hand out; it stays above every loaded id, so ids stay positive and unique.
     */
    private long nextId = 1L;

    public ServerBloodPoolData() {
        for (int i = 0; i < 20; i++) {
            maintenanceShards.add(new LinkedHashMap<>());
        }
    }

    /**
     * Looks up the data for this level under DATA_NAME, passing `load` and the no-argument
     * constructor as the two factories.
     */
    public static ServerBloodPoolData get(ServerLevel level) {
        return level.m_8895_().m_164861_(ServerBloodPoolData::load, ServerBloodPoolData::new, DATA_NAME);
    }

    /**
     * Rebuilds the registry from a compound tag, clamping each stored field and dropping entries
     * that are unusable or already burned out.
     */
    public static ServerBloodPoolData load(CompoundTag root) {
        ServerBloodPoolData data = new ServerBloodPoolData();
        // A missing or zero NextId reads as 1, so ids start at 1; it is raised further below past
        // any loaded id.
        data.nextId = Math.max(1L, root.m_128454_("NextId"));
        ListTag list = root.m_128437_("Pools", 10);
        for (int index = 0; index < list.size(); index++) {
            CompoundTag tag = list.m_128728_(index);
            long id = tag.m_128454_("Id");
            double x = tag.m_128459_("X");
            double y = tag.m_128459_("Y");
            double z = tag.m_128459_("Z");
            // Clamps deposits into 1..MAX_DEPOSITS; a missing value reads as 0 and becomes 1.
            int deposits = Math.max(1, Math.min(MAX_DEPOSITS, tag.m_128451_("Deposits")));
            float dilution = Math.max(0.0F, Math.min(1.0F, tag.m_128457_("Dilution")));
            boolean legacyOnly = tag.m_128471_("LegacyOnly");
            Direction surfaceFace = tag.m_128425_("Face", 1)
                    ? Direction.m_122376_(tag.m_128445_("Face")) : Direction.UP;
            if (surfaceFace == Direction.DOWN) {
                // Pools never sit on a ceiling; treat a saved DOWN face as a floor pool.
                surfaceFace = Direction.UP;
            }
            // Orientation is optional; when it is absent, or non-finite as checked below, NaN
            // marks it as unset.
            float orientation = tag.m_128425_("Orientation", 5)
                    ? tag.m_128457_("Orientation") : Float.NaN;
            long outdoorExposureTicks = tag.m_128425_("OutdoorTicks", 4)
                    ? Math.max(0L, tag.m_128454_("OutdoorTicks")) : 0L;
            boolean skyExposed = tag.m_128471_("SkyExposed");
            long lifecycleGameTime = tag.m_128425_("LifecycleTime", 4)
                    ? Math.max(0L, tag.m_128454_("LifecycleTime")) : 0L;
            // The saved expiry is ignored; loaded pools never expire by a fixed time.
            long expiresAt = Long.MAX_VALUE;
            if (!Float.isFinite(orientation)) {
                orientation = Float.NaN;
            }
            // Skips entries with a non-positive id, non-finite coordinates, or a dilution the
            // weathering policy already treats as vanished.
            if (id > 0L && Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && !BloodPoolWeatheringPolicy.vanished(dilution)) {
                Pool pool = new Pool(id, x, y, z, deposits, dilution, legacyOnly, surfaceFace,
                        orientation, expiresAt, outdoorExposureTicks, skyExposed, lifecycleGameTime);
                // Missing LastDepositTime or AbsentSince reads as -1, meaning unknown or present;
                // `weather` fills in a real deposit time later.
                pool.lastDepositGameTime = tag.m_128425_("LastDepositTime", 4)
                        ? Math.max(0L, tag.m_128454_("LastDepositTime")) : -1L;
                pool.absentSince = tag.m_128425_("AbsentSince", 4)
                        ? Math.max(-1L, tag.m_128454_("AbsentSince")) : -1L;
                // Burn progress is clamped to 0..100; 100 means fully burned.
                pool.burnTicks = Math.max(0, Math.min(100, tag.m_128451_("BurnTicks")));
                // Support is restored only when the plane value is stored and finite; otherwise it
                // stays null until a later support check attaches one.
                if (tag.m_128425_("SupportPlane", 6)
                        && Double.isFinite(tag.m_128459_("SupportPlane"))) {
                    pool.support = new BloodSurfaceSupportPolicy.Surface(new BlockPos(
                            tag.m_128451_("SupportX"), tag.m_128451_("SupportY"), tag.m_128451_("SupportZ")),
                            tag.m_128459_("SupportPlane"));
                }
                // A pool that had already burned out when saved is not restored.
                if (pool.burnTicks < 100) {
                    data.pools.put(id, pool);
                    data.index(pool);
                    // Keeps `nextId` ahead of every loaded id; for example, loaded ids 3 and 9
                    // give a `nextId` of at least 10.
                    data.nextId = Math.max(data.nextId, id + 1L);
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
            // Scale is always written as 1, matching `Pool.scale()`.
            tag.m_128350_("Scale", 1.0F);
            tag.m_128379_("LegacyOnly", pool.legacyOnly);
            tag.m_128344_("Face", (byte) pool.surfaceFace.m_122411_());
            if (Float.isFinite(pool.orientation)) {
                tag.m_128350_("Orientation", pool.orientation);
            }
            tag.m_128356_("ExpiresAt", pool.expiresAt);
            tag.m_128356_("OutdoorTicks", pool.outdoorExposureTicks);
            tag.m_128379_("SkyExposed", pool.skyExposed);
            tag.m_128356_("LifecycleTime", pool.lifecycleGameTime);
            // Negative sentinels are left out, so `load` reads them back as -1.
            if (pool.lastDepositGameTime >= 0L) {
                tag.m_128356_("LastDepositTime", pool.lastDepositGameTime);
            }
            if (pool.absentSince >= 0L) {
                tag.m_128356_("AbsentSince", pool.absentSince);
            }
            list.add(tag);
        }
        root.m_128365_("Pools", list);
        return root;
    }

    /**
     * These overloads fill in defaults (scale 1, non-legacy, floor face UP, no orientation, no
     * expiry, cap MAX_DEPOSITS, lifecycle time 0) and end in the full `deposit` below.
     */
    public Pool deposit(double x, double y, double z, int amount) {
        return deposit(x, y, z, amount, 1.0F);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale) {
        return deposit(x, y, z, amount, requestedScale, false);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly) {
        return deposit(x, y, z, amount, requestedScale, legacyOnly, Direction.UP, Float.NaN);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly,
                        Direction requestedFace) {
        return deposit(x, y, z, amount, requestedScale, legacyOnly, requestedFace, Float.NaN);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly,
                        Direction requestedFace, float requestedOrientation) {
        return deposit(x, y, z, amount, requestedScale, legacyOnly, requestedFace,
                requestedOrientation, Long.MAX_VALUE, MAX_DEPOSITS);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly,
                        Direction requestedFace, float requestedOrientation, long expiresAt) {
        return deposit(x, y, z, amount, requestedScale, legacyOnly, requestedFace,
                requestedOrientation, expiresAt, MAX_DEPOSITS);
    }

    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly,
                        Direction requestedFace, float requestedOrientation, long expiresAt, int maximumDeposits) {
        return deposit(x, y, z, amount, requestedScale, legacyOnly, requestedFace,
                requestedOrientation, expiresAt, maximumDeposits, 0L);
    }

    /**
     * Merges the deposit into the nearest matching pool on the same face, or creates a new pool if
     * there is room; returns null only when the chunk is full and nothing can be evicted.
     */
    public Pool deposit(double x, double y, double z, int amount, float requestedScale, boolean legacyOnly,
                        Direction requestedFace, float requestedOrientation, long expiresAt,
                        int maximumDeposits, long lifecycleGameTime) {
        // requestedScale is accepted for older callers but not stored; pools always report scale 1.
        int added = Math.max(1, amount);
        // Caller cap is clamped into 1..MAX_DEPOSITS; for example, amount 60 with maximumDeposits
        // 10 gives cap 10 and accepted 10.
        int contributionCap = Math.max(1, Math.min(MAX_DEPOSITS, maximumDeposits));
        // Do not trust callers to have clamped their request; one large wound never
        // exceeds the same cap used for repeated wounds.
        int acceptedAdded = Math.min(added, contributionCap);
        // A null or ceiling face becomes a floor deposit, matching the rule `load` applies.
        Direction surfaceFace = requestedFace == null || requestedFace == Direction.DOWN
                ? Direction.UP : requestedFace;
        float orientation = Float.isFinite(requestedOrientation) ? requestedOrientation : Float.NaN;
        Pool nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        // Candidates come from the 3×5×3 one-block buckets around the point; the exact test
        // follows.
        for (Pool pool : nearbyPools(x, y, z)) {
            double dx = pool.x - x;
            double dy = pool.y - y;
            double dz = pool.z - z;
            // Only pools on the same face can merge, so a wall pool and a floor pool at one spot
            // stay separate.
            if (pool.surfaceFace != surfaceFace) {
                continue;
            }
            // In-plane squared distance uses the two axes parallel to the face, for example x and
            // z for a floor pool.
            double distance = switch (surfaceFace.m_122434_()) {
                case Y -> dx * dx + dz * dz;
                case X -> dy * dy + dz * dz;
                case Z -> dx * dx + dy * dy;
            };
            // Perpendicular offset is measured along the face's own axis and checked against the
            // face-specific tolerance.
            double perpendicular = switch (surfaceFace.m_122434_()) {
                case Y -> Math.abs(dy);
                case X -> Math.abs(dx);
                case Z -> Math.abs(dz);
            };
            // Floors accept a 1.25-block height gap; every wall face uses the 0.08 tolerance.
            double perpendicularTolerance = surfaceFace == Direction.UP
                    ? MERGE_HEIGHT_TOLERANCE : WALL_PERPENDICULAR_TOLERANCE;
            // Picks the closest candidate that passes both tests; on equal distance, the first one
            // found stays.
            if (distance <= MERGE_RADIUS_SQR && perpendicular <= perpendicularTolerance
                    && distance < nearestDistance) {
                nearest = pool;
                nearestDistance = distance;
            }
        }
        // When no pool qualifies, a new one is created at the exact deposit point with zero
        // dilution and zero outdoor age.
        if (nearest == null) {
            // The per-chunk cap is checked first; makeRoomFor may evict a weaker pool and queue
            // its id.
            if (!makeRoomFor(x, z, acceptedAdded, legacyOnly)) {
                return null;
            }
            // The id comes from the counter and is then consumed; the pool enters `pools` and
            // every index before being returned.
            nearest = new Pool(nextId++, x, y, z, acceptedAdded, 0.0F, legacyOnly, surfaceFace,
                    orientation, expiresAt, 0L, false, Math.max(0L, lifecycleGameTime));
            pools.put(nearest.id, nearest);
            index(nearest);
        } else {
            // Re-wounding may grow this pool up to the caller's cap, which is itself
            // clamped to MAX_DEPOSITS; an already larger pool never shrinks.
            int permittedDeposits = Math.max(nearest.deposits, contributionCap);
            // For example, an existing pool with 4 deposits, cap 10 and 10 accepted becomes
            // min(10, 14) = 10; one already at 30 stays at 30.
            nearest.deposits = Math.min(permittedDeposits, nearest.deposits + acceptedAdded);
            // The weathering policy decides how much a fresh deposit reverses dilution.
            nearest.dilution = BloodPoolWeatheringPolicy.refreshedByDeposit(
                    nearest.dilution, acceptedAdded);
            // Re-wounding resets outdoor aging and the lifecycle clock.
            nearest.outdoorExposureTicks = 0L;
            nearest.lifecycleGameTime = Math.max(0L, lifecycleGameTime);
            // A zero lifecycle time stores -1, so the next weather pass takes its own game time as
            // the deposit time.
            nearest.lastDepositGameTime = lifecycleGameTime > 0L ? lifecycleGameTime : -1L;
            // The legacy flag is sticky once set.
            nearest.legacyOnly |= legacyOnly;
            if (!Float.isFinite(nearest.orientation) && Float.isFinite(orientation)) {
                nearest.orientation = orientation;
            }
            // Expiry only moves later, so a merge never shortens a pool's recorded expiry.
            nearest.expiresAt = Math.max(nearest.expiresAt, expiresAt);
            // A fresh deposit marks the pool as present again, ending any abandonment countdown.
            nearest.absentSince = -1L;
        }
        // This call runs on both the merge and create paths before the pool is returned.
        this.m_77762_();
        return nearest;
    }

    /**
     * Returns an unmodifiable copy in save order, so callers can hold it while the registry
     * changes.
     */
    public Collection<Pool> pools() {
        return List.copyOf(pools.values());
    }

    /** Chunk-indexed snapshot of at most {@code limit} pools within {@code radius}, nearest first. */
    public List<Pool> nearbySnapshot(double x, double y, double z, double radius, int limit) {
        // An empty registry or a non-positive limit returns at once, before the heap is built.
        if (pools.isEmpty() || limit <= 0) {
            return List.of();
        }
        // Sort order is by distance, then by id, so ties resolve the same way on every call.
        Comparator<Pool> order = Comparator
                .comparingDouble((Pool candidate) -> distanceSquared(candidate, x, y, z))
                .thenComparingLong(Pool::id);
        // A max-heap (reversed order) of the best `limit` so far; its head is the farthest kept
        // pool, the one to replace.
        PriorityQueue<Pool> nearest = new PriorityQueue<>(
                Math.min(limit, 128), order.reversed());
        // The query box in chunk coordinates; for example, x 10 with radius 20 floors −10 and 30,
        // giving chunks −1 to 1.
        int minX = ((int) Math.floor(x - radius)) >> 4;
        int maxX = ((int) Math.floor(x + radius)) >> 4;
        int minZ = ((int) Math.floor(z - radius)) >> 4;
        int maxZ = ((int) Math.floor(z + radius)) >> 4;
        double squared = radius * radius;
        for (int cx = minX; cx <= maxX; cx++) {
            for (int cz = minZ; cz <= maxZ; cz++) {
                List<Pool> local = chunkIndex.get(chunkKey(cx * 16.0, cz * 16.0));
                if (local == null) {
                    continue;
                }
                for (Pool p : local) {
                    snapshotCandidates++;
                    if (distanceSquared(p, x, y, z) <= squared) {
                        // Fills the heap up to the limit, then swaps in a closer pool only when it
                        // sorts ahead of the current farthest.
                        if (nearest.size() < limit) {
                            nearest.add(p);
                        } else if (order.compare(p, nearest.peek()) < 0) {
                            nearest.poll();
                            nearest.add(p);
                        }
                    }
                }
            }
        }
        // The heap has no ordered iteration, so the result is copied and sorted nearest first.
        List<Pool> result = new ArrayList<>(nearest);
        result.sort(order);
        return result;
    }

    private static double distanceSquared(Pool p, double x, double y, double z) {
        double dx = p.x - x;
        double dy = p.y - y;
        double dz = p.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Runs abandonment bookkeeping over the one maintenance shard chosen by `now` modulo 20;
     * calling once per tick visits each pool once per 20 ticks.
     */
    public List<WeatheringChange> cleanupAbandoned(long now,
                                                   BloodAbandonmentPolicy.Settings settings,
                                                   ProximityProbe proximity,
                                                   LoadedProbe loaded) {
        if (pools.isEmpty()) {
            return List.of();
        }
        List<WeatheringChange> changes = new ArrayList<>();
        // floorMod keeps the shard index within 0..19 even for a negative `now`.
        Iterator<Pool> iterator = maintenanceShards.get(Math.floorMod(now, 20)).values().iterator();
        boolean changed = false;
        while (iterator.hasNext()) {
            Pool pool = iterator.next();
            maintenanceVisits++;
            // With the policy disabled, the proximity probe is never called and distance 0 stands
            // in as "player nearby".
            double nearest = settings.enabled() ? proximity.nearestSquared(pool) : 0.0D;
            // The policy returns the new absent-since time, or -1 for present; any change counts
            // as a persistent change even if nothing is removed.
            long since = BloodAbandonmentPolicy.nextAbsentSince(pool.absentSince, now, nearest, settings);
            changed |= since != pool.absentSince;
            pool.absentSince = since;
            // Removal needs an absence of at least `unloadedDelay` ticks and the policy's expiry
            // verdict, which also considers whether the pool's area is loaded.
            if (since >= 0L && now - since >= settings.unloadedDelay()
                    && BloodAbandonmentPolicy.expired(since, now, loaded.loaded(pool), nearest, settings)) {
                iterator.remove();
                pools.remove(pool.id);
                // Removal goes through the shard's iterator and the weather shard directly; the
                // removed pool is reported as a change, not queued in pendingEvictions.
                weatherShards.get(Math.floorMod(pool.id, WEATHER_SHARDS)).remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
            }
        }
        // The m_77762_ call runs when an absence time changed or a pool was removed.
        if (changed || !changes.isEmpty()) {
            this.m_77762_();
        }
        return changes;
    }

    /** Returns and clears the ids of pools evicted since the last call. */
    public List<Long> drainEvictions() {
        if (pendingEvictions.isEmpty()) {
            return List.of();
        }
        // Copies the ids before clearing, so the returned list is unaffected by the clear and by
        // later evictions.
        List<Long> drained = List.copyOf(pendingEvictions);
        pendingEvictions.clear();
        return drained;
    }

    /** Weather through one deterministic quarter shard without time-based pool deletion. */
    public List<WeatheringChange> weather(WeatherProbe probe, long gameTime, int intervalTicks) {
        return weather(probe, gameTime, intervalTicks, 0L);
    }

    /** Weathers one shard; pools whose last deposit is older than {@code lifetimeTicks} are removed. */
    public List<WeatheringChange> weather(WeatherProbe probe, long gameTime, int intervalTicks,
                                          long lifetimeTicks) {
        // Uses a support probe that always reports "unavailable", so no pool is removed or given
        // support in this overload.
        return weather(probe, gameTime, intervalTicks, lifetimeTicks, pool -> new BloodSurfaceSupportPolicy.Check(false, null));
    }

    public List<WeatheringChange> weather(WeatherProbe probe, long gameTime, int intervalTicks,
                                          long lifetimeTicks, SupportProbe supportProbe) {
        // Processes one weathering shard: it repairs deposit times, applies lifetime and support
        // removal, fire, sky and outdoor aging, then dilution, and reports pools that changed or
        // vanished.
        List<WeatheringChange> changes = new ArrayList<>();
        int safeInterval = Math.max(1, intervalTicks);
        // Shard = (gameTime / interval) mod 4; for example, interval 20 at tick 100 gives phase 5
        // mod 4 = 1.
        int weatherPhase = Math.floorMod(gameTime / safeInterval, WEATHER_SHARDS);
        Iterator<Pool> iterator = weatherShards.get(weatherPhase).values().iterator();
        boolean persistenceChanged = false;
        while (iterator.hasNext()) {
            Pool pool = iterator.next();
            // An unknown (-1) or future deposit time is reset to now, so lifetime aging starts
            // from this pass after a load or a clock rollback.
            if (pool.lastDepositGameTime < 0L || pool.lastDepositGameTime > gameTime) {
                pool.lastDepositGameTime = Math.max(0L, gameTime);
                persistenceChanged = true;
            }
            // With lifetimeTicks 24000, a pool last fed at tick 1000 is removed on the first pass
            // at or after tick 25000.
            if (lifetimeTicks > 0L && gameTime - pool.lastDepositGameTime >= lifetimeTicks) {
                iterator.remove();
                pools.remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
                continue;
            }
            // An absent-since time marks the pool as dormant; dormant pools skip support and fire
            // checks and get the unavailable exposure.
            boolean dormant = pool.absentSince >= 0L;
            if (!dormant) {
                // Pools whose support is known to be gone are removed; an unavailable
                // check leaves the pool alone.
                BloodSurfaceSupportPolicy.Check supportCheck = supportProbe.check(pool);
                if (supportCheck.available() && supportCheck.surface() == null) {
                    iterator.remove();
                    pools.remove(pool.id);
                    unindexSpatialAndChunk(pool);
                    changes.add(new WeatheringChange(pool, true));
                    continue;
                }
                attachSupport(pool, supportCheck);
            }
            long previousOutdoorTicks = pool.outdoorExposureTicks;
            // Elapsed time is measured since the previous pass; a zero lifecycle time instead
            // assumes one full shard cycle, for example 80 ticks for interval 20.
            long elapsedTicks = pool.lifecycleGameTime > 0L
                    ? Math.max(0L, gameTime - pool.lifecycleGameTime)
                    : safeInterval * 4L;
            pool.lifecycleGameTime = Math.max(0L, gameTime);
            // nextSkyCheckGameTime starts at 0, so the first pass after creation or load always
            // refreshes sky exposure.
            boolean refreshSky = gameTime >= pool.nextSkyCheckGameTime;
            // The probe receives refreshSky, so it can skip the costlier sky test between
            // rechecks.
            Exposure exposure = dormant ? UNAVAILABLE_EXPOSURE
                    : probe.exposure(pool, refreshSky);
            // Fire state is refreshed only for non-dormant pools; an unavailable exposure counts
            // as not touching fire.
            if (!dormant) {
                refreshFire(pool, exposure.available() && exposure.touchingFire(), gameTime);
            }
            if (exposure.available() && refreshSky) {
                boolean previousSkyExposed = pool.skyExposed;
                pool.skyExposed = exposure.exposedToSky();
                // Jitter by pool id so sky checks of many pools are spread out.
                pool.nextSkyCheckGameTime = gameTime + SKY_RECHECK_TICKS
                        + Math.floorMod(pool.id * 37L, 200L);
                persistenceChanged |= previousSkyExposed != pool.skyExposed;
            } else if (exposure.exposedToRain()) {
                // Rain implies sky exposure until the next sky check.
                persistenceChanged |= !pool.skyExposed;
                pool.skyExposed = true;
            }
            if (pool.skyExposed && elapsedTicks > 0L) {
                // Sky-exposed pools accumulate outdoor age, capped.
                pool.outdoorExposureTicks = Math.min(240000L,
                        saturatingAdd(pool.outdoorExposureTicks, elapsedTicks));
            }
            float next = pool.dilution;
            if (exposure.available()) {
                // Four dilution steps are applied because each pool is visited only once per four
                // intervals.
                for (int step = 0; step < WEATHER_SHARDS; step++) {
                    next = BloodPoolWeatheringPolicy.nextDilution(
                            next, exposure.touchingWater(), exposure.exposedToRain());
                }
            }
            // Outdoor age sets a lower bound on dilution, so long sky exposure keeps diluting even
            // without rain.
            next = Math.max(next, BloodPoolWeatheringPolicy.outdoorDilution(pool.outdoorExposureTicks));
            // For example, outdoor age going from 1150 to 1230 crosses 1200 and forces
            // persistence, while 1230 to 1300 does not.
            if (previousOutdoorTicks / OUTDOOR_AGE_SAVE_INTERVAL_TICKS
                    != pool.outdoorExposureTicks / OUTDOOR_AGE_SAVE_INTERVAL_TICKS) {
                persistenceChanged = true;
            }
            // Changes at or below 1e-6 are skipped and not reported, though bookkeeping above has
            // already been applied.
            if (Math.abs(next - pool.dilution) <= 1.0e-6F) {
                continue;
            }
            pool.dilution = next;
            // A pool whose dilution reaches the policy's vanish point is removed and reported with
            // removed=true; others are reported as updated.
            if (BloodPoolWeatheringPolicy.vanished(next)) {
                iterator.remove();
                pools.remove(pool.id);
                unindexSpatialAndChunk(pool);
                changes.add(new WeatheringChange(pool, true));
            } else {
                changes.add(new WeatheringChange(pool, false));
            }
        }
        if (!changes.isEmpty() || persistenceChanged) {
            this.m_77762_();
        }
        return changes;
    }

    /**
     * Sets or clears a pool's burning flag and keeps burningPools and pendingFireChanges in step
     * with it.
     */
    public void refreshFire(Pool pool, boolean touchingFire, long gameTime) {
        // Does nothing for null, for a pool object no longer registered under its id, and when the
        // flag is unchanged.
        if (pool == null || pools.get(pool.id) != pool || pool.burning == touchingFire) {
            return;
        }
        pool.burning = touchingFire;
        pool.lastBurnGameTime = gameTime;
        if (touchingFire) {
            burningPools.put(pool.id, pool);
        } else {
            burningPools.remove(pool.id);
        }
        // The flip is kept so the next `tickFire` reports it, even if the pool stops burning
        // before that.
        pendingFireChanges.put(pool.id, pool);
    }

    /**
     * Returns true to keep the pool and false when its support is known to be gone; an unavailable
     * check keeps it unchanged.
     */
    public boolean attachSupport(Pool pool, BloodSurfaceSupportPolicy.Check check) {
        if (!check.available()) {
            return true;
        }
        if (check.surface() == null) {
            return false;
        }
        // The first surface found is kept; later checks never replace an existing support.
        if (pool.support == null) {
            pool.support = check.surface();
            this.m_77762_();
        }
        return true;
    }

    /**
     * Queues the changed block's chunk and its eight neighbours, but only chunks that hold pools,
     * for the next `checkChangedSupports`.
     */
    public void queueSupportCheck(BlockPos changed) {
        if (pools.isEmpty()) {
            return;
        }
        int chunkX = changed.m_123341_() >> 4;
        int chunkZ = changed.m_123343_() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                long key = chunkKey((chunkX + dx) * 16.0D, (chunkZ + dz) * 16.0D);
                if (chunkIndex.containsKey(key)) {
                    pendingSupportChunks.add(key);
                }
            }
        }
    }

    /**
     * Rechecks support for every pool in the queued chunks and removes those whose support is
     * known to be gone.
     */
    public List<WeatheringChange> checkChangedSupports(SupportProbe probe) {
        if (pendingSupportChunks.isEmpty()) {
            return List.of();
        }
        List<Pool> candidates = new ArrayList<>();
        // Candidates are copied into a list first, so unindexing during the loop does not disturb
        // the chunk lists being read.
        for (long key : pendingSupportChunks) {
            candidates.addAll(chunkIndex.getOrDefault(key, List.of()));
        }
        // The queue is cleared before probing, so chunks queued during the probes wait for the
        // next call.
        pendingSupportChunks.clear();
        List<WeatheringChange> changes = new ArrayList<>();
        for (Pool pool : candidates) {
            // Removals here are reported as changes and not added to pendingEvictions, unlike
            // `discardUnsupported`.
            if (!attachSupport(pool, probe.check(pool))) {
                pools.remove(pool.id);
                unindex(pool);
                changes.add(new WeatheringChange(pool, true));
            }
        }
        if (!changes.isEmpty()) {
            this.m_77762_();
        }
        return changes;
    }

    /** Removes a pool whose support is gone and queues its eviction. */
    public void discardUnsupported(Pool pool) {
        pools.remove(pool.id);
        unindex(pool);
        pendingEvictions.add(pool.id);
        this.m_77762_();
    }

    /**
     * Refreshes fire for pools in the 3×5×3 buckets around a point; pools that are not registered
     * are ignored by `refreshFire`.
     */
    public void refreshFireNear(double x, double y, double z, FireProbe probe, long gameTime) {
        for (Pool pool : nearbyPools(x, y, z)) {
            refreshFire(pool, probe.touchingFire(pool), gameTime);
        }
    }

    /**
     * Advances burning by at most one step per game tick and returns one change per pool, keyed by
     * id so a later entry replaces an earlier one.
     */
    public List<WeatheringChange> tickFire(FireProbe probe, long gameTime) {
        if (burningPools.isEmpty() && pendingFireChanges.isEmpty()) {
            return List.of();
        }
        Map<Long, WeatheringChange> changes = new LinkedHashMap<>();
        // Flips recorded by `refreshFire` are reported first, then the queue is cleared.
        for (Pool pool : pendingFireChanges.values()) {
            changes.put(pool.id, new WeatheringChange(pool, false));
        }
        pendingFireChanges.clear();
        Iterator<Pool> iterator = burningPools.values().iterator();
        boolean burned = false;
        while (iterator.hasNext()) {
            Pool pool = iterator.next();
            // A pool no longer touching fire stops burning but keeps its burn progress.
            if (!probe.touchingFire(pool)) {
                iterator.remove();
                pool.burning = false;
                changes.put(pool.id, new WeatheringChange(pool, false));
                continue;
            }
            // Burns at most once per game tick; if the clock moved back, the stored time is
            // lowered so burning resumes from the new time.
            if (gameTime <= pool.lastBurnGameTime) {
                if (gameTime < pool.lastBurnGameTime) {
                    pool.lastBurnGameTime = gameTime;
                }
                continue;
            }
            pool.lastBurnGameTime = gameTime;
            pool.burnTicks++;
            burned = true;
            // At 100 burn ticks the pool is destroyed; every tenth tick below that reports an
            // update for the burn progress.
            if (pool.burnTicks >= 100) {
                iterator.remove();
                pools.remove(pool.id);
                unindex(pool);
                changes.put(pool.id, new WeatheringChange(pool, true));
            } else if (pool.burnTicks % 10 == 0) {
                changes.put(pool.id, new WeatheringChange(pool, false));
            }
        }
        if (burned) {
            this.m_77762_();
        }
        return List.copyOf(changes.values());
    }

    /**
     * Adds without wrapping past Long.MAX_VALUE and treats a negative starting value as 0; a
     * non-positive increment only clamps the value.
     */
    private static long saturatingAdd(long value, long increment) {
        if (increment <= 0L) {
            return Math.max(0L, value);
        }
        // For example, Long.MAX_VALUE − 5 plus 10 returns Long.MAX_VALUE, not a negative number.
        return value >= Long.MAX_VALUE - increment ? Long.MAX_VALUE : Math.max(0L, value) + increment;
    }

    /**
     * Gathers pools from 45 one-block buckets: one cell either way on x and z, two on y to cover
     * the 1.25 floor height tolerance.
     */
    private Iterable<Pool> nearbyPools(double x, double y, double z) {
        List<Pool> nearby = new ArrayList<>();
        int bucketX = floorBucket(x);
        int bucketY = floorBucket(y);
        int bucketZ = floorBucket(z);
        for (int offsetX = -1; offsetX <= 1; offsetX++) {
            // Two cells either way on y are needed because a 1.25-block gap can cross two bucket
            // boundaries.
            for (int offsetY = -2; offsetY <= 2; offsetY++) {
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++) {
                    List<Pool> bucket = spatialIndex.get(new BucketKey(
                            bucketX + offsetX, bucketY + offsetY, bucketZ + offsetZ));
                    if (bucket != null) {
                        nearby.addAll(bucket);
                    }
                }
            }
        }
        return nearby;
    }

    /**
     * Adds a pool to the spatial, chunk, weather and maintenance indexes; callers add it to
     * `pools` themselves.
     */
    private void index(Pool pool) {
        spatialIndex.computeIfAbsent(bucket(pool), ignored -> new ArrayList<>()).add(pool);
        chunkIndex.computeIfAbsent(chunkKey(pool.x, pool.z), ignored -> new ArrayList<>()).add(pool);
        weatherShards.get(Math.floorMod(pool.id, WEATHER_SHARDS)).put(pool.id, pool);
        maintenanceShards.get(Math.floorMod(pool.id, 20)).put(pool.id, pool);
    }

    /**
     * Full removal from every index; callers remove from `pools` themselves.
     */
    private void unindex(Pool pool) {
        unindexSpatialAndChunk(pool);
        weatherShards.get(Math.floorMod(pool.id, WEATHER_SHARDS)).remove(pool.id);
    }

    /**
     * Clears the maintenance shard, fire maps, spatial bucket and chunk list, dropping empty lists
     * so map lookups stay meaningful; weather shards are left to the caller.
     */
    private void unindexSpatialAndChunk(Pool pool) {
        maintenanceShards.get(Math.floorMod(pool.id, 20)).remove(pool.id);
        this.burningPools.remove(pool.id);
        this.pendingFireChanges.remove(pool.id);
        BucketKey key = bucket(pool);
        List<Pool> bucket = spatialIndex.get(key);
        if (bucket != null) {
            bucket.remove(pool);
            if (bucket.isEmpty()) {
                spatialIndex.remove(key);
            }
        }
        long chunkKey = chunkKey(pool.x, pool.z);
        List<Pool> chunkPools = chunkIndex.get(chunkKey);
        if (chunkPools != null) {
            chunkPools.remove(pool);
            if (chunkPools.isEmpty()) {
                chunkIndex.remove(chunkKey);
            }
        }
    }

    /**
     * Enforces MAX_POOLS_PER_CHUNK for the chunk column at x,z, ignoring height; returns false
     * when the new pool must be refused.
     */
    private boolean makeRoomFor(double x, double z, int incomingDeposits, boolean incomingLegacy) {
        List<Pool> chunkPools = chunkIndex.get(chunkKey(x, z));
        if (chunkPools == null || chunkPools.size() < MAX_POOLS_PER_CHUNK) {
            return true;
        }
        // The weakest pool is non-legacy before legacy, then has the fewest deposits, then the
        // lowest id.
        Pool weakest = chunkPools.stream()
                .min((first, second) -> {
                    // Boolean.compare orders false before true, so non-legacy pools are evicted
                    // first.
                    int legacyOrder = Boolean.compare(first.legacyOnly, second.legacyOnly);
                    if (legacyOrder != 0) {
                        return legacyOrder;
                    }
                    int depositOrder = Integer.compare(first.deposits, second.deposits);
                    return depositOrder != 0 ? depositOrder : Long.compare(first.id, second.id);
                })
                .orElse(null);
        if (weakest == null) {
            return true;
        }
        // The weakest pool is evicted only if the incoming one is at least as strong
        // and a non-legacy pool would not make way for a legacy one.
        if ((incomingLegacy || !weakest.legacyOnly) && incomingDeposits >= weakest.deposits) {
            // The evicted pool leaves `pools` and every index before the new pool is added by
            // `deposit`.
            pools.remove(weakest.id);
            unindex(weakest);
            // Queue the eviction so it is reported through drainEvictions().
            pendingEvictions.add(weakest.id);
            this.m_77762_();
            return true;
        }
        return false;
    }

    /**
     * The bucket is derived from the pool's fixed coordinates, so it is the same at indexing and
     * unindexing.
     */
    private static BucketKey bucket(Pool pool) {
        return new BucketKey(floorBucket(pool.x), floorBucket(pool.y), floorBucket(pool.z));
    }

    /**
     * Floors toward negative infinity, so −0.5 falls in bucket −1, not 0.
     */
    private static int floorBucket(double coordinate) {
        return (int) Math.floor(coordinate);
    }

    /**
     * Packs chunk x into the high 32 bits and chunk z into the low 32; masking keeps negative z
     * from filling the high half.
     */
    private static long chunkKey(double x, double z) {
        long chunkX = floorBucket(x) >> 4;
        long chunkZ = floorBucket(z) >> 4;
        // For example, x −1 and z 16 give chunk −1 and chunk 1, so the key is 0xFFFFFFFF00000001.
        return ((chunkX & 0xffffffffL) << 32) | (chunkZ & 0xffffffffL);
    }

    /**
     * The probes let callers supply world state; only their results are read here.
     */
    @FunctionalInterface
    public interface WeatherProbe {
        Exposure exposure(Pool pool, boolean refreshSky);
    }

    @FunctionalInterface
    public interface FireProbe {
        boolean touchingFire(Pool pool);
    }

    @FunctionalInterface
    public interface SupportProbe { BloodSurfaceSupportPolicy.Check check(Pool pool); }

    @FunctionalInterface
    public interface ProximityProbe { double nearestSquared(Pool pool); }

    @FunctionalInterface
    public interface LoadedProbe { boolean loaded(Pool pool); }

    /**
     * A single pool; its position and face are fixed, and the remaining fields change through
     * deposits, weathering, fire and abandonment checks.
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
        private long lastDepositGameTime;
        private long nextSkyCheckGameTime;
        private int burnTicks;
        private boolean burning;
        private long lastBurnGameTime;
        /**
         * Either −1 while a player is counted present, or the tick abandonment began; it also
         * marks the pool as dormant in `weather`.
         */
        private long absentSince = -1L;
        /**
         * Null until a support check finds a surface, after which it is kept.
         */
        private BloodSurfaceSupportPolicy.Surface support;

        private Pool(long id, double x, double y, double z, int deposits, float dilution,
                     boolean legacyOnly, Direction surfaceFace, float orientation, long expiresAt,
                     long outdoorExposureTicks, boolean skyExposed,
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
            // −1 when no lifecycle time is given, so `weather` records the deposit time on its
            // first pass.
            this.lastDepositGameTime = lifecycleGameTime > 0L ? lifecycleGameTime : -1L;
            // Check sky exposure on the first weathering pass.
            this.nextSkyCheckGameTime = 0L;
        }

        public long id() { return id; }
        public double x() { return x; }
        public double y() { return y; }
        public double z() { return z; }
        public int deposits() { return deposits; }
        public float dilution() { return dilution; }
        public int burnTicks() { return burnTicks; }
        public boolean burning() { return burning; }
        public BloodSurfaceSupportPolicy.Surface support() { return support; }
        public float scale() { return 1.0F; }
        public boolean legacyOnly() { return legacyOnly; }
        public Direction surfaceFace() { return surfaceFace; }
        public float orientation() { return orientation; }
    }

    /**
     * Probe result for one pool; when `available` is false, the weather pass applies no dilution
     * steps and no sky refresh.
     */
    public record Exposure(boolean touchingWater, boolean exposedToRain, boolean exposedToSky,
                           boolean available, boolean touchingFire) {
        public Exposure(boolean touchingWater, boolean exposedToRain, boolean exposedToSky,
                        boolean available) {
            this(touchingWater, exposedToRain, exposedToSky, available, false);
        }
    }
    /**
     * A pool that changed; `removed` is true when it has already left the registry.
     */
    public record WeatheringChange(Pool pool, boolean removed) { }

    /**
     * Integer cell coordinates from floored pool positions; the record supplies value equality for
     * map lookups.
     */
    private record BucketKey(int x, int y, int z) { }
}
