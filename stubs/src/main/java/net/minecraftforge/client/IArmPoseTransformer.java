// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

/** Sets the arm angles of a custom HumanoidModel.ArmPose. */
@FunctionalInterface
public interface IArmPoseTransformer {
    void applyArmTransform(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm);
}
