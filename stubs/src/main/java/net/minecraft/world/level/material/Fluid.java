// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.level.material;

import net.minecraft.resources.ResourceLocation;

/** A fluid kind (empty, water, lava), known by its id; tag ids it belongs to by vanilla data. */
public abstract class Fluid {
    private final ResourceLocation id;
    private final ResourceLocation builtInTag;

    protected Fluid(ResourceLocation id, ResourceLocation builtInTag) {
        this.id = id;
        this.builtInTag = builtInTag;
    }

    public ResourceLocation standInId() {
        return id;
    }

    ResourceLocation builtInTag() {
        return builtInTag;
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
