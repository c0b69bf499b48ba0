// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.PlayLevelSoundEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * A level: its entities, a sparse block map (air where nothing was set), time, weather, game rules,
 * and a list of the sounds/particles/level events it was asked to show (standInEvents()).
 */
public abstract class Level implements LevelAccessor {
    /** The overworld key (the stand-in has no dimension registry key of its own: ids are what matter). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static final ResourceKey<Level> OVERWORLD =
            ResourceKey.m_135785_((ResourceKey) Registries.f_256913_, new ResourceLocation("minecraft", "overworld"));
    private static final int MIN_Y = -64;
    private static final int MAX_Y = 320;

    /** isClientSide (SRG and mapped name; both final and equal). */
    public final boolean f_46443_;
    public final boolean isClientSide;
    // One fixed seed for every stand-in level, so a run repeats exactly (the game seeds it anew each start).
    public final RandomSource f_46441_ = RandomSource.m_216335_(0L);

    private final ResourceKey<Level> dimension;
    private final List<Entity> entities = new ArrayList<>();
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, BlockPos> blockPositions = new HashMap<>();
    private final List<String> events = new ArrayList<>();
    private final GameRules gameRules = new GameRules();
    private RegistryAccess registryAccess = RegistryAccess.standInGlobal();
    private DamageSources damageSources;
    protected long gameTime;
    protected long dayTime;
    private float rainLevel;
    private float thunderLevel;

    /** Client side unless this is a ServerLevel. */
    protected Level() {
        boolean client = !(this instanceof net.minecraft.server.level.ServerLevel);
        this.f_46443_ = client;
        this.isClientSide = client;
        this.dimension = OVERWORLD;
    }

    protected Level(boolean clientSide) {
        this(clientSide, OVERWORLD);
    }

    protected Level(boolean clientSide, ResourceKey<Level> dimension) {
        this.f_46443_ = clientSide;
        this.isClientSide = clientSide;
        this.dimension = dimension;
    }

    // --- side, time, dimension, weather, rules ---

    public boolean m_5776_() {
        return f_46443_;
    }

    public long m_46467_() {
        return gameTime;
    }

    public long m_46468_() {
        return dayTime;
    }

    public void standInSetGameTime(long time) {
        this.gameTime = time;
    }

    public void standInSetDayTime(long time) {
        this.dayTime = time;
    }

    public ResourceKey<Level> m_46472_() {
        return dimension;
    }

    /** isDay(): clear-weather daylight (beds usable from 12542 to 23459); never during a thunderstorm. */
    public boolean m_46461_() {
        long timeOfDay = Math.floorMod(dayTime, 24000L);
        return !m_46470_() && (timeOfDay < 12542L || timeOfDay >= 23460L);
    }

    public boolean m_46471_() {
        return rainLevel > 0.2F;
    }

    public boolean m_46470_() {
        return rainLevel * thunderLevel > 0.9F;
    }

    /** setRainLevel / setThunderLevel (0..1) */
    public void m_46734_(float level) {
        this.rainLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    public void m_46707_(float level) {
        this.thunderLevel = Math.max(0.0F, Math.min(1.0F, level));
    }

    /** isRainingAt(pos): raining, open sky, and no fluid or solid block at or above. */
    public boolean m_46758_(BlockPos pos) {
        // Has no biome check; the game also requires the biome at pos to give rain rather than
        // snow or nothing.
        return m_46471_() && m_45527_(pos) && !columnBlocked(pos, true);
    }

    /** canSeeSky(pos): no solid block above. */
    public boolean m_45527_(BlockPos pos) {
        return !columnBlocked(pos.m_7494_(), false);
    }

    private boolean columnBlocked(BlockPos from, boolean fluids) {
        for (Map.Entry<Long, BlockState> e : blocks.entrySet()) {
            BlockPos p = blockPositions.get(e.getKey());
            if (p.m_123341_() == from.m_123341_() && p.m_123343_() == from.m_123343_() && p.m_123342_() >= from.m_123342_()
                    && (e.getValue().m_280296_() || fluids && !e.getValue().m_60819_().m_76178_())) {
                return true;
            }
        }
        return false;
    }

    public GameRules m_46469_() {
        return gameRules;
    }

    public RegistryAccess m_9598_() {
        return registryAccess;
    }

    public void standInSetRegistryAccess(RegistryAccess access) {
        this.registryAccess = access;
        this.damageSources = null;
    }

    public DamageSources m_269111_() {
        if (damageSources == null) {
            damageSources = new DamageSources(m_9598_());
        }
        return damageSources;
    }

    @Nullable
    public MinecraftServer m_7654_() {
        // Null on both sides unless a subclass overrides it; in the game a server level returns
        // its server.
        return null;
    }

    // --- blocks ---

    public int m_141937_() {
        return MIN_Y;
    }

    /**
     * Uses the fixed range -64 to 319 for every dimension; the game takes the range from the
     * dimension type.
     */
    public boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < MIN_Y || pos.m_123342_() >= MAX_Y;
    }

    public boolean m_46805_(BlockPos pos) {
        // Checks height only; the game also rejects positions beyond its horizontal world limit.
        return !m_151570_(pos);
    }

    public boolean m_7232_(int chunkX, int chunkZ) {
        // Every chunk counts as loaded here, as does every position in the next method; the game
        // answers from its chunk source.
        return true;
    }

    public boolean m_46749_(BlockPos pos) {
        return true;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        // Positions outside the build range read as plain air, where the game returns void air.
        BlockState state = blocks.get(pos.m_121878_());
        return state == null ? Blocks.f_50016_.m_49966_() : state;
    }

    @Override
    public FluidState m_6425_(BlockPos pos) {
        return m_8055_(pos).m_60819_();
    }

    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    /** setBlock(pos, state, flags): false when nothing changed; flag 1 on the server notifies neighbours (NeighborNotifyEvent). */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        if (m_151570_(pos)) {
            return false;
        }
        BlockState old = m_8055_(pos);
        if (old.equals(state)) {
            return false;
        }
        long key = pos.m_121878_();
        if (state.m_60795_()) {
            blocks.remove(key);
            blockPositions.remove(key);
        } else {
            blocks.put(key, state);
            blockPositions.put(key, new BlockPos(pos.m_123341_(), pos.m_123342_(), pos.m_123343_()));
        }
        // Other flag bits are ignored, no neighbour block reacts and no block entity is made,
        // unlike the game.
        if (!f_46443_ && (flags & 1) != 0) {
            MinecraftForge.EVENT_BUS.post(new BlockEvent.NeighborNotifyEvent(this, pos, state, EnumSet.allOf(Direction.class), false));
        }
        return true;
    }

    /** setBlockAndUpdate(pos, state) */
    public boolean m_46597_(BlockPos pos, BlockState state) {
        return m_7731_(pos, state, 3);
    }

    // --- entities ---

    /** Every entity in the level (a snapshot). */
    public Iterable<Entity> standInEntities() {
        return new ArrayList<>(entities);
    }

    /** addFreshEntity: posts EntityJoinLevelEvent; cancelled means not added. */
    public boolean m_7967_(Entity entity) {
        if (entities.contains(entity)) {
            return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false))) {
            return false;
        }
        entities.add(entity);
        return true;
    }

    /** Takes the entity out of the level and posts EntityLeaveLevelEvent. */
    public void standInRemoveEntity(Entity entity) {
        if (entities.remove(entity)) {
            MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
    }

    @Nullable
    public Entity m_6815_(int id) {
        for (Entity entity : entities) {
            if (entity.m_19879_() == id) {
                return entity;
            }
        }
        return null;
    }

    public List<? extends Player> m_6907_() {
        List<Player> players = new ArrayList<>();
        for (Entity entity : entities) {
            if (entity instanceof Player player) {
                players.add(player);
            }
        }
        return players;
    }

    /** getEntitiesOfClass(class, box, predicate): entities whose bounding box intersects the box. */
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (type.isInstance(entity) && entity.m_20191_().m_82381_(box)) {
                T cast = type.cast(entity);
                if (predicate.test(cast)) {
                    found.add(cast);
                }
            }
        }
        return found;
    }

    /** getEntities(except, box, predicate) */
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity != except && entity.m_20191_().m_82381_(box) && predicate.test(entity)) {
                found.add(entity);
            }
        }
        return found;
    }

    // --- sounds, particles, level events (recorded) ---

    /** playSound at a block centre; posts PlayLevelSoundEvent.AtPosition (cancel = silent). */
    public void m_5594_(@Nullable Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(player, pos.m_123341_() + 0.5D, pos.m_123342_() + 0.5D, pos.m_123343_() + 0.5D, sound, source, volume, pitch);
    }

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        PlayLevelSoundEvent.AtPosition event = new PlayLevelSoundEvent.AtPosition(this, new Vec3(x, y, z),
                Holder.direct(sound), source, volume, pitch);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getSound() == null) {
            return;
        }
        events.add("sound " + event.getSound().m_203334_().m_11660_() + " " + source.name().toLowerCase() + " "
                + fmt(x) + " " + fmt(y) + " " + fmt(z) + " " + volume + " " + pitch);
    }

    /** addParticle (client). */
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        // Recorded on both sides; in the game this call draws nothing on a server level.
        events.add("particle " + particleId(particle) + " " + fmt(x) + " " + fmt(y) + " " + fmt(z));
    }

    /** levelEvent(player, type, pos, data) */
    public void m_5898_(@Nullable Player player, int type, BlockPos pos, int data) {
        events.add("levelEvent " + type + " " + pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_() + " " + data);
    }

    /** levelEvent(type, pos, data) */
    public void m_46796_(int type, BlockPos pos, int data) {
        m_5898_(null, type, pos, data);
    }

    /** What the level was asked to show, in order (sounds, particles, level events). */
    public List<String> standInEvents() {
        return Collections.unmodifiableList(events);
    }

    public void standInClearEvents() {
        events.clear();
    }

    protected void standInRecord(String event) {
        events.add(event);
    }

    protected static String particleId(ParticleOptions particle) {
        if (particle instanceof ParticleType<?> type) {
            ResourceLocation id = ForgeRegistries.PARTICLE_TYPES.getKey(type);
            if (id != null) {
                return id.toString();
            }
        }
        return String.valueOf(particle);
    }

    protected static String fmt(double v) {
        return String.format(java.util.Locale.ROOT, "%.2f", v);
    }
}
