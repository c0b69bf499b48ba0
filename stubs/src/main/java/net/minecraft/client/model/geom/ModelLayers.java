// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.model.geom;

import net.minecraft.resources.ResourceLocation;

public class ModelLayers {
    public static final ModelLayerLocation f_171164_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "inner_armor");
    public static final ModelLayerLocation f_171165_ = new ModelLayerLocation(new ResourceLocation("minecraft", "player"), "outer_armor");
}
