// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.server.packs.resources;

import java.util.Optional;
import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    /** Stand-in: metadata sections (.mcmeta) are not read; every lookup is empty. */
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) { return Optional.empty(); }
    };

    /** getSection(serializer) */
    <T> Optional<T> m_214059_(MetadataSectionSerializer<T> serializer) throws java.io.IOException;
}
