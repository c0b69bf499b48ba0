// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml.loading;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR(Path.of("run", "config"));

    private volatile Path path;

    FMLPaths(Path path) {
        this.path = path;
    }

    /** The directory, created if missing. */
    public Path get() {
        Path p = path.toAbsolutePath();
        try {
            Files.createDirectories(p);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return p;
    }

    /** Stand-in: points this path elsewhere (e.g. a test's temporary directory). */
    public void setPath(Path newPath) {
        path = newPath;
    }
}
