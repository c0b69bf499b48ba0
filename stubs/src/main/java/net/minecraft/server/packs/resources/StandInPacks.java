// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Stand-in: the pack roots on the classpath. A directory is its own root; a jar is opened as a zip file system. */
public final class StandInPacks {
    private static final Map<Path, Path> OPENED = new HashMap<>();
    private static List<Path> classpathRoots;

    private StandInPacks() {
    }

    /** Every entry of java.class.path that exists, as a root path. */
    public static synchronized List<Path> classpathRoots() {
        if (classpathRoots == null) {
            List<Path> roots = new ArrayList<>();
            for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
                if (entry.isEmpty()) continue;
                Path root = rootOf(Paths.get(entry));
                if (root != null && !roots.contains(root)) roots.add(root);
            }
            classpathRoots = List.copyOf(roots);
        }
        return classpathRoots;
    }

    /** A directory as it is, a jar/zip as the root of its zip file system; null if neither. */
    public static synchronized Path rootOf(Path dirOrArchive) {
        Path path = dirOrArchive.toAbsolutePath().normalize();
        if (Files.isDirectory(path)) return path;
        if (!Files.isRegularFile(path)) return null;
        String name = path.getFileName().toString().toLowerCase();
        if (!name.endsWith(".jar") && !name.endsWith(".zip")) return null;
        Path cached = OPENED.get(path);
        if (cached != null) return cached;
        try {
            FileSystem fs = FileSystems.newFileSystem(path, (ClassLoader) null);
            Path root = fs.getPath("/");
            OPENED.put(path, root);
            return root;
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot open " + path, e);
        }
    }

    /** The path of {@code file} below {@code base}, with '/' separators. */
    public static String relative(Path base, Path file) {
        String rel = base.relativize(file).toString();
        return File.separatorChar == '/' ? rel : rel.replace(File.separatorChar, '/');
    }
}
