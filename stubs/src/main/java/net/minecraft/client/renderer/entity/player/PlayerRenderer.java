// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    /**
     * Adds no layers and uses an empty ModelPart; the game bakes the player model and adds layers.
     */
    public PlayerRenderer(EntityRendererProvider.Context context, boolean slim) {
        super(context, new PlayerModel<>(new ModelPart(), slim), 0.5F);
    }

    public void m_117770_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
    }

    public void m_117813_(PoseStack poseStack, MultiBufferSource buffers, int packedLight, AbstractClientPlayer player) {
    }
}
