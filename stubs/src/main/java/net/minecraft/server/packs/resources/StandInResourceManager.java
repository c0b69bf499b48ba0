// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;

/** Stand-in: serves {@code <type>/<ns>/<path>} ("data" or "assets") from every classpath root, then from extra
 *  pack folders or zips (a datapack folder holding data/); a later root overrides an earlier one. */
public class StandInResourceManager implements ResourceManager {
    private final String type;
    private final List<Path> roots = new ArrayList<>();

    public StandInResourceManager(String type, List<Path> extraPacks) {
        this.type = type;
        roots.addAll(StandInPacks.classpathRoots());
        for (Path pack : extraPacks) {
            Path root = StandInPacks.rootOf(pack);
            if (root != null) roots.add(root);
        }
    }

    public List<Path> roots() { return List.copyOf(roots); }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path file = roots.get(i).resolve(type).resolve(location.m_135827_()).resolve(location.m_135815_());
            if (Files.isRegularFile(file)) return Optional.of(new Resource(file));
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        for (Path root : roots) {
            Path typeDir = root.resolve(type);
            if (!Files.isDirectory(typeDir)) continue;
            try (DirectoryStream<Path> namespaces = Files.newDirectoryStream(typeDir)) {
                for (Path namespaceDir : namespaces) {
                    String namespace = namespaceDir.getFileName().toString().replace("/", "");
                    Path base = namespaceDir.resolve(directory);
                    if (!Files.isDirectory(base)) continue;
                    try (Stream<Path> files = Files.walk(base)) {
                        for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                            ResourceLocation id = ResourceLocation.m_135820_(namespace + ":" + directory + "/" + StandInPacks.relative(base, file));
                            if (id != null && filter.test(id)) found.put(id, new Resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                // An I/O error under any root aborts the whole listing with an unchecked
                // exception, unlike the game, whose pack readers log such a failure and go on
                // listing the other packs.
                throw new UncheckedIOException(e);
            }
        }
        return found;
    }
}
