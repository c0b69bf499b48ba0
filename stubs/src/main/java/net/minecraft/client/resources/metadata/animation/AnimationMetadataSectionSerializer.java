// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.metadata.animation;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public class AnimationMetadataSectionSerializer implements MetadataSectionSerializer<AnimationMetadataSection> {
}
