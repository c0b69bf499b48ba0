// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.model.geom;

public class EntityModelSet {
    public ModelPart m_171103_(ModelLayerLocation layer) {
        return new ModelPart();
    }
}
