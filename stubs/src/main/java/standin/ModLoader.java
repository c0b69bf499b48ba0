// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.capabilities.RegisterCapabilitiesEvent;
import net.minecraftforge.eventbus.api.BusBuilder;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads one mod the way Forge does: its bus and loading context, the vanilla constants, the @Mod
 * class, its @Mod.EventBusSubscriber classes, then registration, capabilities, configs and setup.
 */
public final class ModLoader {
    /**
     * Each load builds a new mod bus and runs the vanilla constant classes' initialisers so their
     * registries and entries exist before the mod's code runs. It then constructs the mod and
     * registers the subscriber classes. The RegisterEvents are posted last, so entries added
     * during construction or by subscribers are filled in.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(ModLoader.class);
    private static final String SUBSCRIBER_DESCRIPTOR = "Lnet/minecraftforge/fml/common/Mod$EventBusSubscriber;";
    private static final List<String> VANILLA_CONSTANTS = List.of(
            "net.minecraft.world.item.Items", "net.minecraft.world.entity.EntityType",
            "net.minecraft.world.effect.MobEffects", "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.level.block.Blocks", "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.particles.ParticleTypes");
    // Registries are filled in this order (roughly the game's); any other registry follows.
    private static final List<String> REGISTRY_ORDER = List.of(
            "minecraft:sound_event", "minecraft:mob_effect", "minecraft:block", "minecraft:entity_type",
            "minecraft:item", "minecraft:particle_type", "minecraft:attribute");

    private static volatile IEventBus modBus;

    private ModLoader() {
    }

    /** The bus of the mod loaded last. */
    public static IEventBus modBus() {
        return modBus;
    }

    public static Object load(Class<?> modClass, String modId) {
        IEventBus bus = BusBuilder.builder().build();
        modBus = bus;
        FMLJavaModLoadingContext.get().setModEventBus(bus);
        ModLoadingContext.get().setActiveMod(modId);
        ModList.get().addLoadedMod(modId);

        ClassLoader loader = modClass.getClassLoader();
        for (String name : VANILLA_CONSTANTS) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException ignored) {
                // not part of this stand-in build
            }
        }

        Object mod = construct(modClass);
        for (Class<?> subscriber : findSubscribers(modClass, modId)) {
            Mod.EventBusSubscriber annotation = subscriber.getAnnotation(Mod.EventBusSubscriber.class);
            // The annotation's bus picks the target: MOD goes to this mod's new bus, anything else
            // to the game bus.
            IEventBus target = annotation.bus() == Mod.EventBusSubscriber.Bus.MOD ? bus : MinecraftForge.EVENT_BUS;
            try {
                target.register(subscriber);
            } catch (RuntimeException | LinkageError e) {
                throw new IllegalStateException("Could not register @Mod.EventBusSubscriber " + subscriber.getName(), e);
            }
        }

        List<ForgeRegistry<?>> registries = new ArrayList<>(ForgeRegistry.all());
        // A registry not listed gets index 7, the list's size, so creative_mode_tab, for example,
        // comes after attribute. List.sort is stable, so such registries keep the creation order
        // of ForgeRegistry.all().
        registries.sort(Comparator.comparingInt(r -> {
            int index = REGISTRY_ORDER.indexOf(r.getRegistryKey().m_135782_().toString());
            return index < 0 ? REGISTRY_ORDER.size() : index;
        }));
        for (ForgeRegistry<?> registry : registries) {
            bus.post(new RegisterEvent(registry));
        }
        bus.post(new RegisterCapabilitiesEvent());
        ConfigTracker.loadConfigs();
        bus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist == Dist.CLIENT) {
            bus.post(new FMLClientSetupEvent());
            postClientRegistration(bus);
        }
        LOGGER.info("Loaded mod {} ({})", modId, modClass.getName());
        return mod;
    }

    /**
     * The client registration events, posted on the mod bus as Forge does once the client exists; what
     * was registered goes to the client: key mappings to Options, particle providers to the particle
     * engine, overlays to the HUD, renderer layers onto the renderers; then the first resource reload.
     */
    static void postClientRegistration(IEventBus bus) {
        Minecraft minecraft = Minecraft.getInstance();
        RegisterKeyMappingsEvent keys = new RegisterKeyMappingsEvent();
        bus.post(keys);
        keys.getKeyMappings().forEach(minecraft.options::standInAddKeyMapping);
        RegisterParticleProvidersEvent particles = new RegisterParticleProvidersEvent();
        bus.post(particles);
        particles.getSpriteSets().forEach((type, registration) -> registerParticle(minecraft, type, registration));
        RegisterGuiOverlaysEvent overlays = new RegisterGuiOverlaysEvent();
        bus.post(overlays);
        minecraft.standInSetOverlays(overlays.getOverlays());
        EntityRenderDispatcher dispatcher = minecraft.m_91290_();
        EntityRendererProvider.Context context = new EntityRendererProvider.Context(dispatcher);
        Map<String, EntityRenderer<? extends Player>> skins = new LinkedHashMap<>();
        skins.put("default", dispatcher.standInPlayerRenderer());
        skins.put("slim", new PlayerRenderer(context, true));
        bus.post(new EntityRenderersEvent.AddLayers(skins, context, new EntityModelSet()));
        RegisterClientReloadListenersEvent reloads = new RegisterClientReloadListenersEvent();
        bus.post(reloads);
        minecraft.standInSetReloadListeners(reloads.getListeners());
        minecraft.standInReloadResources();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void registerParticle(Minecraft minecraft, ParticleType type, ParticleEngine.SpriteParticleRegistration registration) {
        minecraft.f_91061_.register(type, registration);
    }

    private static Object construct(Class<?> modClass) {
        try {
            Constructor<?> constructor = modClass.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException r) {
                throw r;
            }
            if (cause instanceof Error err) {
                throw err;
            }
            throw new IllegalStateException("Constructing " + modClass.getName() + " failed", cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass.getName(), e);
        }
    }

    // Classes of the mod's package (directories and jars on the class path) carrying @Mod.EventBusSubscriber
    // for this mod id (or none) and for this side.
    private static List<Class<?>> findSubscribers(Class<?> modClass, String modId) {
        ClassLoader loader = modClass.getClassLoader();
        String packagePath = modClass.getPackageName().replace('.', '/');
        Set<String> names = new TreeSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(packagePath);
            while (roots.hasMoreElements()) {
                scan(roots.nextElement(), packagePath, names);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        List<Class<?>> found = new ArrayList<>();
        for (String name : names) {
            Class<?> type;
            try {
                // Loads the class without running its static initialisers, only to read the
                // annotation; the bus registration later initialises the classes that qualify.
                type = Class.forName(name, false, loader);
            } catch (ClassNotFoundException | LinkageError e) {
                LOGGER.warn("Skipping class {}: {}", name, e.toString());
                continue;
            }
            Mod.EventBusSubscriber annotation = type.getAnnotation(Mod.EventBusSubscriber.class);
            // An empty modid accepts any mod, and the current dist must be among value(), so a
            // client-only class is skipped on the server.
            if (annotation == null || !(annotation.modid().isEmpty() || annotation.modid().equals(modId))
                    || !Arrays.asList(annotation.value()).contains(FMLEnvironment.dist)) {
                continue;
            }
            found.add(type);
        }
        return found;
    }

    private static void scan(URL root, String packagePath, Set<String> names) throws IOException {
        if ("file".equals(root.getProtocol())) {
            Path dir;
            try {
                dir = Paths.get(root.toURI());
            } catch (URISyntaxException e) {
                throw new IOException(e);
            }
            Path base = dir;
            // Climbs one parent per package segment. For package a/b/c found at .../classes/a/b/c,
            // base becomes .../classes, so a file relativizes to a/b/c/X.class and becomes
            // a.b.c.X.
            for (int i = 0; i < packagePath.split("/").length; i++) {
                base = base.getParent();
            }
            Path classRoot = base;
            try (Stream<Path> files = Files.walk(dir)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    if (file.toString().endsWith(".class") && marked(Files.readAllBytes(file))) {
                        names.add(className(classRoot.relativize(file).toString().replace('\\', '/')));
                    }
                }
            }
        } else if ("jar".equals(root.getProtocol())) {
            URLConnection connection = root.openConnection();
            // Without caching, getJarFile returns a JarFile of its own, so closing it here cannot
            // close one shared by the class loader.
            connection.setUseCaches(false);
            try (JarFile jar = ((JarURLConnection) connection).getJarFile()) {
                Enumeration<JarEntry> entries = jar.entries();
                while (entries.hasMoreElements()) {
                    JarEntry entry = entries.nextElement();
                    String path = entry.getName();
                    if (path.startsWith(packagePath + "/") && path.endsWith(".class")) {
                        try (InputStream in = jar.getInputStream(entry)) {
                            if (marked(in.readAllBytes())) {
                                names.add(className(path));
                            }
                        }
                    }
                }
            }
        }
    }

    // The annotation's descriptor sits in the class file's constant pool; only such classes are loaded.
    private static boolean marked(byte[] classBytes) {
        // ISO-8859-1 maps every byte to exactly one char, so the descriptor's ASCII bytes appear
        // in the string unchanged.
        return new String(classBytes, StandardCharsets.ISO_8859_1).contains(SUBSCRIBER_DESCRIPTOR);
    }

    private static String className(String path) {
        return path.substring(0, path.length() - ".class".length()).replace('/', '.');
    }
}
