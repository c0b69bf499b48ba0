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

import javax.annotation.Nullable;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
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
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.event.OnDatapackSyncEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.simple.SimpleChannel;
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
    private LocalPlayer clientPlayer;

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
        server.m_6846_().standInOp(player.m_36316_());
        level.m_7967_(player);
        ServerPlayer self = player;
        SimpleChannel.setClientPlayer(() -> self); // this JVM's client plays this player: its packets come from it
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

    /** The player leaves: the server's logout event, the player out of its level, then the client's logout. */
    public void logout() {
        logout(player);
    }

    /** As logout(), for any player of this world; the client's logout follows only for the player it plays. */
    public void logout(ServerPlayer leaving) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(leaving));
        level.standInRemoveEntity(leaving);
        if (leaving == player) {
            player = null;
            MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        }
    }

    /**
     * The client of this JVM plays the logged-in player, as in single-player: Minecraft's player is a
     * LocalPlayer in a ClientLevel that mirrors the server player each tick (position, view, health,
     * equipment, tick count, pose) and the server level's game time, and client-bound packets are
     * delivered for that player only.
     */
    public LocalPlayer joinClient() {
        ServerPlayer served = player;
        ClientLevel clientLevel = new ClientLevel();
        clientPlayer = new LocalPlayer(clientLevel, served.m_36316_());
        clientPlayer.setId(served.m_19879_()); // the login hands the client its player's entity id
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.standInSetLevel(clientLevel);
        minecraft.standInSetPlayer(clientPlayer);
        SimpleChannel.setClientPlayer(() -> served);
        mirrorClientPlayer();
        clientLevel.m_7967_(clientPlayer);
        return clientPlayer;
    }

    // What the game's entity data and equipment packets carry to the client's copy of the player.
    private void mirrorClientPlayer() {
        if (clientPlayer == null || player == null) return;
        clientPlayer.moveTo(player.m_20185_(), player.m_20186_(), player.m_20189_(), player.m_146908_(), player.getXRot());
        clientPlayer.m_21051_(Attributes.f_22276_).m_22100_(player.m_21233_());
        clientPlayer.m_21153_(player.m_21223_());
        clientPlayer.f_19797_ = player.f_19797_;
        clientPlayer.m_20124_(player.m_20089_());
        clientPlayer.m_9236_().standInSetGameTime(level.m_46467_());
        for (EquipmentSlot slot : EquipmentSlot.values()) clientPlayer.m_8061_(slot, player.m_6844_(slot).m_41777_());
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
            mirrorClientPlayer();
            Minecraft.getInstance().standInTick();
        }
    }

    /**
     * The host's part of a right-click with the main hand: on the entity when given (its item's
     * interactLivingEntity), else, or when that interaction passes (the client would then send a
     * plain use), the held item's use; the stack the use returns goes back into the hand.
     */
    public InteractionResult use(ServerPlayer player, @Nullable Entity target) {
        InteractionHand hand = InteractionHand.MAIN_HAND;
        if (target != null) {
            ItemStack held = player.m_21120_(hand);
            InteractionResult result = target instanceof LivingEntity living && !held.m_41619_()
                    ? held.m_41647_(player, living, hand) : InteractionResult.PASS;
            if (held.m_41619_() && held != player.m_21120_(hand)) player.setItemInHand(hand, ItemStack.f_41583_);
            if (result != InteractionResult.PASS) return result;
        }
        ItemStack held = player.m_21120_(hand);
        if (held.m_41619_()) return InteractionResult.PASS;
        int count = held.m_41613_();
        InteractionResultHolder<ItemStack> holder = held.m_41682_(level, player, hand);
        ItemStack result = holder.m_19095_();
        if (result != held || result.m_41613_() != count) {
            player.setItemInHand(hand, result.m_41619_() ? ItemStack.f_41583_ : result);
        }
        return holder.m_19089_();
    }

    /** Releases the held use (the use key let go): the item's releaseUsing with the ticks left. */
    public void release(ServerPlayer player) {
        player.releaseUsingItem();
    }

    /** A right-click on the block at pos with the main hand: RightClickBlock; a cancelled event gives its result. */
    public InteractionResult useOnBlock(ServerPlayer player, BlockPos pos) {
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.m_123341_() + 0.5, pos.m_123342_() + 1.0, pos.m_123343_() + 0.5), Direction.UP, pos, false);
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos, hit);
        if (MinecraftForge.EVENT_BUS.post(event)) return event.getCancellationResult();
        return InteractionResult.PASS; // the blocks' own use (menus) is not modelled
    }

    /**
     * An anvil with left and right: AnvilUpdateEvent gives the result; taking it pays the level cost,
     * empties the left slot and uses the material count from the right. Returns what the player takes.
     */
    public ItemStack anvil(ServerPlayer player, ItemStack left, ItemStack right) {
        AnvilUpdateEvent event = new AnvilUpdateEvent(left, right, "", 0, player);
        if (MinecraftForge.EVENT_BUS.post(event) || event.getOutput().m_41619_()) return ItemStack.f_41583_;
        boolean creative = player.m_150110_().f_35937_;
        if (!creative && player.f_36078_ < event.getCost()) return ItemStack.f_41583_;
        if (!creative) player.f_36078_ -= (int) event.getCost();
        left.m_41764_(0);
        if (event.getMaterialCost() > 0) right.m_41774_(event.getMaterialCost());
        else right.m_41764_(0);
        return event.getOutput();
    }

    // The @Mod class in the class-path roots that carry META-INF/mods.toml, as Forge finds it.
    private static Class<?> findModClass() {
        for (Class<?> type : annotatedClasses(MOD_DESCRIPTOR)) {
            if (type.isAnnotationPresent(Mod.class)) return type;
        }
        throw new IllegalStateException("No @Mod class with META-INF/mods.toml on the class path");
    }

    /** The mod's @GameTestHolder classes, found as Forge finds them in the mod's scan data (the game
     *  registers their @GameTest methods only when game tests are enabled; none run here). */
    public static List<Class<?>> gameTestHolders() {
        List<Class<?>> holders = new ArrayList<>();
        for (Class<?> type : annotatedClasses("Lnet/minecraftforge/gametest/GameTestHolder;")) {
            if (type.isAnnotationPresent(net.minecraftforge.gametest.GameTestHolder.class)) holders.add(type);
        }
        return holders;
    }

    // Classes in mod roots whose bytes name the annotation descriptor (loaded without initialising).
    private static List<Class<?>> annotatedClasses(String descriptor) {
        List<Class<?>> found = new ArrayList<>();
        for (Path root : StandInPacks.classpathRoots()) {
            if (!Files.isRegularFile(root.resolve("META-INF/mods.toml"))) continue;
            try (Stream<Path> files = Files.walk(root)) {
                for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".class"))::iterator) {
                    if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(descriptor)) {
                        String name = StandInPacks.relative(root, file).replace('/', '.');
                        found.add(Class.forName(name.substring(0, name.length() - 6), false, StandInHost.class.getClassLoader()));
                    }
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new IllegalStateException("Cannot scan " + root, e);
            }
        }
        return found;
    }
}
