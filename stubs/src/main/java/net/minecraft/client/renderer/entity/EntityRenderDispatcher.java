// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** Renderers per entity type (filled by the driver); client players get the player renderer. */
public class EntityRenderDispatcher {
    public Map<EntityType<?>, EntityRenderer<?>> f_114362_ = new HashMap<>();
    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private PlayerRenderer playerRenderer;

    @SuppressWarnings("unchecked")
    public <T extends Entity> EntityRenderer<? super T> m_114382_(T entity) {
        if (entity instanceof AbstractClientPlayer) {
            if (playerRenderer == null) playerRenderer = new PlayerRenderer(new EntityRendererProvider.Context(this), false);
            return (EntityRenderer<? super T>) (EntityRenderer<?>) playerRenderer;
        }
        return (EntityRenderer<? super T>) f_114362_.get(entity.m_6095_());
    }

    public ItemInHandRenderer m_234586_() {
        return itemInHandRenderer;
    }

    /** Stand-in: the renderer used for client players (skin "default"). */
    public PlayerRenderer standInPlayerRenderer() {
        if (playerRenderer == null) playerRenderer = new PlayerRenderer(new EntityRendererProvider.Context(this), false);
        return playerRenderer;
    }
}
