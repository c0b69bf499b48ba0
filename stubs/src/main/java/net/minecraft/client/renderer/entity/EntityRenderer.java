// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.entity;

import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher entityRenderDispatcher;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.m_174022_();
    }
}
