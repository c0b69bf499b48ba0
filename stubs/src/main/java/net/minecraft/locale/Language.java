// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.packs.resources.StandInPacks;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Stand-in: the en_us translations of every assets/<ns>/lang/en_us.json on the classpath, loaded on first use. */
public final class Language {
    private static final Logger LOGGER = LoggerFactory.getLogger(Language.class);
    private static volatile Language instance;
    private final Map<String, String> table;

    private Language(Map<String, String> table) { this.table = table; }

    public static Language getInstance() {
        Language current = instance;
        if (current == null) {
            synchronized (Language.class) {
                if (instance == null) instance = new Language(load());
                current = instance;
            }
        }
        return current;
    }

    /** The translation, or the key itself when unknown. */
    public String getOrDefault(String key) { return getOrDefault(key, key); }

    public String getOrDefault(String key, String fallback) { return table.getOrDefault(key, fallback); }

    public boolean has(String key) { return table.containsKey(key); }

    /**
     * Merges every namespace's en_us.json found on the classpath, with a later file overwriting
     * equal keys; unlike the game, no other language is ever loaded and the instance is never
     * replaced.
     */
    private static Map<String, String> load() {
        Map<String, String> table = new HashMap<>();
        for (Path root : StandInPacks.classpathRoots()) {
            Path assets = root.resolve("assets");
            if (!Files.isDirectory(assets)) continue;
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(assets)) {
                for (Path namespace : namespaces) {
                    Path file = namespace.resolve("lang").resolve("en_us.json");
                    if (Files.isRegularFile(file)) read(file, table);
                }
            } catch (IOException e) {
                LOGGER.warn("Cannot list {}", assets, e);
            }
        }
        return table;
    }

    private static void read(Path file, Map<String, String> table) {
        try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            JsonObject object = JsonParser.parseReader(reader).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : object.entrySet()) {
                if (entry.getValue().isJsonPrimitive()) table.put(entry.getKey(), entry.getValue().getAsString());
            }
        } catch (IOException | RuntimeException e) {
            LOGGER.warn("Cannot read translations from {}", file, e);
        }
    }
}
