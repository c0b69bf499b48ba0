// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in: the registered configs, and the loading of their TOML files. */
public final class ConfigTracker {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConfigTracker.class);
    private static final List<ModConfig> CONFIGS = new CopyOnWriteArrayList<>();

    private ConfigTracker() {
    }

    public static void track(ModConfig config) {
        CONFIGS.add(config);
    }

    public static List<ModConfig> configs() {
        return List.copyOf(CONFIGS);
    }

    /** Loads every config not loaded yet and posts ModConfigEvent.Loading for it on its mod's bus. */
    public static void loadConfigs() {
        for (ModConfig config : CONFIGS) {
            if (!config.loaded) {
                read(config);
                config.loaded = true;
                config.modBus().post(new ModConfigEvent.Loading(config));
            }
        }
    }

    /** Reads every loaded config's file again (e.g. after a test edited it) and posts ModConfigEvent.Reloading. */
    public static void reloadConfigs() {
        for (ModConfig config : CONFIGS) {
            if (config.loaded) {
                read(config);
                config.modBus().post(new ModConfigEvent.Reloading(config));
            }
        }
    }

    // Reads CONFIGDIR/<file>, fills in defaults and fixes out-of-range values, writes it back with comments.
    private static void read(ModConfig config) {
        Path file = config.getFullPath();
        CommentedFileConfig data = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE).build();
        try {
            data.load();
        } catch (ParsingException e) {
            LOGGER.warn("Config file {} could not be parsed; it is kept as .bak and rebuilt from defaults", file, e);
            try {
                Files.copy(file, file.resolveSibling(file.getFileName() + ".bak"), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException io) {
                LOGGER.warn("Could not back up {}", file, io);
            }
            data.clear();
        }
        int fixes = config.getSpec().correct(data);
        if (fixes > 0) {
            LOGGER.debug("Corrected {} entries of config {}", fixes, file);
        }
        data.save();
        config.getSpec().acceptConfig(data);
    }
}
