// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path file;

    /** Stand-in: a resource read from a file (a directory pack or a jar entry). */
    public Resource(Path file) { this.file = file; }

    /** open() */
    public InputStream m_215507_() throws IOException { return Files.newInputStream(file); }

    /** metadata() */
    public ResourceMetadata m_215509_() { return ResourceMetadata.EMPTY; }

    @Override
    public String toString() { return "Resource[" + file.toUri() + "]"; }
}
