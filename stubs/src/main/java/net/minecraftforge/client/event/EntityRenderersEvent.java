// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client.event;

import java.util.Map;
import java.util.Set;
import javax.annotation.Nullable;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.eventbus.api.Event;

public abstract class EntityRenderersEvent extends Event {
    protected EntityRenderersEvent() {
    }

    /** Posted once the renderers exist, so mods can add render layers to them. */
    public static class AddLayers extends EntityRenderersEvent {
        private final Map<String, EntityRenderer<? extends Player>> skinMap;
        private final EntityRendererProvider.Context context;
        private final EntityModelSet entityModels;

        /** skinMap: player model name ("default", "slim") -> player renderer. */
        public AddLayers(Map<String, EntityRenderer<? extends Player>> skinMap, EntityRendererProvider.Context context, EntityModelSet entityModels) {
            this.skinMap = skinMap;
            this.context = context;
            this.entityModels = entityModels;
        }

        public Set<String> getSkins() { return skinMap.keySet(); }

        @Nullable
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<? extends Player>> R getSkin(String skinName) {
            return (R) skinMap.get(skinName);
        }

        public EntityRendererProvider.Context getContext() { return context; }

        public EntityModelSet getEntityModels() { return entityModels; }
    }
}
