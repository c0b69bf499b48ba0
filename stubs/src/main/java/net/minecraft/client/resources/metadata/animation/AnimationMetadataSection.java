// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.metadata.animation;

/** A sprite's animation section (frames are not played in the stand-in). */
public class AnimationMetadataSection {
    public static final AnimationMetadataSectionSerializer f_119011_ = new AnimationMetadataSectionSerializer();
    public static final AnimationMetadataSection f_119012_ = new AnimationMetadataSection();
}
