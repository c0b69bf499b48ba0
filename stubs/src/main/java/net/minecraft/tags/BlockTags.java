// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public class BlockTags {
    private static final ResourceKey<Registry<Block>> BLOCK = ResourceKey.m_135788_(new ResourceLocation("block"));
    /** FIRE */
    public static final TagKey<Block> f_13076_ = TagKey.m_203882_(BLOCK, new ResourceLocation("fire"));

    private BlockTags() {
    }
}
