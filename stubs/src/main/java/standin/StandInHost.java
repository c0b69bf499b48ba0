// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.StandInPacks;
import net.minecraft.server.packs.resources.StandInResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagMembers;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.MissingMappingsEvent;

/**
 * The host's part in one object, as in single-player: finds and loads the mod, makes a server with one
 * level standing on stone, reloads datapacks (damage types, tags, the mod's reload listeners), registers
 * commands, logs a player in and ticks.
 */
public final class StandInHost {
    private static final String MOD_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod;";
    private static Object mod;

    public final MinecraftServer server = new MinecraftServer();
    public final ServerLevel level = new ServerLevel(server);
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final List<Path> datapacks;
    private ServerPlayer player;

    /** Loads the mod found on the class path (once per JVM), with its config folder under runDir. */
    public static synchronized Object loadMod(Path runDir) {
        if (mod == null) {
            FMLPaths.CONFIGDIR.setPath(runDir.resolve("config"));
            Class<?> modClass = findModClass();
            mod = ModLoader.load(modClass, modClass.getAnnotation(Mod.class).value());
        }
        return mod;
    }

    public StandInHost(List<Path> datapacks) {
        this.datapacks = List.copyOf(datapacks);
        server.standInAddLevel(level);
        for (int x = -16; x <= 16; x++) {
            for (int z = -16; z <= 16; z++) {
                level.m_7731_(new BlockPos(x, 63, z), Blocks.f_50069_.m_49966_(), 3);
            }
        }
        reload();
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    /** Logs the player in at (0.5, 64, 0.5) and sends it the datapack sync, as joining does. */
    public ServerPlayer login(String name) {
        player = new ServerPlayer(server, level, new GameProfile(UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)), name));
        player.setPos(0.5, 64, 0.5);
        level.m_7967_(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), player));
        startTracking(player);
        return player;
    }

    /**
     * Respawn (wasDeath) or return from the End: a new player object for the same profile takes the old one's
     * place; the old one leaves with its capabilities invalidated, then PlayerEvent.Clone, join, PlayerRespawnEvent.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean wasDeath) {
        ServerPlayer fresh = new ServerPlayer(server, level, old.m_36316_());
        fresh.setId(old.m_19879_());
        fresh.setUUID(old.m_20148_());
        fresh.setPos(0.5, 64, 0.5);
        level.standInRemoveEntity(old);
        old.invalidateCaps();
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.Clone(fresh, old, wasDeath));
        level.m_7967_(fresh);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(fresh, !wasDeath));
        startTracking(fresh);
        if (old == player) player = fresh;
        return fresh;
    }

    /** Loading a save whose registry ids are gone: MissingMappingsEvent on the game bus, for mods to remap. */
    public MissingMappingsEvent missingMappings(ResourceKey<? extends Registry<?>> registry, List<ResourceLocation> ids) {
        MissingMappingsEvent event = new MissingMappingsEvent(registry, ids);
        MinecraftForge.EVENT_BUS.post(event);
        return event;
    }

    // A player starts tracking the entities within range of what just appeared (and they it), as the chunk map does.
    private void startTracking(Entity appeared) {
        for (ServerPlayer watcher : level.m_6907_()) {
            for (Entity entity : level.standInEntities()) {
                if (entity == watcher || (entity != appeared && watcher != appeared) || watcher.m_20280_(entity) > 64.0 * 64.0) continue;
                MinecraftForge.EVENT_BUS.post(new PlayerEvent.StartTracking(watcher, entity));
            }
        }
    }

    public ServerPlayer player() {
        return player;
    }

    /** /reload: damage types and tags from data/, then the reload listeners mods add, then the sync. */
    public void reload() {
        StandInResourceManager data = new StandInResourceManager("data", datapacks);
        Registry<DamageType> damageTypes = level.m_9598_().m_175515_(Registries.f_268580_);
        for (Map.Entry<ResourceLocation, Resource> file : data.listResources("damage_type", id -> id.m_135815_().endsWith(".json")).entrySet()) {
            JsonObject json = read(file.getValue()).getAsJsonObject();
            damageTypes.register(strip(file.getKey(), "damage_type/"),
                    new DamageType(json.get("message_id").getAsString(), json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F));
        }
        loadTags(data);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (PreparableReloadListener listener : event.getListeners()) {
            listener.standInReload(data);
        }
        if (player != null) {
            MinecraftForge.EVENT_BUS.post(new OnDatapackSyncEvent(server.m_6846_(), null));
        }
    }

    private static void loadTags(StandInResourceManager data) {
        TagMembers.clear();
        Map<ResourceLocation, Resource> files = data.listResources("tags", id -> id.m_135815_().endsWith(".json"));
        Map<TagKey<?>, List<String>> entries = new java.util.LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> file : files.entrySet()) {
            String path = strip(file.getKey(), "tags/").m_135815_();
            int slash = path.indexOf('/');
            @SuppressWarnings({"unchecked", "rawtypes"})
            TagKey<?> tag = TagKey.m_203882_((net.minecraft.resources.ResourceKey) TagMembers.registryForFolder(path.substring(0, slash)),
                    new ResourceLocation(file.getKey().m_135827_(), path.substring(slash + 1)));
            JsonObject json = read(file.getValue()).getAsJsonObject();
            List<String> values = json.has("replace") && json.get("replace").getAsBoolean() ? new ArrayList<>()
                    : entries.getOrDefault(tag, new ArrayList<>());
            for (JsonElement value : json.getAsJsonArray("values")) {
                values.add(value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString());
            }
            entries.put(tag, values);
        }
        for (TagKey<?> tag : entries.keySet()) {
            ForgeRegistry.noteTag(tag);
            addMembers(tag, tag, entries, new HashSet<>());
        }
    }

    // Adds the members of source to target, following #tag references within the same registry.
    private static void addMembers(TagKey<?> target, TagKey<?> source, Map<TagKey<?>, List<String>> entries, Set<TagKey<?>> seen) {
        if (!seen.add(source)) return;
        for (String value : entries.getOrDefault(source, List.of())) {
            if (value.startsWith("#")) {
                addMembers(target, TagKey.m_203882_(source.f_203867_(), new ResourceLocation(value.substring(1))), entries, seen);
            } else {
                TagMembers.add(target, new ResourceLocation(value));
            }
        }
    }

    private static ResourceLocation strip(ResourceLocation id, String folder) {
        String path = id.m_135815_().substring(folder.length());
        return new ResourceLocation(id.m_135827_(), path.endsWith(".json") ? path.substring(0, path.length() - 5) : path);
    }

    private static JsonElement read(Resource resource) {
        try (Reader reader = new java.io.InputStreamReader(resource.m_215507_(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs a typed command line as the given entity (null: the console) at a permission level. */
    public void command(String line, Entity source, int permission, BiConsumer<Component, Boolean> output) {
        CommandSourceStack stack = new CommandSourceStack(source, level, permission, server, output);
        try {
            dispatcher.execute(line, stack);
        } catch (CommandSyntaxException e) {
            output.accept(Component.m_237113_(e.getMessage()), false);
        }
    }

    /** A new mob of the type next to the player (or at the origin), added to the level. */
    public Entity spawn(ResourceLocation typeId, double x, double y, double z) {
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(typeId);
        Entity entity = type.m_20615_(level);
        entity.setPos(x, y, z);
        level.m_7967_(entity);
        startTracking(entity);
        return entity;
    }

    /** One server tick: server and level tick events around the level's entity ticks, then the client tick. */
    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) {
            server.standInTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.START, level));
            level.standInTick();
            MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(TickEvent.Phase.END, level));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, server));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        }
    }

    // The @Mod class in the class-path roots that carry META-INF/mods.toml, as Forge finds it.
    private static Class<?> findModClass() {
        for (Path root : StandInPacks.classpathRoots()) {
            if (!Files.isRegularFile(root.resolve("META-INF/mods.toml"))) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MOD_DESCRIPTOR)) {
                        String name = StandInPacks.relative(root, file).replace('/', '.');
                        Class<?> type = Class.forName(name.substring(0, name.length() - 6));
                        if (type.isAnnotationPresent(Mod.class)) return type;
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        throw new IllegalStateException("No @Mod class with META-INF/mods.toml on the class path");
    }
}
