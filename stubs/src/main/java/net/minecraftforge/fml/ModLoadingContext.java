// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.config.IConfigSpec;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final Map<Class<?>, Supplier<?>> extensionPoints = new ConcurrentHashMap<>();
    private volatile String activeModId = "minecraft";

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    /** The config file is CONFIGDIR/<modid>-<type>.toml; it is read by ConfigTracker.loadConfigs(). */
    public void registerConfig(ModConfig.Type type, IConfigSpec<?> spec) {
        ConfigTracker.track(new ModConfig(type, spec, activeModId, FMLJavaModLoadingContext.get().getModEventBus()));
    }

    public <T extends Record> void registerExtensionPoint(Class<? extends IExtensionPoint<T>> point, Supplier<T> extension) {
        extensionPoints.put(point, extension);
    }

    /** Stand-in: what a mod registered for an extension point (e.g. its config screen factory). */
    @SuppressWarnings("unchecked")
    public <T extends Record> Optional<T> getExtensionPoint(Class<? extends IExtensionPoint<T>> point) {
        Supplier<?> supplier = extensionPoints.get(point);
        return supplier == null ? Optional.empty() : Optional.ofNullable((T) supplier.get());
    }

    /** Stand-in: the mod being loaded. */
    public void setActiveMod(String modId) {
        activeModId = modId;
    }

    public String getActiveNamespace() {
        return activeModId;
    }
}
