/*
 * Keeps blood pools on the client as long-lived particles and draws each one as a texture laid
 * over the block collision boxes beneath it, or over the wall it is attached to. Pools come from
 * two sources. Local spawns through Provider or deposit merge into the nearest live pool within
 * 0.3 blocks horizontally and 1.25 vertically. Server-sent state is installed by id through
 * upsertServerPool and queueServerPool; flushPendingServerPools works through the queue in bounded
 * batches, and tickServerPools drops stale levels and far pools and requests snapshots. The static
 * maps keyed by ClientLevel, together with a pending queue tied to one level, are shared by all of
 * these paths. For each pool, m_5989_ pins the position and advances age, dilution and fire, while
 * m_5744_ rebuilds a cut-grid mesh of floor, step and wall tiles when geometry, size or time
 * require it, then emits quads whose UVs come from world offsets around the pool centre.
 */
package com.obvilin.client;

import com.obvilin.ObviLinMod;
import com.obvilin.blood.BloodPixelScalePolicy;
import com.obvilin.blood.BloodPoolAppearancePolicy;
import com.obvilin.blood.BloodPoolFirePolicy;
import com.obvilin.blood.BloodPoolSurfaceProjectionPolicy;
import com.obvilin.blood.BloodSurfaceSupportPolicy;
import com.obvilin.blood.BloodSurfaceUpdates;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.network.BloodPoolRequestPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.particle.ObviLinParticles;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleProvider;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.particle.SpriteSet;
import net.minecraft.client.particle.TextureSheetParticle;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Persistent blood pool projected onto the block collision geometry under it, or onto the wall
 * it is attached to.
 *
 * <p>Current block collision is resolved into XZ tiles (or across/Y tiles for walls). Rebuilds
 * occur only at a fixed interval, when the render size changes, or after the local block revision
 * changes.
 */
public class BloodPoolParticle extends TextureSheetParticle {

    /**
     * Horizontal merge reach; the merge tests compare squared XZ distance against the literal
     * 0.09, which is this value squared.
     */
    private static final double MERGE_RADIUS = 0.3;
    /**
     * Largest vertical gap, in blocks, between two pools that still merge, so a pool on a
     * one-block step can absorb or be absorbed by one below it.
     */
    private static final double MERGE_HEIGHT_TOLERANCE = 1.25;

    /**
     * Half-extent for a 64-pixel canvas, used as the quad size until selectPoolSprite succeeds and
     * replaces it with the chosen sprite's own extent.
     */
    private static final float LEGACY_BASE_QUAD_SIZE = BloodPixelScalePolicy.quadHalfExtent(64);

    /**
     * Level = 1 + (deposits - 1) / 5, clamped to 1..9, so 1-5 deposits give level 1, 6-10 give
     * level 2, and 41 or more stay at level 9.
     */
    private static final int DEPOSITS_PER_VISUAL_LEVEL = 5;
    /**
     * Number of size levels; sprite selection receives level - 1, so the indices run 0..8.
     */
    private static final int VISUAL_LEVEL_COUNT = 9;
    /**
     * Passed as TEXTURE_COUNT - 1, that is 25, as the second argument of every sprite lookup on
     * the SpriteSet.
     */
    private static final int TEXTURE_COUNT = 26;
    /**
     * Sprite index that is turned to the server-supplied orientation instead of the seed's
     * quarter-turn rotation.
     */
    private static final int DIRECTIONAL_POOL_SPRITE_INDEX = 24;
    /**
     * Client-spawned pools look for neighbours to absorb once every 8 ticks of age, staggered per
     * pool by mergeTickOffset.
     */
    private static final int MERGE_INTERVAL_TICKS = 8;
    /**
     * Even with no geometry change, a projection is rebuilt after this many projection ticks;
     * lastProjectionRefreshAge starts at the negative of this value, so the first frame always
     * rebuilds.
     */
    private static final int PROJECTION_REFRESH_TICKS = 200;
    // Caps how many queued server pools are installed per flush.
    private static final int MAX_PENDING_INSTALLS_PER_TICK = 128;
    // Hard capacity bound for server-managed pools and for pending installs.
    private static final int MAX_CLIENT_SERVER_POOLS = 8_192;

    /**
     * Floor scans start at the block containing origin Y + 0.75 and walk down to the block
     * containing origin Y - 1.35.
     */
    private static final double PROJECTION_UP = 0.75;
    private static final double PROJECTION_DOWN = 1.35;
    /**
     * Base lift of every projected face off its block surface; each pool adds its own random share
     * of SURFACE_OFFSET_JITTER, so overlapping pools sit at slightly different depths.
     */
    private static final double SURFACE_OFFSET = 0.0015;
    private static final double SURFACE_OFFSET_JITTER = 0.0005;
    // Lifts the floor core splatter above the projected floor tile so the two do not z-fight.
    private static final double FLOOR_CORE_OVERLAY_OFFSET = 0.0007;
    /**
     * Tolerance for comparing cut coordinates and testing containment, in world units; cuts closer
     * together than this are treated as one.
     */
    private static final double GEOMETRY_EPSILON = 1.0e-5;
    /**
     * Tolerance for treating two heights or wall planes as equal, and the smallest step face that
     * is still emitted.
     */
    private static final double HEIGHT_EPSILON = 1.0e-4;
    /**
     * Wall scans search this far either side of the pool on X and Z, and a wall plane farther than
     * this behind the pool's plane coordinate is ignored.
     */
    private static final double WALL_PROJECTION_DEPTH = 1.05;

    /** Server-managed pools farther than this from the local player are dropped on the client. */
    private static final double SERVER_POOL_RETENTION_DISTANCE = 224.0;
    /**
     * 224 squared, which is 50176, so the retention test needs no square root.
     */
    private static final double SERVER_POOL_RETENTION_DISTANCE_SQUARED =
            SERVER_POOL_RETENTION_DISTANCE * SERVER_POOL_RETENTION_DISTANCE;

    /**
     * Shared translucent render type that m_7556_ returns for every pool.
     */
    private static final ParticleRenderType BLOOD_POOL_RENDER_TYPE = BloodParticleRenderState.translucent(
            "IRON_AND_BLOOD_PERSISTENT_POOLS", true);

    /**
     * Keyed by level; tickServerPools drops the pool lists of any level other than the current
     * one, since stored pools reference their level.
     */
    private static final Map<ClientLevel, List<BloodPoolParticle>> ACTIVE_POOLS = new WeakHashMap<>();
    /**
     * Server pools by server id, one map per level; the id also seeds the visuals, so a pool
     * recreated with the same id keeps its look.
     */
    private static final Map<ClientLevel, Map<Long, BloodPoolParticle>> SERVER_POOLS = new WeakHashMap<>();
    /**
     * Server pools waiting for a level, a sprite set or a flush. Insertion order gives
     * first-in-first-out installs, and putting an id that is already present replaces its state
     * without moving it in the queue.
     */
    private static final Map<Long, PendingServerPool> PENDING_SERVER_POOLS = new LinkedHashMap<>();
    /**
     * Level the pending queue belongs to; any enqueue or flush that sees a different current level
     * discards the queue first.
     */
    @Nullable
    private static ClientLevel pendingServerPoolLevel;
    /**
     * Sprite set captured by the Provider constructor; server pools cannot be created until it is
     * set, so upserts queue until then.
     */
    @Nullable
    private static SpriteSet serverSprites;
    /**
     * Set after the first renderer log line and cleared by clearServerPoolsInternal.
     */
    private static boolean loggedParticleRendererInstall;
    /**
     * Level that requestTicks and receivedServerSnapshot refer to; a mismatch in tickServerPools
     * restarts the request schedule.
     */
    @Nullable private static ClientLevel requestedLevel;
    private static int requestTicks;
    /** Whether the server has finished sending a snapshot for the current level. */
    private static boolean receivedServerSnapshot;

    /**
     * Sprite set this pool draws from; a lookup can throw while the atlas is not ready.
     */
    private final SpriteSet sprites;
    /**
     * Quarter-turn rotation taken from the low two bits of visualSeed: 0, 1, 2 or 3 times roughly
     * pi/2 radians.
     */
    private final float randomRotation;
    /**
     * Server-supplied orientation in radians, or NaN when it is absent or non-finite; only the
     * directional sprite applies it.
     */
    private final float targetOrientation;
    /**
     * Rotation actually used for UVs; selectPoolSprite reassigns it.
     */
    private float rotation;
    /**
     * Seed for sprite choice and rotation; server pools derive it from their id, so every client
     * picks the same look for the same pool.
     */
    private final int visualSeed;
    private final Direction surfaceFace;
    /**
     * Spawn position; each tick copies it back into the position fields, so the pool never drifts.
     */
    private final double fixedX;
    private final double fixedY;
    private final double fixedZ;
    /**
     * Per-pool lift off surfaces; it is also applied along the wall normal and to push step faces
     * off their plane.
     */
    private final double surfaceOffset;
    /**
     * Phase added to age before the modulo in m_5989_, which spreads merge checks across different
     * ticks.
     */
    private final int mergeTickOffset;
    /**
     * One mutable position reused by every collision scan of this pool, so scans must not nest.
     */
    private final BlockPos.MutableBlockPos projectionPos = new BlockPos.MutableBlockPos();
    /**
     * Cached meshes: floor tiles, step faces between floor tiles, and wall tiles. Only the two
     * rebuild methods refill them.
     */
    private final List<SurfaceTile> projectedSurfaces = new ArrayList<>();
    private final List<VerticalTile> projectedVerticals = new ArrayList<>();
    private final List<WallTile> projectedWalls = new ArrayList<>();

    /**
     * Total deposits absorbed; at least 1 once the pool exists.
     */
    private int deposits;
    /**
     * Visual level 1..9 derived from deposits; poolLevel - 1 is the index passed to
     * selectPoolSprite.
     */
    private int poolLevel;
    /**
     * Forces a rebuild on the next frame; set when the level changes, when the sprite policy
     * changes, and when the geometry revision changes.
     */
    private boolean projectionDirty = true;
    /**
     * Size used for the current mesh; the initial -1 cannot match any real size.
     */
    private float cachedProjectionSize = -1.0F;
    private long lastProjectionRefreshAge = -PROJECTION_REFRESH_TICKS;
    /**
     * Ticks lived, counted apart from the age field because addDeposits resets age; the timed
     * refresh uses this count.
     */
    private long projectionTicks;
    /**
     * Block-change revision recorded at the last rebuild; each frame compares it with
     * BloodSurfaceUpdates.revision, and any difference marks the mesh dirty.
     */
    private long lastGeometryRevision = -1;
    /**
     * Surface last reported by BloodSurfaceSupportPolicy.check, fed back into the next check.
     */
    private BloodSurfaceSupportPolicy.Surface attachedSupport;
    /**
     * True for pools owned by server state. These never merge, are not limited by age, and fade
     * through dilution instead.
     */
    private final boolean serverManaged;
    private final long serverId;
    /**
     * Dilution the server last sent, clamped to 0..1; set to 1 when the pool is retiring.
     */
    private float targetDilution;
    /**
     * Fire progress clamped to 0..VANISH_TICKS; drives opacity through BloodPoolFirePolicy.
     */
    private int burnTicks;
    private boolean burning;
    /**
     * Dilution shown now; each tick eases it toward targetDilution by 16% of the gap.
     */
    private float displayedDilution;
    /**
     * Set by removeServerPool; once displayedDilution reaches 0.995 the pool calls m_107274_.
     */
    private boolean retiring;
    /**
     * Sprite policy flag sent by the server; changing it forces a new sprite and a new mesh.
     */
    private boolean legacyOnly;
    /**
     * False until a sprite lookup succeeds; rendering is skipped until then.
     */
    private boolean spriteReady;
    /**
     * Splatter sprite drawn over the projected floor core. Resolved lazily so a temporary atlas
     * query failure is not treated as permanently absent.
     */
    @Nullable
    private TextureAtlasSprite floorCoreSprite;
    /**
     * Ticks of landing animation played so far; starts at the full count when no animation is
     * wanted.
     */
    private int landingGrowthTicks;

    /**
     * Client spawn path: a floor pool with a random seed and the landing animation, then one
     * deposit so it starts at level 1.
     */
    protected BloodPoolParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites) {
        this(level, x, y, z, sprites, false, 0L, false, Direction.UP, Float.NaN, true);
        addDeposit();
    }

    /**
     * Shared setup. Only client-spawned pools join ACTIVE_POOLS; upsertServerPool tracks server
     * pools.
     */
    private BloodPoolParticle(ClientLevel level, double x, double y, double z, SpriteSet sprites, boolean serverManaged,
                              long serverId, boolean legacyOnly, Direction surfaceFace,
                              float targetOrientation, boolean playLandingAnimation) {
        super(level, x, y, z, 0.0D, 0.0D, 0.0D);
        this.sprites = sprites;
        this.serverManaged = serverManaged;
        this.serverId = serverId;
        this.legacyOnly = legacyOnly;
        // Server pools hash their id into a repeatable seed; client pools draw one from the
        // particle's random source.
        this.visualSeed = serverManaged
                ? Long.hashCode(serverId * -7046029254386353131L)
                : this.f_107223_.m_188502_();
        this.randomRotation = (this.visualSeed & 3) * 1.5707964F;
        this.targetOrientation = Float.isFinite(targetOrientation) ? targetOrientation : Float.NaN;
        this.rotation = this.randomRotation;
        // DOWN and null faces become UP, so every pool is either a floor pool or a wall pool.
        this.surfaceFace = surfaceFace == null || surfaceFace == Direction.DOWN ? Direction.UP : surfaceFace;
        this.fixedX = x;
        this.fixedY = y;
        this.fixedZ = z;
        this.surfaceOffset = SURFACE_OFFSET + this.f_107223_.m_188500_() * SURFACE_OFFSET_JITTER;
        this.mergeTickOffset = this.f_107223_.m_188503_(MERGE_INTERVAL_TICKS);

        // Age limit: server pools use Integer.MAX_VALUE, while client pools call m_107274_ once
        // their age reaches 20000 ticks.
        this.f_107225_ = serverManaged ? Integer.MAX_VALUE : 20000;
        this.f_107663_ = LEGACY_BASE_QUAD_SIZE;
        this.f_107226_ = 0.0F;
        this.f_172258_ = 1.0F;
        this.f_107219_ = false;
        // With no animation the counter starts at LANDING_GROWTH_TICKS, so landingScale sees a
        // finished age from the first frame.
        this.landingGrowthTicks = playLandingAnimation ? 0 : BloodPoolAppearancePolicy.LANDING_GROWTH_TICKS;

        this.m_172260_(0.0D, 0.0D, 0.0D);
        // Initial tint at age 0 and the level-1 sprite; if the atlas is not ready, spriteReady
        // stays false and rendering retries later.
        updateBloodTint(0.0F);
        selectPoolSprite(0);

        if (!serverManaged) {
            ACTIVE_POOLS.computeIfAbsent(level, ignored -> new ArrayList<>()).add(this);
        }
    }

    /** Installs or updates one server-authored pool. */
    public static void upsertServerPool(long id, double x, double y, double z,
                                        int deposits, float dilution, float scale,
                                        boolean legacyOnly, Direction surfaceFace,
                                        float orientation, int burnTicks, boolean burning) {
        // Public upserts count as settled, so a newly created pool plays the landing animation.
        upsertServerPool(id, x, y, z, deposits, dilution, scale, legacyOnly,
                surfaceFace, orientation, burnTicks, burning, true);
    }

    /**
     * Creates, updates or replaces one server pool by id, or queues it while the level or sprite
     * set is missing. Invalid input (pools disabled, an id of 0 or less, a non-finite position)
     * also drops any queued state for that id. A live pool with the same face and orientation is
     * only updated. A change of face or orientation calls m_107274_ on the old instance and builds
     * a new one.
     */
    private static void upsertServerPool(long id, double x, double y, double z,
                                         int deposits, float dilution, float radiusScale,
                                         boolean legacyOnly, Direction surfaceFace,
                                         float orientationRadians, int burnTicks, boolean burning,
                                         boolean settled) {
        var minecraft = Minecraft.m_91087_();
        ClientLevel level = minecraft.f_91073_;
        SpriteSet sprites = serverSprites;
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get() || id <= 0L
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            PENDING_SERVER_POOLS.remove(id);
            return;
        }
        if (level == null || sprites == null) {
            // The pool state can arrive before the client level and particle sprite set exist.
            // Keep it queued; a later upsert for the same id supersedes it.
            if (pendingServerPoolLevel != level) {
                PENDING_SERVER_POOLS.clear();
                pendingServerPoolLevel = level;
            }
            // New ids are refused once the queue holds 8192 entries; ids already queued can still
            // be refreshed.
            if (!PENDING_SERVER_POOLS.containsKey(id)
                    && PENDING_SERVER_POOLS.size() >= MAX_CLIENT_SERVER_POOLS) {
                return;
            }
            PENDING_SERVER_POOLS.put(id, new PendingServerPool(id, x, y, z,
                    deposits, dilution, radiusScale, legacyOnly, surfaceFace, orientationRadians,
                    burnTicks, burning, settled));
            return;
        }
        // The live path supersedes any queued state for this id.
        PENDING_SERVER_POOLS.remove(id);
        Map<Long, BloodPoolParticle> pools = SERVER_POOLS.computeIfAbsent(
                level, ignored -> new HashMap<>());
        BloodPoolParticle pool = pools.get(id);
        Direction safeSurface = surfaceFace == null || surfaceFace == Direction.DOWN
                ? Direction.UP : surfaceFace;
        float safeOrientation = Float.isFinite(orientationRadians) ? orientationRadians : Float.NaN;
        // A pool for which m_107276_() is false is treated as missing and rebuilt.
        boolean recreated = pool == null || !pool.m_107276_();
        // Orientation is compared by bit pattern, so two NaN orientations count as equal.
        if (!recreated
                && pool.surfaceFace == safeSurface
                && Float.floatToIntBits(pool.targetOrientation)
                == Float.floatToIntBits(safeOrientation)) {
            pool.applyServerState(deposits, dilution, radiusScale, legacyOnly, burnTicks, burning);
            return;
        }
        // New ids beyond the 8192 cap are dropped; replacing an existing entry does not count
        // against the cap.
        if (pool == null && pools.size() >= MAX_CLIENT_SERVER_POOLS) {
            return;
        }
        if (pool != null && pool.m_107276_()) {
            // A changed face or orientation needs a new render instance rather than a state update.
            pool.m_107274_();
        }
        // Landing plays only for settled updates that create a pool fresh; swapping the face or
        // orientation of a live pool does not replay it.
        boolean playLanding = settled && recreated;
        pool = new BloodPoolParticle(level, x, y, z, sprites, true, id, legacyOnly,
                safeSurface, safeOrientation, playLanding);
        pools.put(id, pool);
        pool.applyServerState(deposits, dilution, radiusScale, legacyOnly, burnTicks, burning);
        // Added to the particle engine only after its server state is applied.
        minecraft.f_91061_.m_107344_(pool);
        logParticleRendererInstall();
    }

    /**
     * Queues a server pool for a later flush; it is installed without the landing animation.
     */
    public static void queueServerPool(long id, double x, double y, double z,
                                       int deposits, float dilution, float scale,
                                       boolean legacyOnly, Direction surfaceFace,
                                       float orientation, int burnTicks, boolean burning) {
        // Invalid input is ignored here and leaves any queued entry for the id as it is.
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get() || id <= 0L
                || !Double.isFinite(x) || !Double.isFinite(y) || !Double.isFinite(z)) {
            return;
        }
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (pendingServerPoolLevel != level) {
            PENDING_SERVER_POOLS.clear();
            pendingServerPoolLevel = level;
        }
        if (!PENDING_SERVER_POOLS.containsKey(id)
                && PENDING_SERVER_POOLS.size() >= MAX_CLIENT_SERVER_POOLS) {
            return;
        }
        // settled is false, so the flush installs this pool without the landing animation.
        PENDING_SERVER_POOLS.put(id, new PendingServerPool(id, x, y, z,
                deposits, dilution, scale, legacyOnly, surfaceFace, orientation,
                burnTicks, burning, false));
    }

    /**
     * Forgets any queued state for the id; a live pool either ends at once or fades out.
     */
    public static void removeServerPool(long id) {
        PENDING_SERVER_POOLS.remove(id);
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        if (level == null) {
            return;
        }
        // getOrDefault with an empty map avoids creating a map for a level that has no pools.
        BloodPoolParticle pool = SERVER_POOLS.getOrDefault(level, Map.of()).get(id);
        if (pool != null && pool.m_107276_()) {
            // Burning or fully burnt pools end immediately. Others retire by fading dilution to 1:
            // starting from 0, m_5989_ crosses 0.995 after 31 ticks, because 1 - 0.84^31 is about
            // 0.9955 while 1 - 0.84^30 is about 0.9946.
            if (pool.burning || pool.burnTicks >= BloodPoolFirePolicy.VANISH_TICKS) {
                pool.m_107274_();
                return;
            }
            pool.retiring = true;
            pool.targetDilution = 1.0F;
        }
    }

    /** Removes every server-managed pool and pending install. */
    public static void clearServerPools() {
        clearServerPoolsInternal();
    }

    /**
     * Handles a server clear: drops all server pools and ties the snapshot request state to the
     * current level.
     */
    public static void acceptServerClear() {
        // Clearing leaves requestedLevel null. Setting it to the current level here satisfies the
        // level check in tickServerPools, while the request schedule restarts from tick 0 with no
        // snapshot received.
        clearServerPoolsInternal();
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        requestedLevel = level;
        pendingServerPoolLevel = level;
        requestTicks = 0;
        receivedServerSnapshot = false;
    }

    /**
     * Marks the server snapshot for the current level as complete, which stops further requests.
     */
    public static void acceptServerSnapshotEnd() {
        // Ties completion to the current level; if the level later changes, tickServerPools clears
        // the flag and requests resume.
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        requestedLevel = level;
        requestTicks = 0;
        receivedServerSnapshot = true;
    }

    /**
     * Calls m_107274_ on every server pool of every level before dropping the maps; client-spawned
     * pools in ACTIVE_POOLS are left alone.
     */
    private static void clearServerPoolsInternal() {
        PENDING_SERVER_POOLS.clear();
        pendingServerPoolLevel = null;
        // Log the renderer install again the next time a server pool is installed.
        loggedParticleRendererInstall = false;
        for (Map<Long, BloodPoolParticle> pools : SERVER_POOLS.values()) {
            pools.values().forEach(Particle::m_107274_);
        }
        SERVER_POOLS.clear();
        // Snapshot state is reset as well, so requests resume on the next tickServerPools.
        receivedServerSnapshot = false;
        requestedLevel = null;
        requestTicks = 0;
    }

    /**
     * Installs up to 128 queued server pools per call, oldest first. Nothing happens until a level
     * and the Provider's sprite set both exist. A queue built for another level is discarded, and
     * that call installs nothing.
     */
    public static void flushPendingServerPools() {
        if (PENDING_SERVER_POOLS.isEmpty()) {
            return;
        }
        var minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || serverSprites == null) {
            return;
        }
        ClientLevel level = minecraft.f_91073_;
        // A queue filled while no level existed, or after a clear, is adopted by the first level
        // seen.
        if (pendingServerPoolLevel == null) {
            pendingServerPoolLevel = level;
        } else if (pendingServerPoolLevel != level) {
            PENDING_SERVER_POOLS.clear();
            pendingServerPoolLevel = level;
            return;
        }
        // Install a bounded number per call so a large snapshot is spread over several ticks.
        Iterator<Map.Entry<Long, PendingServerPool>> entries = PENDING_SERVER_POOLS.entrySet().iterator();
        int installed = 0;
        // installed++ compares the old value, so the loop runs at most 128 times. Each entry is
        // removed before its upsert, so the upsert cannot meet it again.
        while (entries.hasNext() && installed++ < MAX_PENDING_INSTALLS_PER_TICK) {
            PendingServerPool pending = entries.next().getValue();
            entries.remove();
            upsertServerPool(pending.id, pending.x, pending.y, pending.z,
                    pending.deposits, pending.dilution, pending.scale,
                    pending.legacyOnly, pending.surfaceFace, pending.orientationRadians,
                    pending.burnTicks, pending.burning, pending.settled);
        }
    }

    /**
     * Per-tick housekeeping. It drops map entries for other levels, drives snapshot requests, and
     * prunes server pools whose m_107276_() is false or that lie more than 224 blocks from the
     * local player.
     */
    public static void tickServerPools() {
        ClientLevel level = Minecraft.m_91087_().f_91073_;
        // When there is no level, these two lines empty both maps entirely.
        ACTIVE_POOLS.keySet().removeIf(other -> other != level);
        SERVER_POOLS.keySet().removeIf(other -> other != level);
        if (level == null) {
            return;
        }
        if (requestedLevel != level) {
            requestedLevel = level;
            requestTicks = 0;
            receivedServerSnapshot = false;
        }
        // Until a snapshot has arrived, request one after 20 ticks and then every 100 ticks.
        requestTicks++;
        // For example, requestTicks values of 20, 120 and 220 send a request, while 21 or 119 do
        // not.
        if (!receivedServerSnapshot && requestTicks >= 20 && Math.floorMod(requestTicks - 20, 100) == 0) {
            ObviLinNetwork.CHANNEL.sendToServer(new BloodPoolRequestPacket());
        }
        Map<Long, BloodPoolParticle> pools = SERVER_POOLS.get(level);
        if (pools == null || pools.isEmpty()) {
            return;
        }
        Iterator<Map.Entry<Long, BloodPoolParticle>> pooled = pools.entrySet().iterator();
        LocalPlayer player = Minecraft.m_91087_().f_91074_;
        // Removing through the iterator keeps the map consistent while pruning mid-iteration.
        while (pooled.hasNext()) {
            BloodPoolParticle pool = pooled.next().getValue();
            if (!pool.m_107276_()) {
                pooled.remove();
                continue;
            }
            if (player != null) {
                double x = player.m_20185_() - pool.fixedX;
                double y = player.m_20186_() - pool.fixedY;
                double z = player.m_20189_() - pool.fixedZ;
                // Drop pools that are out of range of the local player.
                if (x * x + y * y + z * z > SERVER_POOL_RETENTION_DISTANCE_SQUARED) {
                    pool.m_107274_();
                    pooled.remove();
                }
            }
        }
    }

    /**
     * Applies server values without touching position or face. Level arithmetic matches
     * addDeposits, so 12 deposits give level 3. A changed level, a missing sprite or a flipped
     * legacyOnly reselects the sprite and marks the mesh dirty.
     */
    private void applyServerState(int deposits, float dilution, float radiusScale,
                                  boolean legacyOnly, int burnTicks, boolean burning) {
        this.burnTicks = Mth.m_14045_(burnTicks, 0, BloodPoolFirePolicy.VANISH_TICKS);
        this.burning = burning;
        boolean policyChanged = this.legacyOnly != legacyOnly;
        this.legacyOnly = legacyOnly;
        // Zero or negative deposit counts become 1, so the level formula never goes below 1.
        this.deposits = Math.max(1, deposits);
        int nextLevel = Mth.m_14045_(
                1 + (this.deposits - 1) / DEPOSITS_PER_VISUAL_LEVEL, 1, VISUAL_LEVEL_COUNT);
        if (nextLevel != poolLevel || !spriteReady || policyChanged) {
            poolLevel = nextLevel;
            selectPoolSprite(poolLevel - 1);
            projectionDirty = true;
        }
        // Non-finite dilution counts as 0.
        targetDilution = Mth.m_14036_(Float.isFinite(dilution) ? dilution : 0.0F, 0.0F, 1.0F);
        if (!retiring) {
            // A drop in dilution applies at once; increases are eased in during ticks.
            displayedDilution = Math.min(displayedDilution, targetDilution);
        }
    }

    /**
     * Client-side entry point for spilt blood: adds to a matching nearby client pool, or else
     * spawns a BLOOD_POOL particle at the point through m_7106_.
     */
    public static void deposit(ClientLevel level, double x, double y, double z) {
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            return;
        }
        List<BloodPoolParticle> pools = ACTIVE_POOLS.computeIfAbsent(level, ignored -> new ArrayList<>());
        // Entries whose m_107276_() is false are pruned before the search.
        pools.removeIf(pool -> !pool.m_107276_());
        BloodPoolParticle nearest = findNearest(pools, x, y, z);
        if (nearest != null) {
            nearest.addDeposit();
            return;
        }
        level.m_7106_(ObviLinParticles.BLOOD_POOL.get(), x, y, z, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Picks the pool with the smallest horizontal distance within 0.3 blocks (0.09 squared) and
     * within 1.25 vertically, skipping any whose m_107276_() is false. For example, with pools at
     * horizontal offsets 0.2 and 0.25 from the query, the squared distances are 0.04 and 0.0625,
     * so the first wins; a pool at 0.31 (0.0961) is skipped.
     */
    @Nullable
    private static BloodPoolParticle findNearest(List<BloodPoolParticle> pools, double x, double y, double z) {
        BloodPoolParticle nearest = null;
        double nearestDistance = Double.MAX_VALUE;
        for (BloodPoolParticle pool : pools) {
            if (!pool.m_107276_()) {
                continue;
            }
            double dx = pool.f_107212_ - x;
            double dz = pool.f_107214_ - z;
            double distance = dx * dx + dz * dz;
            if (distance <= 0.09D
                    && Math.abs(pool.f_107213_ - y) <= MERGE_HEIGHT_TOLERANCE
                    && distance < nearestDistance) {
                nearest = pool;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    private void addDeposit() {
        addDeposits(1);
    }

    /**
     * Adds deposits, raises the level when the total passes a multiple of five (going from 5 to 6
     * moves level 1 to 2), and restores the fresh tint. Amounts of zero or less do nothing.
     */
    private void addDeposits(int amount) {
        int added = Math.max(0, amount);
        if (added <= 0) {
            return;
        }
        deposits += added;
        int nextLevel = Mth.m_14045_(
                1 + (deposits - 1) / DEPOSITS_PER_VISUAL_LEVEL, 1, VISUAL_LEVEL_COUNT);
        if (nextLevel != poolLevel || !spriteReady) {
            poolLevel = nextLevel;
            selectPoolSprite(poolLevel - 1);
            projectionDirty = true;
        }
        // Reset the age so the pool shows fresh blood again.
        f_107224_ = 0;
        updateBloodTint(0.0F);
    }

    /**
     * Per-tick update. Disabling pools in the config makes every pool call m_107274_ on its next
     * tick. Server pools advance fire, dilution and a capped age, then return. Client pools run
     * staggered merges and age out.
     */
    @Override
    public void m_5989_() {
        if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
            m_107274_();
            return;
        }
        if (!m_107276_()) {
            return;
        }
        // Counts every live tick for the timed projection refresh; age resets do not affect it.
        this.projectionTicks++;
        // Pin the pool in place and clear any velocity.
        this.f_107209_ = this.fixedX;
        this.f_107210_ = this.fixedY;
        this.f_107211_ = this.fixedZ;
        this.f_107212_ = this.fixedX;
        this.f_107213_ = this.fixedY;
        this.f_107214_ = this.fixedZ;
        this.f_107215_ = 0.0D;
        this.f_107216_ = 0.0D;
        this.f_107217_ = 0.0D;

        if (this.landingGrowthTicks < BloodPoolAppearancePolicy.LANDING_GROWTH_TICKS) {
            this.landingGrowthTicks++;
        }
        if (this.serverManaged) {
            if (this.burning) {
                this.burnTicks = Math.min(BloodPoolFirePolicy.VANISH_TICKS, this.burnTicks + 1);
            }
            // Moves 16% of the remaining gap per tick. Going from 0 toward 1 gives 0.16, 0.2944
            // and 0.4073 after three ticks.
            this.displayedDilution += (this.targetDilution - this.displayedDilution) * 0.16F;
            // Age stops at FRESH_TO_DARK_TICKS, which holds the tint at its final step.
            this.f_107224_ = Math.min(this.f_107224_ + 1, BloodTintPolicy.FRESH_TO_DARK_TICKS);
            if (this.retiring && this.displayedDilution >= 0.995F) {
                this.m_107274_();
            }
            return;
        }
        // For example, with mergeTickOffset 3, merges run at ages 5, 13, 21 and so on.
        if ((this.f_107224_ + this.mergeTickOffset) % MERGE_INTERVAL_TICKS == 0) {
            mergeNearbyPools();
        }
        // Age is incremented after the merge check, and the limit test uses the incremented value.
        if (++this.f_107224_ >= this.f_107225_) {
            this.m_107274_();
        }
    }

    /**
     * Absorbs every other client pool in merge range into this one, adding their deposits and
     * calling m_107274_ on them. Walking the list backwards lets entries be removed by index
     * without skipping any. This pool's deposits grow as it absorbs, so its level may rise during
     * the same pass.
     */
    private void mergeNearbyPools() {
        List<BloodPoolParticle> pools = ACTIVE_POOLS.get(this.f_107208_);
        if (pools == null) {
            return;
        }
        for (int i = pools.size() - 1; i >= 0; i--) {
            BloodPoolParticle other = pools.get(i);
            if (other == this) {
                continue;
            }
            if (!other.m_107276_()) {
                pools.remove(i);
                continue;
            }
            double dx = other.f_107212_ - this.f_107212_;
            double dz = other.f_107214_ - this.f_107214_;
            if (dx * dx + dz * dz <= 0.09D
                    && Math.abs(other.f_107213_ - this.f_107213_) <= MERGE_HEIGHT_TOLERANCE) {
                addDeposits(other.deposits);
                other.m_107274_();
                pools.remove(i);
            }
        }
    }

    /**
     * Draws the pool each frame. The mesh is rebuilt only when it is dirty, when the render size
     * has moved more than 0.0001, or after 200 projection ticks; lastGeometryRevision is recorded
     * only on rebuilds. Nothing is drawn until a sprite has been selected.
     */
    @Override
    public void m_5744_(VertexConsumer consumer, Camera camera, float partialTick) {
        if (!m_107276_()) {
            return;
        }
        // Revision for this level and the current bounding box; any change from the stored value
        // marks the mesh dirty.
        long geometryRevision = BloodSurfaceUpdates.revision(this.f_107208_, m_107277_());
        if (geometryRevision != this.lastGeometryRevision) {
            this.projectionDirty = true;
        }
        if (!this.spriteReady && !selectPoolSprite(Math.max(0, this.poolLevel - 1))) {
            // The sprite is not available yet; retry on a later frame.
            return;
        }
        // Tint is recomputed with partialTick, so the age fade and dilution advance between ticks
        // too.
        updateBloodTint(partialTick);
        float size = effectiveRenderSize(partialTick);
        int light = m_6355_(partialTick);
        Vec3 cameraPos = camera.m_90583_();

        // This branch builds and draws the wall mesh, with no step faces or core splatter; an
        // empty wall mesh draws nothing.
        if (this.surfaceFace.m_122434_().m_122479_()) {
            if (this.projectionDirty || Math.abs(this.cachedProjectionSize - size) > 0.0001F
                    || this.projectionTicks - this.lastProjectionRefreshAge >= PROJECTION_REFRESH_TICKS) {
                rebuildWallProjectionMesh(size);
                this.lastGeometryRevision = geometryRevision;
            }
            if (this.projectedWalls.isEmpty()) {
                return;
            }
            for (WallTile wall : this.projectedWalls) {
                renderProjectedWall(consumer, cameraPos, wall, size, light);
            }
            return;
        }

        if (this.projectionDirty || Math.abs(this.cachedProjectionSize - size) > 0.0001F
                || this.projectionTicks - this.lastProjectionRefreshAge >= PROJECTION_REFRESH_TICKS) {
            rebuildProjectionMesh(size);
            this.lastGeometryRevision = geometryRevision;
        }

        for (SurfaceTile tile : this.projectedSurfaces) {
            renderSurface(consumer, cameraPos, tile, size, light);
        }
        for (VerticalTile tile : this.projectedVerticals) {
            renderVertical(consumer, cameraPos, tile, size, light);
        }
        // The core splatter is emitted after the floor tiles and step faces.
        renderFloorCoreSplatter(consumer, cameraPos, partialTick, light);
    }

    @Override
    public AABB m_107277_() {
        // Floor projections reach above and below the origin, so bound the whole projection range.
        Direction face = this.surfaceFace;
        if (face == null) {
            return super.m_107277_();
        }
        float size = effectiveRenderSize(0.0F);
        // Walls on the X axis get a box 0.04 thick in X and spanning plus or minus size in Y and
        // Z; Z-axis walls are the same with the thin side on Z.
        if (face.m_122434_() == Direction.Axis.X) {
            return new AABB(this.f_107212_ - 0.02D, this.f_107213_ - size,
                    this.f_107214_ - size, this.f_107212_ + 0.02D,
                    this.f_107213_ + size, this.f_107214_ + size);
        }
        if (face.m_122434_() == Direction.Axis.Z) {
            return new AABB(this.f_107212_ - size, this.f_107213_ - size,
                    this.f_107214_ - 0.02D, this.f_107212_ + size,
                    this.f_107213_ + size, this.f_107214_ + 0.02D);
        }
        // Floor box: plus or minus size on X and Z, 1.40 below and 0.80 above the origin, which is
        // the scan range plus a 0.05 margin.
        return new AABB(this.f_107212_ - size, this.f_107213_ - PROJECTION_DOWN - 0.05D,
                this.f_107214_ - size, this.f_107212_ + size, this.f_107213_ + PROJECTION_UP + 0.05D,
                this.f_107214_ + size);
    }

    /**
     * Render half-extent: m_5902_ times the landing growth factor; adding partialTick lets growth
     * advance between ticks.
     */
    private float effectiveRenderSize(float partialTick) {
        float landingAge = this.landingGrowthTicks + Math.max(0.0F, partialTick);
        return m_5902_(partialTick) * BloodPoolAppearancePolicy.landingScale(landingAge);
    }

    /**
     * Chooses the sprite for a level index (clamped to 0..8) through BloodPixelScalePolicy, then
     * adopts its rotation and canvas-based quad size. Returns false, leaving spriteReady
     * unchanged, if the atlas lookup throws or returns null.
     */
    private boolean selectPoolSprite(int index) {
        int levelIndex = Mth.m_14045_(index, 0, VISUAL_LEVEL_COUNT - 1);
        int spriteIndex = BloodPixelScalePolicy.poolSpriteIndex(this.legacyOnly, levelIndex, this.visualSeed,
                Float.isFinite(this.targetOrientation), this.surfaceFace.m_122434_().m_122479_());
        TextureAtlasSprite selected;
        try {
            selected = this.sprites.m_5819_(spriteIndex, TEXTURE_COUNT - 1);
        } catch (RuntimeException spriteAtlasNotReady) {
            // The atlas is not ready yet; the caller retries later.
            return false;
        }
        if (selected == null) {
            return false;
        }
        // Only the directional sprite with a finite orientation uses it; every other sprite keeps
        // the seed's quarter turn.
        this.rotation = spriteIndex == DIRECTIONAL_POOL_SPRITE_INDEX && Float.isFinite(this.targetOrientation)
                ? this.targetOrientation : this.randomRotation;
        // The quad size follows the sprite's canvas size.
        int canvasPixels = Math.max(selected.m_245424_().m_246492_(), selected.m_245424_().m_245330_());
        this.f_107663_ = BloodPixelScalePolicy.quadHalfExtent(canvasPixels);
        this.m_108337_(selected);
        this.spriteReady = true;
        return true;
    }

    /**
     * Base colour comes from BloodTintPolicy at the fractional age; only server pools then apply
     * dilution and fire.
     */
    private void updateBloodTint(float partialTick) {
        BloodTintPolicy.Tint tint = BloodTintPolicy.atAge(this.f_107224_ + partialTick);
        this.f_107227_ = tint.red();
        this.f_107228_ = tint.green();
        this.f_107229_ = tint.blue();
        this.f_107230_ = tint.alpha();
        if (this.serverManaged && this.displayedDilution > 0.0F) {
            // Blend toward a washed-out colour and fade out as dilution rises.
            float t = this.displayedDilution * this.displayedDilution * (3.0F - 2.0F * this.displayedDilution);
            this.f_107227_ = Mth.m_14179_(t, this.f_107227_, 0.68F);
            this.f_107228_ = Mth.m_14179_(t, this.f_107228_, 0.34F);
            this.f_107229_ = Mth.m_14179_(t, this.f_107229_, 0.30F);
            this.f_107230_ *= 1.0F - t;
        }
        if (this.serverManaged) {
            // Burning fades server-managed pools.
            this.f_107230_ *= BloodPoolFirePolicy.opacity(this.burnTicks);
        }
    }

    /**
     * Rebuilds floor and step tiles for a square footprint of half-extent size. The footprint is
     * split at its own edges and at every collision box edge inside it. Each resulting cell gets
     * the top height found under its centre, cells not connected to the origin cell are hidden,
     * and the rest are merged into rectangles. Without an attached surface it returns with empty
     * lists and leaves the cache fields untouched, so the next frame tries again.
     */
    private void rebuildProjectionMesh(float size) {
        this.projectedSurfaces.clear();
        this.projectedVerticals.clear();
        if (!hasAttachedSurface()) {
            return;
        }
        double minX = this.f_107212_ - size;
        double maxX = this.f_107212_ + size;
        double minZ = this.f_107214_ - size;
        double maxZ = this.f_107214_ + size;

        List<Double> xCuts = new ArrayList<>();
        List<Double> zCuts = new ArrayList<>();
        xCuts.add(minX);
        xCuts.add(maxX);
        zCuts.add(minZ);
        zCuts.add(maxZ);
        collectCollisionCuts(minX, maxX, minZ, maxZ, xCuts, zCuts);
        sortAndDeduplicate(xCuts);
        sortAndDeduplicate(zCuts);

        // For example, bounds 9.6 and 10.6 with a block edge at 10.0 give the cuts 9.6, 10.0 and
        // 10.6, so there are two columns of cells.
        int xCells = xCuts.size() - 1;
        int zCells = zCuts.size() - 1;
        double[][] heights = new double[xCells][zCells];
        for (int x = 0; x < xCells; x++) {
            double centreX = (xCuts.get(x) + xCuts.get(x + 1)) * 0.5D;
            for (int z = 0; z < zCells; z++) {
                double centreZ = (zCuts.get(z) + zCuts.get(z + 1)) * 0.5D;
                // Each cell is sampled once at its centre; NaN marks a cell with nothing solid in
                // the scanned range.
                heights[x][z] = projectedSurfaceY(centreX, centreZ);
            }
        }

        // The footprint can span steps up or down. Keep only the surface connected to the origin cell.
        double[][] visibleHeights = connectedOriginSurface(xCuts, zCuts, heights);
        buildHorizontalTiles(xCuts, zCuts, visibleHeights);
        buildVerticalTiles(xCuts, zCuts, heights, visibleHeights, size);
        this.cachedProjectionSize = size;
        this.projectionDirty = false;
        this.lastProjectionRefreshAge = this.projectionTicks;
    }

    /**
     * Adds the X and Z edges of every collision box in the blocks under the footprint as cuts
     * strictly inside it, scanning from the block at origin Y + 0.75 down to the block at origin Y
     * - 1.35. For example, an origin Y of 64.2 scans Y 64, 63 and 62.
     */
    private void collectCollisionCuts(double minX, double maxX, double minZ, double maxZ,
                                      List<Double> xCuts, List<Double> zCuts) {
        int startY = Mth.m_14107_(this.f_107213_ + PROJECTION_UP);
        int endY = Mth.m_14107_(this.f_107213_ - PROJECTION_DOWN);
        int minBlockX = Mth.m_14107_(minX);
        // Subtracting epsilon keeps a footprint that ends exactly on a block edge, such as maxX =
        // 11.0, from scanning block 11.
        int maxBlockX = Mth.m_14107_(maxX - GEOMETRY_EPSILON);
        int minBlockZ = Mth.m_14107_(minZ);
        int maxBlockZ = Mth.m_14107_(maxZ - GEOMETRY_EPSILON);

        for (int x = minBlockX; x <= maxBlockX; x++) {
            for (int z = minBlockZ; z <= maxBlockZ; z++) {
                for (int y = startY; y >= endY; y--) {
                    this.projectionPos.m_122178_(x, y, z);
                    VoxelShape shape = this.f_107208_.m_8055_(this.projectionPos)
                            .m_60812_(this.f_107208_, this.projectionPos);
                    for (AABB box : shape.m_83299_()) {
                        addCutIfInside(xCuts, x + box.f_82288_, minX, maxX);
                        addCutIfInside(xCuts, x + box.f_82291_, minX, maxX);
                        addCutIfInside(zCuts, z + box.f_82290_, minZ, maxZ);
                        addCutIfInside(zCuts, z + box.f_82293_, minZ, maxZ);
                    }
                }
            }
        }
    }

    /**
     * Cuts within epsilon of the footprint bounds are dropped, since the bounds are already
     * present.
     */
    private static void addCutIfInside(List<Double> cuts, double value, double min, double max) {
        if (value > min + GEOMETRY_EPSILON && value < max - GEOMETRY_EPSILON) {
            cuts.add(value);
        }
    }

    /**
     * Sorts ascending and collapses, in place, any value within 1e-5 of the last kept one. For
     * example, 0.5, 0.500001 and 1.0 become 0.5 and 1.0. The callers always seed the list with two
     * bounds, which the starting write index of 1 relies on.
     */
    private static void sortAndDeduplicate(List<Double> cuts) {
        Collections.sort(cuts);
        int write = 1;
        for (int read = 1; read < cuts.size(); read++) {
            double value = cuts.get(read);
            if (Math.abs(value - cuts.get(write - 1)) > GEOMETRY_EPSILON) {
                cuts.set(write++, value);
            }
        }
        cuts.subList(write, cuts.size()).clear();
    }

    /**
     * Greedy rectangle merge over the height grid. From each unconsumed cell that has a height, it
     * extends along Z while heights match, then along X while the whole Z span of the next row
     * matches and is unconsumed; it then marks that block consumed and emits one tile lifted by
     * surfaceOffset. A 2 by 2 grid all at 65.0 becomes one tile; with one cell at 64.0 it becomes
     * three.
     */
    private void buildHorizontalTiles(List<Double> xCuts, List<Double> zCuts, double[][] heights) {
        int xCells = heights.length;
        int zCells = heights[0].length;
        boolean[][] consumed = new boolean[xCells][zCells];
        for (int x = 0; x < xCells; x++) {
            for (int z = 0; z < zCells; z++) {
                double height = heights[x][z];
                if (consumed[x][z] || Double.isNaN(height)) {
                    continue;
                }
                int spanEnd = z + 1;
                while (spanEnd < zCells && !consumed[x][spanEnd] && sameHeight(height, heights[x][spanEnd])) {
                    spanEnd++;
                }
                int xEnd = x + 1;
                while (xEnd < xCells && rowMatches(heights, consumed, xEnd, z, spanEnd, height)) {
                    xEnd++;
                }
                for (int markX = x; markX < xEnd; markX++) {
                    for (int markZ = z; markZ < spanEnd; markZ++) {
                        consumed[markX][markZ] = true;
                    }
                }
                this.projectedSurfaces.add(new SurfaceTile(xCuts.get(x), xCuts.get(xEnd),
                        zCuts.get(z), zCuts.get(spanEnd), height + this.surfaceOffset));
            }
        }
    }

    /**
     * True when every cell of row x from startZ up to endZ - 1 is unconsumed and at the same
     * height.
     */
    private static boolean rowMatches(double[][] heights, boolean[][] consumed,
                                      int x, int startZ, int endZ, double height) {
        for (int z = startZ; z < endZ; z++) {
            if (consumed[x][z] || !sameHeight(height, heights[x][z])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Breadth-first flood from the origin cell: a neighbour joins when
     * BloodPoolSurfaceProjectionPolicy.connects accepts the height step from the current cell.
     * Cells never reached stay NaN and are not drawn, which removes floor patches on unrelated
     * steps or ledges inside the footprint. With no origin cell, every cell stays NaN.
     */
    private double[][] connectedOriginSurface(List<Double> xCuts, List<Double> zCuts, double[][] heights) {
        int xCells = heights.length;
        int zCells = heights[0].length;
        double[][] visible = new double[xCells][zCells];
        for (int x = 0; x < xCells; x++) {
            Arrays.fill(visible[x], Double.NaN);
        }
        int[] origin = findOriginCell(xCuts, zCuts, heights);
        if (origin == null) {
            return visible;
        }

        int originX = origin[0];
        int originZ = origin[1];
        boolean[][] visited = new boolean[xCells][zCells];
        ArrayDeque<int[]> queue = new ArrayDeque<>();
        queue.add(new int[] {originX, originZ});
        visited[originX][originZ] = true;

        while (!queue.isEmpty()) {
            int[] cell = queue.removeFirst();
            int x = cell[0];
            int z = cell[1];
            double height = heights[x][z];
            // A NaN cell is not drawn and does not spread to its neighbours.
            if (Double.isNaN(height)) {
                continue;
            }
            visible[x][z] = height;
            enqueueSurfaceNeighbour(queue, visited, heights, x - 1, z, height);
            enqueueSurfaceNeighbour(queue, visited, heights, x + 1, z, height);
            enqueueSurfaceNeighbour(queue, visited, heights, x, z - 1, height);
            enqueueSurfaceNeighbour(queue, visited, heights, x, z + 1, height);
        }
        return visible;
    }

    /**
     * Finds the cell containing the pool's X and Z, within epsilon, whose height is closest to the
     * pool's Y. On a cut line both neighbouring cells qualify and the nearer height wins; on a tie
     * the first one found is kept. Returns null when no such cell has a height.
     */
    @Nullable
    private int[] findOriginCell(List<Double> xCuts, List<Double> zCuts, double[][] heights) {
        int[] best = null;
        double nearestHeight = Double.MAX_VALUE;
        for (int x = 0; x < xCuts.size() - 1; x++) {
            if (this.f_107212_ < xCuts.get(x) - GEOMETRY_EPSILON
                    || this.f_107212_ > xCuts.get(x + 1) + GEOMETRY_EPSILON) {
                continue;
            }
            for (int z = 0; z < zCuts.size() - 1; z++) {
                if (this.f_107214_ < zCuts.get(z) - GEOMETRY_EPSILON
                        || this.f_107214_ > zCuts.get(z + 1) + GEOMETRY_EPSILON) {
                    continue;
                }
                double height = heights[x][z];
                if (!Double.isNaN(height)) {
                    double distance = Math.abs(height - this.f_107213_);
                    if (distance < nearestHeight) {
                        nearestHeight = distance;
                        best = new int[] {x, z};
                    }
                }
            }
        }
        return best;
    }

    private static void enqueueSurfaceNeighbour(ArrayDeque<int[]> queue, boolean[][] visited,
                                                double[][] heights, int x, int z, double currentHeight) {
        if (x < 0 || z < 0 || x >= heights.length || z >= heights[0].length || visited[x][z]) {
            return;
        }
        if (BloodPoolSurfaceProjectionPolicy.connects(currentHeight, heights[x][z])) {
            visited[x][z] = true;
            queue.addLast(new int[] {x, z});
        }
    }

    private void buildVerticalTiles(List<Double> xCuts, List<Double> zCuts, double[][] rawHeights,
                                    double[][] visibleHeights, float size) {
        int xCells = rawHeights.length;
        int zCells = rawHeights[0].length;
        // Compare the raw collision heights as well as the visible surface, so a drop from a
        // visible cell down to a hidden one still gets a folded side face.
        for (int boundaryX = 1; boundaryX < xCells; boundaryX++) {
            double plane = xCuts.get(boundaryX);
            for (int z = 0; z < zCells; z++) {
                double lowerRaw = rawHeights[boundaryX - 1][z];
                double upperRaw = rawHeights[boundaryX][z];
                double fold = foldDirection(lowerRaw, upperRaw,
                        visibleHeights[boundaryX - 1][z], visibleHeights[boundaryX][z]);
                if (fold == 0.0D) {
                    continue;
                }
                double minAlong = zCuts.get(z);
                double maxAlong = zCuts.get(z + 1);
                double maxY = Math.max(lowerRaw, upperRaw);
                // For fold 1 this is the footprint's maximum edge minus the plane; for fold -1 it
                // is the plane minus the minimum edge.
                double distanceToFoldPlane = fold > 0.0D ? size - (plane - this.f_107212_)
                        : plane - this.f_107212_ + size;
                double height = Math.min(maxY - Math.min(lowerRaw, upperRaw),
                        Math.max(0.0D, distanceToFoldPlane));
                if (height <= HEIGHT_EPSILON) {
                    continue;
                }
                // The face is pushed off the plane toward the lower side by surfaceOffset, and
                // both Y bounds are lifted by the same offset as the floor tiles.
                this.projectedVerticals.add(new VerticalTile(true, plane + fold * this.surfaceOffset, minAlong,
                        maxAlong, maxY - height + this.surfaceOffset, maxY + this.surfaceOffset, fold));
            }
        }
        for (int boundaryZ = 1; boundaryZ < zCells; boundaryZ++) {
            double plane = zCuts.get(boundaryZ);
            for (int x = 0; x < xCells; x++) {
                double lowerRaw = rawHeights[x][boundaryZ - 1];
                double upperRaw = rawHeights[x][boundaryZ];
                double fold = foldDirection(lowerRaw, upperRaw,
                        visibleHeights[x][boundaryZ - 1], visibleHeights[x][boundaryZ]);
                if (fold == 0.0D) {
                    continue;
                }
                double minAlong = xCuts.get(x);
                double maxAlong = xCuts.get(x + 1);
                double maxY = Math.max(lowerRaw, upperRaw);
                double distanceToFoldPlane = fold > 0.0D ? size - (plane - this.f_107214_)
                        : plane - this.f_107214_ + size;
                double height = Math.min(maxY - Math.min(lowerRaw, upperRaw),
                        Math.max(0.0D, distanceToFoldPlane));
                if (height <= HEIGHT_EPSILON) {
                    continue;
                }
                this.projectedVerticals.add(new VerticalTile(false, plane + fold * this.surfaceOffset, minAlong,
                        maxAlong, maxY - height + this.surfaceOffset, maxY + this.surfaceOffset, fold));
            }
        }
    }

    /**
     * Returns 1 or -1 when a visible cell sits above its neighbour on the first or second side,
     * or 0 when no side face is needed.
     */
    private static double foldDirection(double firstRaw, double secondRaw,
                                        double firstVisible, double secondVisible) {
        if (!Double.isNaN(firstVisible) && !Double.isNaN(secondRaw)
                && firstRaw > secondRaw + HEIGHT_EPSILON) {
            return 1.0D;
        }
        if (!Double.isNaN(secondVisible) && !Double.isNaN(firstRaw)
                && secondRaw > firstRaw + HEIGHT_EPSILON) {
            return -1.0D;
        }
        return 0.0D;
    }

    private static boolean hasHeightTransition(double first, double second) {
        return !Double.isNaN(first) && !Double.isNaN(second) && !sameHeight(first, second);
    }

    /**
     * NaN never matches, not even another NaN, so empty cells never merge.
     */
    private static boolean sameHeight(double first, double second) {
        return !Double.isNaN(first) && !Double.isNaN(second)
                && Math.abs(first - second) <= HEIGHT_EPSILON;
    }

    /**
     * Top of the first collision found in the block column at floor(x), floor(z), scanning down
     * from origin Y + 0.75 to origin Y - 1.35. Within that block it returns the highest box top
     * whose XZ rectangle contains the point, edges included. A block whose boxes miss the point is
     * passed over and the scan continues below. Returns NaN when nothing is hit.
     */
    private double projectedSurfaceY(double x, double z) {
        int startY = Mth.m_14107_(this.f_107213_ + PROJECTION_UP);
        int endY = Mth.m_14107_(this.f_107213_ - PROJECTION_DOWN);
        for (int y = startY; y >= endY; y--) {
            this.projectionPos.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));
            VoxelShape shape = this.f_107208_.m_8055_(this.projectionPos)
                    .m_60812_(this.f_107208_, this.projectionPos);
            if (shape.m_83281_()) {
                continue;
            }
            double localX = x - this.projectionPos.m_123341_();
            double localZ = z - this.projectionPos.m_123343_();
            double best = Double.NaN;
            for (AABB box : shape.m_83299_()) {
                if (localX >= box.f_82288_ && localX <= box.f_82291_
                        && localZ >= box.f_82290_ && localZ <= box.f_82293_) {
                    best = Math.max(Double.isNaN(best) ? -Double.MAX_VALUE : best, this.projectionPos.m_123342_() + box.f_82292_);
                }
            }
            if (!Double.isNaN(best)) {
                return best;
            }
        }
        return Double.NaN;
    }

    /**
     * Floor quad at the tile's height; UVs come from world offsets to the pool centre, so adjacent
     * tiles continue one texture.
     */
    private void renderSurface(VertexConsumer consumer, Vec3 cameraPos, SurfaceTile tile, float size, int light) {
        vertexWorld(consumer, cameraPos, tile.minX, tile.y, tile.minZ, size, light);
        vertexWorld(consumer, cameraPos, tile.minX, tile.y, tile.maxZ, size, light);
        vertexWorld(consumer, cameraPos, tile.maxX, tile.y, tile.maxZ, size, light);
        vertexWorld(consumer, cameraPos, tile.maxX, tile.y, tile.minZ, size, light);
    }

    /**
     * Lays the wall splatter sprite over the floor core when BloodPixelScalePolicy selects it for
     * this level and seed. The core is a square of that sprite's own half-extent, scaled by
     * landing growth, centred on the pool and clipped to each floor tile.
     */
    private void renderFloorCoreSplatter(VertexConsumer consumer, Vec3 cameraPos,
                                         float partialTick, int light) {
        if (!BloodPixelScalePolicy.useWallSplatterFloorCore(
                this.legacyOnly, Math.max(0, this.poolLevel - 1), this.visualSeed)) {
            return;
        }
        // Skips the overlay this frame if the sprite cannot be fetched yet.
        TextureAtlasSprite core = floorCoreSprite();
        if (core == null) {
            return;
        }
        int canvasPixels = Math.max(core.m_245424_().m_246492_(), core.m_245424_().m_245330_());
        float landingAge = this.landingGrowthTicks + Math.max(0.0F, partialTick);
        float coreSize = BloodPixelScalePolicy.quadHalfExtent(canvasPixels)
                * BloodPoolAppearancePolicy.landingScale(landingAge);
        double coreMinX = this.f_107212_ - coreSize;
        double coreMaxX = this.f_107212_ + coreSize;
        double coreMinZ = this.f_107214_ - coreSize;
        double coreMaxZ = this.f_107214_ + coreSize;
        for (SurfaceTile tile : this.projectedSurfaces) {
            // Clip the floor tiles to the core square rather than stretching the UVs, so the
            // splatter keeps its world position across several projected tiles.
            double minX = Math.max(tile.minX, coreMinX);
            double maxX = Math.min(tile.maxX, coreMaxX);
            double minZ = Math.max(tile.minZ, coreMinZ);
            double maxZ = Math.min(tile.maxZ, coreMaxZ);
            if (maxX - minX <= GEOMETRY_EPSILON || maxZ - minZ <= GEOMETRY_EPSILON) {
                continue;
            }
            double y = tile.y + FLOOR_CORE_OVERLAY_OFFSET;
            vertexCore(consumer, cameraPos, minX, y, minZ, coreSize, light, core);
            vertexCore(consumer, cameraPos, minX, y, maxZ, coreSize, light, core);
            vertexCore(consumer, cameraPos, maxX, y, maxZ, coreSize, light, core);
            vertexCore(consumer, cameraPos, maxX, y, minZ, coreSize, light, core);
        }
    }

    /**
     * Caches the splatter sprite once a lookup returns it. A throwing lookup returns null, and a
     * null result leaves the cache empty, so the next frame asks again.
     */
    @Nullable
    private TextureAtlasSprite floorCoreSprite() {
        if (this.floorCoreSprite != null) {
            return this.floorCoreSprite;
        }
        try {
            this.floorCoreSprite = this.sprites.m_5819_(BloodPixelScalePolicy.WALL_LARGE_POOL_SPRITE, TEXTURE_COUNT - 1);
        } catch (RuntimeException spriteAtlasNotReady) {
            return null;
        }
        return this.floorCoreSprite;
    }

    /**
     * Step face quad. U follows the position along the boundary. V starts at the plane's offset
     * from the centre and continues by the fold height in the fold direction, so the floor image
     * reads as bent down the step. For example, with the plane 0.25 past the centre, fold 1 and
     * height 0.25, V runs from 0.25 to 0.5.
     */
    private void renderVertical(VertexConsumer consumer, Vec3 cameraPos, VerticalTile tile, float size, int light) {
        double foldHeight = tile.maxY - tile.minY;
        if (tile.xPlane) {
            double topV = tile.plane - this.f_107212_;
            double bottomV = topV + tile.foldDirection * foldHeight;
            vertexTextured(consumer, cameraPos, tile.plane, tile.maxY, tile.minAlong,
                    topV, tile.minAlong - this.f_107214_, size, light);
            vertexTextured(consumer, cameraPos, tile.plane, tile.minY, tile.minAlong,
                    bottomV, tile.minAlong - this.f_107214_, size, light);
            vertexTextured(consumer, cameraPos, tile.plane, tile.minY, tile.maxAlong,
                    bottomV, tile.maxAlong - this.f_107214_, size, light);
            vertexTextured(consumer, cameraPos, tile.plane, tile.maxY, tile.maxAlong,
                    topV, tile.maxAlong - this.f_107214_, size, light);
        } else {
            double topV = tile.plane - this.f_107214_;
            double bottomV = topV + tile.foldDirection * foldHeight;
            vertexTextured(consumer, cameraPos, tile.minAlong, tile.maxY, tile.plane,
                    tile.minAlong - this.f_107212_, topV, size, light);
            vertexTextured(consumer, cameraPos, tile.maxAlong, tile.maxY, tile.plane,
                    tile.maxAlong - this.f_107212_, topV, size, light);
            vertexTextured(consumer, cameraPos, tile.maxAlong, tile.minY, tile.plane,
                    tile.maxAlong - this.f_107212_, bottomV, size, light);
            vertexTextured(consumer, cameraPos, tile.minAlong, tile.minY, tile.plane,
                    tile.minAlong - this.f_107212_, bottomV, size, light);
        }
    }

    /**
     * Wall counterpart of rebuildProjectionMesh. The footprint spans plus or minus size across the
     * wall and in Y around the origin, each cell gets the nearest face plane behind the pool, and
     * equal planes merge into rectangles by the same greedy scheme. No connectivity filter or side
     * faces are applied here.
     */
    private void rebuildWallProjectionMesh(float size) {
        this.projectedWalls.clear();
        if (!hasAttachedSurface()) {
            return;
        }
        // For example, an X-axis wall with pool Z 5.5 and size 0.5 spans across from 5.0 to 6.0.
        double minAcross = wallAcross(this.f_107212_, this.f_107214_) - size;
        double maxAcross = wallAcross(this.f_107212_, this.f_107214_) + size;
        double minY = this.f_107213_ - size;
        double maxY = this.f_107213_ + size;
        List<Double> acrossCuts = new ArrayList<>();
        List<Double> yCuts = new ArrayList<>();
        acrossCuts.add(minAcross);
        acrossCuts.add(maxAcross);
        yCuts.add(minY);
        yCuts.add(maxY);
        collectWallCollisionCuts(minAcross, maxAcross, minY, maxY, acrossCuts, yCuts);
        sortAndDeduplicate(acrossCuts);
        sortAndDeduplicate(yCuts);
        int acrossCells = acrossCuts.size() - 1;
        int yCells = yCuts.size() - 1;
        double[][] planes = new double[acrossCells][yCells];
        for (int a = 0; a < acrossCells; a++) {
            double acrossCentre = (acrossCuts.get(a) + acrossCuts.get(a + 1)) * 0.5D;
            for (int y = 0; y < yCells; y++) {
                double yCentre = (yCuts.get(y) + yCuts.get(y + 1)) * 0.5D;
                planes[a][y] = projectedWallPlane(acrossCentre, yCentre);
            }
        }
        boolean[][] consumed = new boolean[acrossCells][yCells];
        for (int across = 0; across < acrossCells; across++) {
            for (int y = 0; y < yCells; y++) {
                double plane = planes[across][y];
                if (consumed[across][y] || Double.isNaN(plane)) {
                    continue;
                }
                int yEnd = y + 1;
                while (yEnd < yCells && !consumed[across][yEnd] && sameHeight(plane, planes[across][yEnd])) {
                    yEnd++;
                }
                int acrossEnd = across + 1;
                while (acrossEnd < acrossCells && wallRowsMatch(planes, consumed, acrossEnd, y, yEnd, plane)) {
                    acrossEnd++;
                }
                for (int markAcross = across; markAcross < acrossEnd; markAcross++) {
                    for (int markY = y; markY < yEnd; markY++) {
                        consumed[markAcross][markY] = true;
                    }
                }
                // The plane is pushed off the wall by surfaceOffset along the face's direction
                // sign.
                this.projectedWalls.add(new WallTile(plane + wallNormalOffset(), acrossCuts.get(across),
                        acrossCuts.get(acrossEnd), yCuts.get(y), yCuts.get(yEnd)));
            }
        }
        this.cachedProjectionSize = size;
        this.projectionDirty = false;
        this.lastProjectionRefreshAge = this.projectionTicks;
    }

    /**
     * Asks BloodSurfaceSupportPolicy whether a supporting surface remains, probing this pool's
     * level for block availability and collision boxes. When the check is not available it returns
     * false with no other effect, so the rebuild is retried. When the check reports no surface,
     * the pool calls m_107274_. Otherwise the surface found is kept for the next check.
     */
    private boolean hasAttachedSurface() {
        BloodSurfaceSupportPolicy.Check check = BloodSurfaceSupportPolicy.check(
                this.f_107212_, this.f_107213_, this.f_107214_, this.surfaceFace,
                this.attachedSupport, new BloodSurfaceSupportPolicy.Probe() {
                    @Override
                    public boolean available(BlockPos position) {
                        return BloodPoolParticle.this.f_107208_.m_46805_(position);
                    }

                    @Override
                    public List<AABB> boxes(BlockPos position) {
                        return BloodPoolParticle.this.f_107208_.m_8055_(position)
                                .m_60812_(BloodPoolParticle.this.f_107208_, position).m_83299_();
                    }
                });
        if (!check.available()) {
            return false;
        }
        if (check.surface() == null) {
            m_107274_();
            return false;
        }
        this.attachedSupport = check.surface();
        return true;
    }

    /**
     * True when every cell of column across from startY up to endY - 1 is unconsumed and on the
     * same plane.
     */
    private boolean wallRowsMatch(double[][] planes, boolean[][] consumed, int across, int startY, int endY, double plane) {
        for (int y = startY; y < endY; y++) {
            if (consumed[across][y] || !sameHeight(plane, planes[across][y])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Collects across and Y cuts from every collision box in blocks within 1.05 of the pool on X
     * and Z and inside the footprint's Y range. The across coordinate is Z for walls on the X axis
     * and X otherwise.
     */
    private void collectWallCollisionCuts(double minAcross, double maxAcross, double minY, double maxY,
                                          List<Double> acrossCuts, List<Double> yCuts) {
        int minX = Mth.m_14107_(this.f_107212_ - WALL_PROJECTION_DEPTH);
        int maxX = Mth.m_14107_(this.f_107212_ + WALL_PROJECTION_DEPTH);
        int minZ = Mth.m_14107_(this.f_107214_ - WALL_PROJECTION_DEPTH);
        int maxZ = Mth.m_14107_(this.f_107214_ + WALL_PROJECTION_DEPTH);
        int blockMinY = Mth.m_14107_(minY);
        int blockMaxY = Mth.m_14107_(maxY - GEOMETRY_EPSILON);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                for (int y = blockMinY; y <= blockMaxY; y++) {
                    this.projectionPos.m_122178_(x, y, z);
                    VoxelShape shape = this.f_107208_.m_8055_(this.projectionPos)
                            .m_60812_(this.f_107208_, this.projectionPos);
                    for (AABB box : shape.m_83299_()) {
                        double first = this.surfaceFace.m_122434_() == Direction.Axis.X ? z + box.f_82290_ : x + box.f_82288_;
                        double last = this.surfaceFace.m_122434_() == Direction.Axis.X ? z + box.f_82293_ : x + box.f_82291_;
                        addCutIfInside(acrossCuts, first, minAcross, maxAcross);
                        addCutIfInside(acrossCuts, last, minAcross, maxAcross);
                        addCutIfInside(yCuts, y + box.f_82289_, minY, maxY);
                        addCutIfInside(yCuts, y + box.f_82292_, minY, maxY);
                    }
                }
            }
        }
    }

    /**
     * Among boxes in the block row floor(y) near the pool that contain the point within epsilon,
     * finds the face plane closest behind the pool; its signed distance from the pool's own plane
     * coordinate must lie between -epsilon and 1.05. For a face with a positive direction sign,
     * pool X 10.002 and a box face at 10.0 give a distance of 0.002 and are accepted, while a face
     * at 8.9 gives 1.102 and is not. Returns NaN when no box qualifies.
     */
    private double projectedWallPlane(double across, double y) {
        double best = Double.NaN;
        double bestDistance = Double.MAX_VALUE;
        int minX = Mth.m_14107_(this.f_107212_ - WALL_PROJECTION_DEPTH);
        int maxX = Mth.m_14107_(this.f_107212_ + WALL_PROJECTION_DEPTH);
        int minZ = Mth.m_14107_(this.f_107214_ - WALL_PROJECTION_DEPTH);
        int maxZ = Mth.m_14107_(this.f_107214_ + WALL_PROJECTION_DEPTH);
        int blockY = Mth.m_14107_(y);
        for (int x = minX; x <= maxX; x++) {
            for (int z = minZ; z <= maxZ; z++) {
                this.projectionPos.m_122178_(x, blockY, z);
                VoxelShape shape = this.f_107208_.m_8055_(this.projectionPos)
                        .m_60812_(this.f_107208_, this.projectionPos);
                for (AABB box : shape.m_83299_()) {
                    double localAcross = this.surfaceFace.m_122434_() == Direction.Axis.X ? across - z : across - x;
                    double localY = y - blockY;
                    boolean acrossInside = this.surfaceFace.m_122434_() == Direction.Axis.X
                            ? localAcross >= box.f_82290_ - GEOMETRY_EPSILON && localAcross <= box.f_82293_ + GEOMETRY_EPSILON
                            : localAcross >= box.f_82288_ - GEOMETRY_EPSILON && localAcross <= box.f_82291_ + GEOMETRY_EPSILON;
                    if (!acrossInside || localY < box.f_82289_ - GEOMETRY_EPSILON
                            || localY > box.f_82292_ + GEOMETRY_EPSILON) {
                        continue;
                    }
                    double plane = wallFacePlane(x, z, box);
                    double distance = this.surfaceFace.m_122421_().m_122540_() * (wallPlaneOrigin() - plane);
                    if (distance >= -GEOMETRY_EPSILON && distance <= WALL_PROJECTION_DEPTH && distance < bestDistance) {
                        bestDistance = distance;
                        best = plane;
                    }
                }
            }
        }
        return best;
    }

    /**
     * World coordinate of the box side that matches this wall direction; any other face falls back
     * to the pool's own plane coordinate.
     */
    private double wallFacePlane(int x, int z, AABB box) {
        return switch (this.surfaceFace) {
            case EAST -> x + box.f_82291_;
            case WEST -> x + box.f_82288_;
            case SOUTH -> z + box.f_82293_;
            case NORTH -> z + box.f_82290_;
            default -> wallPlaneOrigin();
        };
    }

    private double wallPlaneOrigin() {
        return this.surfaceFace.m_122434_() == Direction.Axis.X ? this.f_107212_ : this.f_107214_;
    }

    /**
     * Coordinate running along the wall: Z for X-axis walls and X for Z-axis walls.
     */
    private double wallAcross(double x, double z) {
        return this.surfaceFace.m_122434_() == Direction.Axis.X ? z : x;
    }

    /**
     * Offset along the wall normal, signed by the face's axis direction.
     */
    private double wallNormalOffset() {
        return this.surfaceFace.m_122421_().m_122540_() * this.surfaceOffset;
    }

    /**
     * Emits one wall tile. UVs are the tile's offsets from the pool centre across the wall and in
     * Y. For faces other than EAST and SOUTH the across offset is negated and the vertex order
     * differs.
     */
    private void renderProjectedWall(VertexConsumer consumer, Vec3 cameraPos, WallTile wall, float size, int light) {
        double minAcross = wall.minAcross - wallAcross(this.f_107212_, this.f_107214_);
        double maxAcross = wall.maxAcross - wallAcross(this.f_107212_, this.f_107214_);
        double minY = wall.minY - this.f_107213_;
        double maxY = wall.maxY - this.f_107213_;
        if (this.surfaceFace.m_122434_() == Direction.Axis.X) {
            if (this.surfaceFace == Direction.EAST) {
                vertexWall(consumer, cameraPos, wall.plane, wall.minY, wall.minAcross, minAcross, minY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.maxY, wall.minAcross, minAcross, maxY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.maxY, wall.maxAcross, maxAcross, maxY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.minY, wall.maxAcross, maxAcross, minY, size, light);
            } else {
                vertexWall(consumer, cameraPos, wall.plane, wall.minY, wall.minAcross, -minAcross, minY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.minY, wall.maxAcross, -maxAcross, minY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.maxY, wall.maxAcross, -maxAcross, maxY, size, light);
                vertexWall(consumer, cameraPos, wall.plane, wall.maxY, wall.minAcross, -minAcross, maxY, size, light);
            }
            return;
        }
        if (this.surfaceFace == Direction.SOUTH) {
            vertexWall(consumer, cameraPos, wall.minAcross, wall.minY, wall.plane, minAcross, minY, size, light);
            vertexWall(consumer, cameraPos, wall.maxAcross, wall.minY, wall.plane, maxAcross, minY, size, light);
            vertexWall(consumer, cameraPos, wall.maxAcross, wall.maxY, wall.plane, maxAcross, maxY, size, light);
            vertexWall(consumer, cameraPos, wall.minAcross, wall.maxY, wall.plane, minAcross, maxY, size, light);
        } else {
            vertexWall(consumer, cameraPos, wall.minAcross, wall.minY, wall.plane, -minAcross, minY, size, light);
            vertexWall(consumer, cameraPos, wall.minAcross, wall.maxY, wall.plane, -minAcross, maxY, size, light);
            vertexWall(consumer, cameraPos, wall.maxAcross, wall.maxY, wall.plane, -maxAcross, maxY, size, light);
            vertexWall(consumer, cameraPos, wall.maxAcross, wall.minY, wall.plane, -maxAcross, minY, size, light);
        }
    }

    /**
     * Draws one untiled wall quad of half-extent size centred on the pool, with UVs from -size to
     * size. It uses the same per-face vertex order and U sign as renderProjectedWall.
     */
    private void renderWall(VertexConsumer consumer, Vec3 cameraPos, float size, int light) {
        double minY = this.f_107213_ - size;
        double maxY = this.f_107213_ + size;
        if (this.surfaceFace.m_122434_() == Direction.Axis.X) {
            double minZ = this.f_107214_ - size;
            double maxZ = this.f_107214_ + size;
            if (this.surfaceFace == Direction.EAST) {
                vertexWall(consumer, cameraPos, this.f_107212_, minY, minZ, -size, -size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, maxY, minZ, -size, size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, maxY, maxZ, size, size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, minY, maxZ, size, -size, size, light);
            } else {
                vertexWall(consumer, cameraPos, this.f_107212_, minY, minZ, size, -size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, minY, maxZ, -size, -size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, maxY, maxZ, -size, size, size, light);
                vertexWall(consumer, cameraPos, this.f_107212_, maxY, minZ, size, size, size, light);
            }
            return;
        }

        double minX = this.f_107212_ - size;
        double maxX = this.f_107212_ + size;
        if (this.surfaceFace == Direction.SOUTH) {
            vertexWall(consumer, cameraPos, minX, minY, this.f_107214_, -size, -size, size, light);
            vertexWall(consumer, cameraPos, maxX, minY, this.f_107214_, size, -size, size, light);
            vertexWall(consumer, cameraPos, maxX, maxY, this.f_107214_, size, size, size, light);
            vertexWall(consumer, cameraPos, minX, maxY, this.f_107214_, -size, size, size, light);
        } else {
            vertexWall(consumer, cameraPos, minX, minY, this.f_107214_, size, -size, size, light);
            vertexWall(consumer, cameraPos, minX, maxY, this.f_107214_, size, size, size, light);
            vertexWall(consumer, cameraPos, maxX, maxY, this.f_107214_, -size, size, size, light);
            vertexWall(consumer, cameraPos, maxX, minY, this.f_107214_, -size, -size, size, light);
        }
    }

    private void vertexWall(VertexConsumer consumer, Vec3 cameraPos, double x, double y, double z,
                            double planarU, double planarV, float size, int light) {
        vertexTextured(consumer, cameraPos, x, y, z, planarU, planarV, size, light);
    }

    /**
     * Floor vertices use the X and Z offsets from the pool centre as planar UV coordinates.
     */
    private void vertexWorld(VertexConsumer consumer, Vec3 cameraPos, double worldX, double worldY,
                             double worldZ, float size, int light) {
        double u = worldX - this.f_107212_;
        double v = worldZ - this.f_107214_;
        vertexTextured(consumer, cameraPos, worldX, worldY, worldZ, u, v, size, light);
    }

    private void vertexTextured(VertexConsumer consumer, Vec3 cameraPos, double worldX, double worldY,
                                double worldZ, double u, double v, float size, int light) {
        vertexTextured(consumer, cameraPos, worldX, worldY, worldZ, u, v, size, light,
                this.m_5970_(), this.m_5952_(), this.m_5951_(), this.m_5950_(), this.rotation);
    }

    /**
     * Core vertices use the splatter sprite's UV bounds and the seed's quarter-turn rotation,
     * never the directional orientation.
     */
    private void vertexCore(VertexConsumer consumer, Vec3 cameraPos, double worldX, double worldY,
                            double worldZ, float size, int light, TextureAtlasSprite sprite) {
        vertexTextured(consumer, cameraPos, worldX, worldY, worldZ,
                worldX - this.f_107212_, worldZ - this.f_107214_, size, light,
                sprite.m_118409_(), sprite.m_118410_(), sprite.m_118411_(),
                sprite.m_118412_(), this.randomRotation);
    }

    /**
     * Maps a planar offset (u, v) from the pool centre to sprite UVs. The offset is rotated by
     * spriteRotation using its sin and cos, scaled so that -size..size spans 0..1, clamped, and
     * placed within the sprite's bounds, with maxV and minV given in reverse order compared with
     * the U case. At rotation 0, u = size and v = 0 give 1 and 0.5. Clamping makes geometry past
     * the footprint repeat edge texels. Positions are emitted relative to the camera.
     */
    private void vertexTextured(VertexConsumer consumer, Vec3 cameraPos, double worldX, double worldY,
                                double worldZ, double u, double v, float size, int light,
                                float minU, float maxU, float minV, float maxV,
                                float spriteRotation) {
        float sin = Mth.m_14031_(spriteRotation);
        float cos = Mth.m_14089_(spriteRotation);
        double rotatedU = u * cos + v * sin;
        double rotatedV = -u * sin + v * cos;
        float textureU = Mth.m_14036_((float) ((rotatedU + size) / (size * 2.0F)), 0.0F, 1.0F);
        float textureV = Mth.m_14036_((float) ((rotatedV + size) / (size * 2.0F)), 0.0F, 1.0F);
        float interpolatedU = Mth.m_14179_(textureU, minU, maxU);
        float interpolatedV = Mth.m_14179_(textureV, maxV, minV);

        consumer.m_5483_((float) (worldX - cameraPos.f_82479_),
                        (float) (worldY - cameraPos.f_82480_),
                        (float) (worldZ - cameraPos.f_82481_))
                .m_7421_(interpolatedU, interpolatedV)
                .m_85950_(this.f_107227_, this.f_107228_, this.f_107229_, this.f_107230_)
                .m_85969_(light)
                .m_5752_();
    }

    /**
     * Floor rectangle in world XZ at height y, already lifted by surfaceOffset.
     */
    private record SurfaceTile(double minX, double maxX, double minZ, double maxZ, double y) {
    }

    /**
     * Wall rectangle on a plane already offset along the normal; across means Z or X depending on
     * the wall axis.
     */
    private record WallTile(double plane, double minAcross, double maxAcross, double minY, double maxY) {
    }

    /**
     * Step face on an X boundary when xPlane is true, otherwise on a Z boundary; foldDirection is
     * 1 or -1 as returned by foldDirection().
     */
    private record VerticalTile(boolean xPlane, double plane, double minAlong, double maxAlong,
                                double minY, double maxY, double foldDirection) {
    }

    /**
     * Server pool state waiting to be installed; settled decides whether installation may play the
     * landing animation.
     */
    private record PendingServerPool(long id, double x, double y, double z, int deposits,
                                     float dilution, float scale, boolean legacyOnly,
                                     Direction surfaceFace, float orientationRadians,
                                     int burnTicks, boolean burning, boolean settled) {
    }

    @Override
    public ParticleRenderType m_7556_() {
        return BLOOD_POOL_RENDER_TYPE;
    }

    /**
     * Particle factory; constructing it publishes its sprite set for server pools.
     */
    public static class Provider implements ParticleProvider<SimpleParticleType> {

        private final SpriteSet sprites;

        public Provider(SpriteSet sprites) {
            this.sprites = sprites;
            BloodPoolParticle.serverSprites = sprites;
        }

        /**
         * Returns null when pools are disabled or when the spawn merges into an existing client
         * pool; otherwise returns a new pool with one deposit.
         */
        @Override
        @Nullable
        public Particle m_6966_(SimpleParticleType type, ClientLevel level, double x, double y, double z,
                                double xd, double yd, double zd) {
            if (!ObviLinConfig.ENABLE_GROUND_BLOOD_POOLS.get()) {
                return null;
            }
            List<BloodPoolParticle> pools = ACTIVE_POOLS.computeIfAbsent(level, ignored -> new ArrayList<>());
            pools.removeIf(pool -> !pool.m_107276_());
            BloodPoolParticle existing = findNearest(pools, x, y, z);
            if (existing != null) {
                existing.addDeposit();
                return null;
            }
            return new BloodPoolParticle(level, x, y, z, this.sprites);
        }
    }

    /**
     * Logs once, until clearServerPoolsInternal resets the flag.
     */
    private static void logParticleRendererInstall() {
        if (loggedParticleRendererInstall) {
            return;
        }
        loggedParticleRendererInstall = true;
        ObviLinMod.LOGGER.info("Authoritative blood pools are using Minecraft's particle renderer.");
    }
}
