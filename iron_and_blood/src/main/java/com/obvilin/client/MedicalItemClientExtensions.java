/*
 * Draws and poses the player's arms while an ObviLinMedicalItem is being used, both in first
 * person and on the third-person model. create supplies the Forge item hooks: getArmPose hands the
 * model MEDICAL_USE_POSE, whose callback applyThirdPersonPose sets the arm rotations, and
 * applyForgeHandTransform places the held item. renderFirstPersonHand handles RenderHandEvent and
 * cancels it whenever it draws the hands itself. The posing paths turn use time into a progress
 * value through useProgress and pick a MedicalAnimationProfile from the item's registry path.
 * Bandage and kit profiles read keyframe tracks sampled with a Catmull-Rom spline, while the
 * tourniquet profile uses a formula driven by the profile's fields. Every field here is static and
 * final, so the methods share only constant tables.
 */
package com.obvilin.client;

import com.obvilin.item.ObviLinMedicalItem;
import com.obvilin.item.MedicalUseProgress;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.registries.ForgeRegistries;

public final class MedicalItemClientExtensions {
    /**
     * Three animation profiles, which from picks by a substring match on the item's registry path.
     * renderFirstPersonHand and applyThirdPersonPose send BANDAGE and KIT to the keyframe tracks
     * and leave TOURNIQUET on the formula driven by these fields.
     */
    private enum MedicalAnimationProfile {
        /**
         * Arguments follow the constructor's order: nine position terms (base, in, cycle for X,
         * then Y, then Z), nine rotation terms in Y-rot, X-rot, Z-rot order, then scale,
         * scalePulse and cycles, and finally three active-arm and three support-arm rotations for
         * the third-person model.
         */
        BANDAGE(0.50F, -0.22F, 0.035F, -0.58F, 0.11F, 0.025F,
                -0.72F, 0.22F, -0.015F, 45.0F, -28.0F, 8.0F,
                -32.0F, -33.0F, 4.0F, -12.0F, 25.0F, 6.0F,
                0.80F, 0.04F, 3.25F,
                -1.25F, -0.42F, 0.28F, -1.05F, 0.34F, -0.34F),
        TOURNIQUET(0.54F, -0.25F, 0.055F, -0.62F, 0.08F, 0.02F,
                -0.76F, 0.16F, 0.02F, 38.0F, -20.0F, 6.0F,
                -42.0F, -22.0F, 5.0F, -22.0F, 36.0F, 13.0F,
                0.83F, 0.035F, 2.25F,
                -1.12F, -0.58F, 0.46F, -0.98F, 0.62F, -0.5F),
        KIT(0.36F, -0.16F, 0.015F, -0.48F, 0.06F, -0.018F,
                -0.86F, 0.18F, -0.02F, 24.0F, -12.0F, 3.0F,
                -66.0F, 12.0F, -3.0F, 12.0F, 13.0F, 4.0F,
                0.96F, 0.025F, 1.5F,
                -1.08F, -0.24F, 0.15F, -0.92F, 0.42F, -0.28F);

        /**
         * applyFirstPersonPose combines each base, in and cycle triple as base + in × enter +
         * cycle × wave × amplitude. enter eases in over the first part of use and amplitude
         * shrinks near the end. For X, Y-rot and Z-rot the wave is the signed cycle and the sum is
         * multiplied by the arm direction, so the left arm gets the opposite sign. For Y, Z and
         * X-rot the wave is its absolute value, which never goes negative.
         */
        private final float baseX;
        private final float inX;
        private final float cycleX;
        private final float baseY;
        private final float inY;
        private final float cycleY;
        private final float baseZ;
        private final float inZ;
        private final float cycleZ;
        private final float baseYRot;
        private final float inYRot;
        private final float cycleYRot;
        private final float baseXRot;
        private final float inXRot;
        private final float cycleXRot;
        private final float baseZRot;
        private final float inZRot;
        private final float cycleZRot;
        /**
         * scale is the base uniform scale of the posed hand, and scalePulse is added times
         * m_14031_(progress × π). cycles multiplies the 2π × progress wave argument, so with
         * cycles 3.25 that argument reaches 6.5π at progress 1.
         */
        private final float scale;
        private final float scalePulse;
        private final float cycles;
        /**
         * These six rotations are written straight onto the third-person arm parts in the
         * tourniquet branch of applyThirdPersonPose, with the Y and Z values multiplied by the arm
         * direction.
         */
        private final float activeXRot;
        private final float activeYRot;
        private final float activeZRot;
        private final float supportXRot;
        private final float supportYRot;
        private final float supportZRot;

        MedicalAnimationProfile(float baseX, float inX, float cycleX,
                                float baseY, float inY, float cycleY,
                                float baseZ, float inZ, float cycleZ,
                                float baseYRot, float inYRot, float cycleYRot,
                                float baseXRot, float inXRot, float cycleXRot,
                                float baseZRot, float inZRot, float cycleZRot,
                                float scale, float scalePulse, float cycles,
                                float activeXRot, float activeYRot, float activeZRot,
                                float supportXRot, float supportYRot, float supportZRot) {
            this.baseX = baseX;
            this.inX = inX;
            this.cycleX = cycleX;
            this.baseY = baseY;
            this.inY = inY;
            this.cycleY = cycleY;
            this.baseZ = baseZ;
            this.inZ = inZ;
            this.cycleZ = cycleZ;
            this.baseYRot = baseYRot;
            this.inYRot = inYRot;
            this.cycleYRot = cycleYRot;
            this.baseXRot = baseXRot;
            this.inXRot = inXRot;
            this.cycleXRot = cycleXRot;
            this.baseZRot = baseZRot;
            this.inZRot = inZRot;
            this.cycleZRot = cycleZRot;
            this.scale = scale;
            this.scalePulse = scalePulse;
            this.cycles = cycles;
            this.activeXRot = activeXRot;
            this.activeYRot = activeYRot;
            this.activeZRot = activeZRot;
            this.supportXRot = supportXRot;
            this.supportYRot = supportYRot;
            this.supportZRot = supportZRot;
        }

        /**
         * An id that contains both fragments becomes KIT, because that test runs first. An item
         * with no registry key has its null key replaced before the contains calls. That path, and
         * any other path matching neither fragment, falls back to BANDAGE.
         */
        private static MedicalAnimationProfile from(ItemStack stack) {
            ResourceLocation itemId = ForgeRegistries.ITEMS.getKey(stack.m_41720_());
            String id = itemId == null ? "" : itemId.m_135815_();
            if (id.contains("chirurgeons_kit")) {
                return KIT;
            }
            if (id.contains("tourniquet")) {
                return TOURNIQUET;
            }
            return BANDAGE;
        }
    }

    /**
     * Pulls both treatment arms along Z by the same amount before scaling.
     * renderTreatmentFirstPerson applies it separately in each of its two pose blocks.
     */
    private static final float TREATMENT_VIEW_Z_OFFSET = -0.14F;
    private static final float BANDAGE_ORBIT_Z = -0.56F;

    /**
     * One pose object is shared by every entity. getArmPose returns it only while
     * isUsingMedicalItem holds, and the model then calls applyThirdPersonPose to set the arm
     * rotations.
     */
    private static final HumanoidModel.ArmPose MEDICAL_USE_POSE = HumanoidModel.ArmPose.create(
            "IRON_BLOOD_MEDICAL_USE",
            true,
            MedicalItemClientExtensions::applyThirdPersonPose);

    /**
     * First-person keys for the free arm during a bandage: time as use progress, then the x, y, z
     * offset and the yaw, pitch, roll passed to the Axis rotations in renderTreatmentSupportArm.
     * Times must rise strictly from key to key, because sampleArmTrack divides by the gap between
     * them. The arm moves in by 0.12, and the last two keys are equal.
     */
    private static final ArmKeyframe[] BANDAGE_SUPPORT_TRACK = {
            key(0.00F, 0.36F, -0.62F, -0.76F, 132.0F, -58.0F, 24.0F),
            key(0.12F, 0.28F, -0.10F, -0.42F, 116.0F, -86.0F, 0.0F),
            key(1.00F, 0.28F, -0.10F, -0.42F, 116.0F, -86.0F, 0.0F)
    };

    /**
     * Working arm for a bandage. After a reach-in up to 0.18, the four keys from 0.180 to 0.375
     * repeat at 0.065 spacing. The second pass starts at 0.44 and the third at 0.70; the third
     * ends on a slightly altered key at 0.895 before the arm pulls back out at 1.000.
     */
    private static final ArmKeyframe[] BANDAGE_WORKING_TRACK = {
            key(0.000F, 0.84F, -0.26F, -0.62F, 36.0F, -38.0F, -44.0F),
            key(0.100F, 0.58F, -0.18F, -0.52F, 48.0F, -66.0F, -26.0F),
            key(0.180F, 0.00F, -0.06F, -0.56F, 54.0F, -72.0F, -12.0F),
            key(0.245F, -0.42F, -0.40F, -0.56F, 68.0F, -48.0F, 28.0F),
            key(0.310F, 0.00F, -0.74F, -0.56F, 42.0F, -24.0F, 48.0F),
            key(0.375F, 0.42F, -0.40F, -0.56F, 48.0F, -40.0F, -30.0F),
            key(0.440F, 0.00F, -0.06F, -0.56F, 54.0F, -72.0F, -12.0F),
            key(0.505F, -0.42F, -0.40F, -0.56F, 68.0F, -48.0F, 28.0F),
            key(0.570F, 0.00F, -0.74F, -0.56F, 42.0F, -24.0F, 48.0F),
            key(0.635F, 0.42F, -0.40F, -0.56F, 48.0F, -40.0F, -30.0F),
            key(0.700F, 0.00F, -0.06F, -0.56F, 54.0F, -72.0F, -12.0F),
            key(0.765F, -0.42F, -0.40F, -0.56F, 68.0F, -48.0F, 28.0F),
            key(0.830F, 0.00F, -0.74F, -0.56F, 42.0F, -24.0F, 48.0F),
            key(0.895F, 0.42F, -0.40F, -0.56F, 48.0F, -42.0F, -28.0F),
            key(1.000F, 0.74F, -0.74F, -0.68F, 40.0F, -28.0F, -40.0F)
    };

    /**
     * Kit support arm. It has the same three-key shape as the bandage one, a lift-in by 0.12 and
     * then a held pose, but with its own values.
     */
    private static final ArmKeyframe[] KIT_SUPPORT_TRACK = {
            key(0.00F, 0.56F, -0.64F, -0.80F, 126.0F, -54.0F, 20.0F),
            key(0.12F, 0.52F, -0.18F, -0.50F, 108.0F, -82.0F, 0.0F),
            key(1.00F, 0.52F, -0.18F, -0.50F, 108.0F, -82.0F, 0.0F)
    };

    /**
     * Kit working arm: ten keys with uneven gaps and no repeating loop. Any progress past the last
     * key holds that key's pose.
     */
    private static final ArmKeyframe[] KIT_WORKING_TRACK = {
            key(0.00F, 0.84F, -0.42F, -0.68F, 34.0F, -26.0F, -48.0F),
            key(0.12F, 0.66F, -0.30F, -0.64F, 46.0F, -36.0F, -34.0F),
            key(0.22F, 0.28F, -0.14F, -0.48F, 56.0F, -58.0F, -12.0F),
            key(0.32F, -0.20F, -0.40F, -0.56F, 74.0F, -62.0F, 26.0F),
            key(0.43F, 0.02F, -0.18F, -0.46F, 60.0F, -58.0F, -6.0F),
            key(0.54F, -0.22F, -0.46F, -0.58F, 74.0F, -62.0F, 28.0F),
            key(0.66F, -0.38F, -0.52F, -0.60F, 78.0F, -56.0F, 36.0F),
            key(0.77F, -0.04F, -0.20F, -0.48F, 58.0F, -56.0F, -4.0F),
            key(0.88F, 0.40F, -0.46F, -0.60F, 46.0F, -40.0F, -28.0F),
            key(1.00F, 0.74F, -0.74F, -0.68F, 38.0F, -26.0F, -40.0F)
    };

    /**
     * Third-person rotations per key: working arm x, y, z, then support arm x, y, z, written
     * straight onto the model's arm parts by applyThirdPersonPose. From 0.10 on the support values
     * stay fixed. The working arm repeats a four-key loop with a 0.26 period from 0.18 to 0.84.
     */
    private static final ThirdPersonKeyframe[] BANDAGE_THIRD_PERSON_TRACK = {
            thirdKey(0.00F, -0.34F, -0.06F, 0.10F, -0.90F, 0.58F, -0.18F),
            thirdKey(0.10F, -0.84F, -0.38F, 0.34F, -1.40F, 1.24F, 0.0F),

            thirdKey(0.18F, -1.12F, -0.66F, 0.58F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.25F, -1.04F, -0.88F, 0.82F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.32F, -0.84F, -0.62F, 0.70F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.36F, -1.04F, -0.34F, 0.34F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.44F, -1.12F, -0.66F, 0.58F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.51F, -1.04F, -0.88F, 0.82F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.58F, -0.84F, -0.62F, 0.70F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.62F, -1.04F, -0.34F, 0.34F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.70F, -1.12F, -0.66F, 0.58F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.77F, -1.04F, -0.88F, 0.82F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.84F, -0.84F, -0.62F, 0.70F, -1.40F, 1.24F, 0.0F),
            thirdKey(0.90F, -0.98F, -0.34F, 0.32F, -1.40F, 1.24F, 0.0F),
            thirdKey(1.00F, -0.54F, -0.18F, 0.14F, -1.40F, 1.24F, 0.0F)
    };

    /**
     * Kit third-person track. Its key times match KIT_WORKING_TRACK, so the first-person and
     * third-person motions reach their keys at the same progress.
     */
    private static final ThirdPersonKeyframe[] KIT_THIRD_PERSON_TRACK = {
            thirdKey(0.00F, -0.30F, -0.04F, 0.08F, -0.86F, 0.54F, -0.16F),
            thirdKey(0.12F, -0.78F, -0.34F, 0.30F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.22F, -1.02F, -0.56F, 0.52F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.32F, -1.10F, -0.78F, 0.70F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.43F, -0.94F, -0.54F, 0.38F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.54F, -1.10F, -0.78F, 0.70F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.66F, -1.04F, -0.86F, 0.74F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.77F, -0.92F, -0.52F, 0.36F, -1.32F, 1.10F, 0.0F),
            thirdKey(0.88F, -0.76F, -0.32F, 0.22F, -1.32F, 1.10F, 0.0F),
            thirdKey(1.00F, -0.50F, -0.16F, 0.12F, -1.32F, 1.10F, 0.0F)
    };

    private MedicalItemClientExtensions() {
    }

    /**
     * True while ClientBloodWipeAnimation reports active for the player, or while the player is
     * using an ObviLinMedicalItem. A null player gives false.
     */
    public static boolean shouldSuppressExternalFirstPersonHands(LocalPlayer player) {
        return player != null && (ClientBloodWipeAnimation.isActive(player)
                || player.m_6117_() && player.m_21211_().m_41720_() instanceof ObviLinMedicalItem);
    }

    /**
     * Builds the Forge hooks for medical items. Both hooks act only while isUsingMedicalItem holds
     * for the given hand, so an item that is held but not in use keeps its normal look.
     */
    public static IClientItemExtensions create() {
        return new IClientItemExtensions() {
            @Override
            public HumanoidModel.ArmPose getArmPose(LivingEntity entity, InteractionHand hand, ItemStack stack) {
                // Returning null when the item is not in use leaves the arm pose to the default
                // handling.
                return isUsingMedicalItem(entity, hand, stack) ? MEDICAL_USE_POSE : null;
            }

            @Override
            public boolean applyForgeHandTransform(PoseStack poseStack,
                                                   LocalPlayer player,
                                                   HumanoidArm arm,
                                                   ItemStack itemInHand,
                                                   float partialTick,
                                                   float equipProcess,
                                                   float swingProcess) {
                // Forge passes an arm, but the use check works by hand, so the arm is mapped back
                // to the hand it belongs to.
                InteractionHand hand = handForArm(player, arm);
                if (!isUsingMedicalItem(player, hand, itemInHand)) {
                    // false lets the normal transform run for an idle medical item.
                    return false;
                }

                applyFirstPersonPose(poseStack, player, arm, itemInHand, partialTick, equipProcess);
                // true tells Forge the hand transform has been applied here.
                return true;
            }
        };
    }

    /**
     * Takes over the first-person hand draw for each hand event while a medical item is in use. It
     * cancels the other hand's event, draws bandage and kit through the two-arm treatment scene,
     * and draws the tourniquet as one arm plus the item. On each drawing path it cancels the
     * event, so the default hand is not drawn on top.
     */
    public static void renderFirstPersonHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null) {
            return;
        }

        // While treating, only the hand holding the medical item is drawn
        if (player.m_6117_() && player.m_21211_().m_41720_() instanceof ObviLinMedicalItem) {
            // Compares against the hand the use started in. The event for the other hand is
            // cancelled, which hides that hand even when it holds an ordinary item.
            if (event.getHand() != player.m_7655_()) {
                event.setCanceled(true);
                return;
            }
        }

        ItemStack stack = event.getItemStack();

        // Empty stacks, and hands not in medical use, fall through to normal rendering.
        // isUsingMedicalItem matches the event's stack by item against the stack in use.
        if (stack.m_41619_() || !isUsingMedicalItem(player, event.getHand(), stack)) {
            return;
        }

        // The main hand maps to the m_5737_ arm and the off hand to its m_20828_, the inverse of
        // handForArm.
        HumanoidArm arm = event.getHand() == InteractionHand.MAIN_HAND
                ? player.m_5737_()
                : player.m_5737_().m_20828_();
        boolean rightArm = arm == HumanoidArm.RIGHT;

        PoseStack poseStack = event.getPoseStack();
        MedicalAnimationProfile profile = MedicalAnimationProfile.from(stack);
        // Only these two profiles have first-person keyframe tracks; TOURNIQUET continues to the
        // formula path below.
        if (profile == MedicalAnimationProfile.BANDAGE || profile == MedicalAnimationProfile.KIT) {
            renderTreatmentFirstPerson(minecraft, poseStack, event, player, stack, arm, profile);
            event.setCanceled(true);
            return;
        }

        // Arm and item are posed in separate m_85836_/m_85849_ blocks, so the arm's transforms do
        // not carry into the item's.
        poseStack.m_85836_();
        renderFirstPersonArm(minecraft, poseStack, event, player, stack, arm);
        poseStack.m_85849_();

        poseStack.m_85836_();
        applyFirstPersonPose(poseStack, player, arm, stack, event.getPartialTick(), event.getEquipProgress());
        // On top of applyFirstPersonPose, the item gets the extra offset, turns and 1.45 scale of
        // applyFirstPersonVisibilityBoost.
        applyFirstPersonVisibilityBoost(poseStack, player, stack, event.getPartialTick(), arm);
        // !rightArm is passed as the boolean beside the display context, so it is true only for
        // the left arm.
        minecraft.m_91290_().m_234586_().m_269530_(player,
                stack,
                rightArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !rightArm,
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight());
        poseStack.m_85849_();
        event.setCanceled(true);
    }

    /**
     * Draws the support arm, then the working arm with its item. Both come from one
     * FirstPersonMedicalScene sampled at the same progress, which keeps the two arms in step.
     */
    private static void renderTreatmentFirstPerson(Minecraft minecraft,
                                                   PoseStack poseStack,
                                                   RenderHandEvent event,
                                                   LocalPlayer player,
                                                   ItemStack stack,
                                                   HumanoidArm activeArm,
                                                   MedicalAnimationProfile profile) {
        // The support arm is the opposite side from the arm that holds the item.
        HumanoidArm supportArm = activeArm.m_20828_();
        // Includes the partial tick, so the first-person motion moves between ticks.
        float progress = useProgress(player, stack, event.getPartialTick());
        FirstPersonMedicalScene scene = firstPersonMedicalScene(profile, progress, event.getEquipProgress());

        // Each arm gets its own block with the same Z offset and view scale. Sharing one block
        // would stack the support arm's pose under the working arm.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.0F, TREATMENT_VIEW_Z_OFFSET);
        poseStack.m_85841_(scene.viewScale(), scene.viewScale(), scene.viewScale());
        renderTreatmentSupportArm(minecraft, poseStack, event, player, supportArm, scene.supportArm());
        poseStack.m_85849_();

        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.0F, TREATMENT_VIEW_Z_OFFSET);
        poseStack.m_85841_(scene.viewScale(), scene.viewScale(), scene.viewScale());
        renderTreatmentWorkingArm(minecraft, poseStack, event, player, stack, activeArm, scene.workingArm(), scene.itemScale());
        poseStack.m_85849_();
    }

    /**
     * Positions the item hand from the profile fields. It is called by applyForgeHandTransform for
     * every profile and by the tourniquet path of renderFirstPersonHand.
     */
    private static void applyFirstPersonPose(PoseStack poseStack,
                                             LocalPlayer player,
                                             HumanoidArm arm,
                                             ItemStack stack,
                                             float partialTick,
                                             float equipProgress) {
        MedicalAnimationProfile profile = MedicalAnimationProfile.from(stack);

        // direction mirrors the left arm by flipping the sign of the X shift and of the Y and Z
        // turns.
        int direction = arm == HumanoidArm.RIGHT ? 1 : -1;
        float progress = useProgress(player, stack, partialTick);
        // enter completes once progress × 3.5 reaches 1, at about progress 0.286. For example,
        // progress 0.1 gives an input of 0.35, eased to 1 − 0.65³ ≈ 0.725.
        float enter = easeOutCubic(Mth.m_14036_(progress * 3.5F, 0.0F, 1.0F));
        // finish starts at progress 0.72 and spans the last 0.28. At progress 0.86 its input is
        // 0.5, eased to 0.875, which makes amplitude 1 − 0.875 × 0.45 ≈ 0.606.
        float finish = easeOutCubic(Mth.m_14036_((progress - 0.72F) / 0.28F, 0.0F, 1.0F));
        float cycle = Mth.m_14031_(progress * 6.2831855F * profile.cycles);
        float detail = Math.abs(cycle);
        // amplitude falls from 1 to 0.55 as finish goes from 0 to 1, damping the cycle terms near
        // the end of use.
        float amplitude = 1.0F - finish * 0.45F;

        // equipProgress lowers the hand by 0.60 per unit; for example, 0.5 drops it by 0.30.
        poseStack.m_252880_(direction * (profile.baseX + profile.inX * enter + profile.cycleX * cycle * amplitude),
                profile.baseY - 0.60F * equipProgress + profile.inY * enter + profile.cycleY * detail * amplitude,
                profile.baseZ + profile.inZ * enter + profile.cycleZ * detail * amplitude);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * (profile.baseYRot + profile.inYRot * enter + profile.cycleYRot * cycle * amplitude)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(profile.baseXRot + profile.inXRot * enter + profile.cycleXRot * detail * amplitude));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * (profile.baseZRot + profile.inZRot * enter + profile.cycleZRot * cycle * amplitude)));
        // The pulse argument progress × π runs from 0 to π over a full use.
        float activeScale = profile.scale + profile.scalePulse * Mth.m_14031_(progress * 3.1415927F);
        poseStack.m_85841_(activeScale, activeScale, activeScale);
    }

    /**
     * Draws the bare arm for the tourniquet path: an animated hand transform, then a fixed change
     * into the model arm's frame, then one of the two PlayerRenderer arm calls. Nothing is drawn
     * when the renderer is not a PlayerRenderer or when m_20145_ is true.
     */
    private static void renderFirstPersonArm(Minecraft minecraft,
                                             PoseStack poseStack,
                                             RenderHandEvent event,
                                             LocalPlayer player,
                                             ItemStack stack,
                                             HumanoidArm arm) {
        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer) || player.m_20145_()) {
            return;
        }

        boolean rightArm = arm == HumanoidArm.RIGHT;
        int direction = rightArm ? 1 : -1;
        MedicalAnimationProfile profile = MedicalAnimationProfile.from(stack);
        float progress = useProgress(player, stack, event.getPartialTick());
        // This enter uses a factor of 4, so it completes by progress 0.25, sooner than the 3.5
        // used in applyFirstPersonPose.
        float enter = easeOutCubic(Mth.m_14036_(progress * 4.0F, 0.0F, 1.0F));
        float cycle = Mth.m_14031_(progress * 6.2831855F * profile.cycles);
        float detail = Math.abs(cycle);
        poseStack.m_252880_(direction * (0.48F - 0.22F * enter + 0.03F * cycle),
                -0.70F - 0.55F * event.getEquipProgress() + 0.12F * enter + 0.05F * detail,
                -0.84F + 0.14F * enter);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * (42.0F - 18.0F * enter + 8.0F * cycle)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-10.0F - 16.0F * enter - 5.0F * detail));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * (-8.0F + 20.0F * enter + 8.0F * cycle)));
        // Move from the animated hand position into the player model's arm space
        poseStack.m_252880_(direction * -1.0F, 3.6F, 3.5F);
        // The same five frame-change steps also appear in renderTreatmentSupportArm and
        // renderTreatmentWorkingArm. Changing one copy alone would shift that arm relative to the
        // others.
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * 120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * -135.0F));
        poseStack.m_252880_(direction * 5.6F, 0.0F, 0.0F);

        // The right arm goes to m_117770_ and the left to m_117813_; the direction sign already
        // mirrors the transforms above.
        if (rightArm) {
            playerRenderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            playerRenderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
    }

    /**
     * Places the free arm from a sampled pose, flipping x, yaw and roll for the left side. It then
     * applies the same arm-frame steps as renderFirstPersonArm.
     */
    private static void renderTreatmentSupportArm(Minecraft minecraft,
                                                  PoseStack poseStack,
                                                  RenderHandEvent event,
                                                  LocalPlayer player,
                                                  HumanoidArm arm,
                                                  FirstPersonArmPose armPose) {
        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer) || player.m_20145_()) {
            return;
        }

        int direction = arm == HumanoidArm.RIGHT ? 1 : -1;
        poseStack.m_252880_(direction * armPose.x(), armPose.y(), armPose.z());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * armPose.yaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(armPose.pitch()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * armPose.roll()));
        poseStack.m_252880_(direction * -1.0F, 3.6F, 3.5F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * 120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * -135.0F));
        poseStack.m_252880_(direction * 5.6F, 0.0F, 0.0F);

        if (arm == HumanoidArm.RIGHT) {
            playerRenderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            playerRenderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
    }

    /**
     * Places the working arm, draws the item in that frame, then draws the arm itself.
     */
    private static void renderTreatmentWorkingArm(Minecraft minecraft,
                                                  PoseStack poseStack,
                                                  RenderHandEvent event,
                                                  LocalPlayer player,
                                                  ItemStack stack,
                                                  HumanoidArm arm,
                                                  FirstPersonArmPose armPose,
                                                  float itemScale) {
        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer) || player.m_20145_()) {
            return;
        }

        boolean rightArm = arm == HumanoidArm.RIGHT;
        int direction = rightArm ? 1 : -1;
        poseStack.m_252880_(direction * armPose.x(), armPose.y(), armPose.z());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * armPose.yaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(armPose.pitch()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * armPose.roll()));
        // The item gets its own nested block with a small grip offset and itemScale. After
        // m_85849_, the arm-frame steps apply to the arm only.
        poseStack.m_85836_();
        poseStack.m_252880_(direction * 0.025F, -0.045F, 0.055F);
        poseStack.m_85841_(itemScale, itemScale, itemScale);
        minecraft.m_91290_().m_234586_().m_269530_(player,
                stack,
                rightArm ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                !rightArm,
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight());
        poseStack.m_85849_();
        poseStack.m_252880_(direction * -1.0F, 3.6F, 3.5F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * 120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * -135.0F));
        poseStack.m_252880_(direction * 5.6F, 0.0F, 0.0F);

        if (rightArm) {
            playerRenderer.m_117770_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        } else {
            playerRenderer.m_117813_(poseStack, event.getMultiBufferSource(), event.getPackedLight(), player);
        }
    }

    /**
     * Any profile other than KIT uses the bandage tracks. Both tracks are sampled at the same
     * progress and lowered by the equip amount. The scene scales are 0.66 for the view and 0.92
     * for the item with the kit, and 0.64 and 0.78 otherwise.
     */
    private static FirstPersonMedicalScene firstPersonMedicalScene(MedicalAnimationProfile profile,
                                                                   float useProgress,
                                                                   float equipProgress) {
        boolean kit = profile == MedicalAnimationProfile.KIT;
        ArmKeyframe[] supportTrack = kit ? KIT_SUPPORT_TRACK : BANDAGE_SUPPORT_TRACK;
        ArmKeyframe[] workingTrack = kit ? KIT_WORKING_TRACK : BANDAGE_WORKING_TRACK;
        FirstPersonArmPose support = sampleArmTrack(supportTrack, useProgress);
        FirstPersonArmPose working = sampleArmTrack(workingTrack, useProgress);
        support = applyEquipOffset(support, equipProgress);
        working = applyEquipOffset(working, equipProgress);
        return new FirstPersonMedicalScene(support, working, kit ? 0.66F : 0.64F, kit ? 0.92F : 0.78F);
    }

    /**
     * Finds the first key whose time is at or above useProgress and blends from the key before it.
     * For example, with BANDAGE_SUPPORT_TRACK at 0.06, i = 1 matches 0.12 and segment = (0.06 − 0)
     * / (0.12 − 0) = 0.5. Here before is track[max(0, −1)] = track[0] and after is track[2].
     * Progress at or below the first time returns the first pose, and progress above the last time
     * returns the last pose.
     */
    private static FirstPersonArmPose sampleArmTrack(ArmKeyframe[] track, float useProgress) {
        if (useProgress <= track[0].time()) {
            return track[0].pose();
        }
        for (int i = 1; i < track.length; i++) {
            ArmKeyframe end = track[i];
            if (useProgress <= end.time()) {
                ArmKeyframe start = track[i - 1];
                float segment = (useProgress - start.time()) / (end.time() - start.time());
                // At the ends, the neighbour index is held inside the track, so an end key serves
                // as its own outer neighbour.
                FirstPersonArmPose before = track[Math.max(0, i - 2)].pose();
                FirstPersonArmPose after = track[Math.min(track.length - 1, i + 1)].pose();
                return catmullArmPose(before, start.pose(), end.pose(), after, segment);
            }
        }
        return track[track.length - 1].pose();
    }

    /**
     * An equipProgress of 0.5 lowers y by 0.26; the other five values pass through unchanged.
     */
    private static FirstPersonArmPose applyEquipOffset(FirstPersonArmPose pose, float equipProgress) {
        return new FirstPersonArmPose(pose.x(),
                pose.y() - 0.52F * equipProgress,
                pose.z(),
                pose.yaw(),
                pose.pitch(),
                pose.roll());
    }

    /**
     * Packs one first-person key; the argument order matches the columns of the tracks above.
     */
    private static ArmKeyframe key(float time,
                                   float x,
                                   float y,
                                   float z,
                                   float yaw,
                                   float pitch,
                                   float roll) {
        return new ArmKeyframe(time, new FirstPersonArmPose(x, y, z, yaw, pitch, roll));
    }

    /**
     * Uses the same search and spline as sampleArmTrack, applied to three rotations for each arm.
     * The kit uses its own track; every other profile uses the bandage track.
     */
    private static ThirdPersonMedicalScene sampleThirdPersonScene(MedicalAnimationProfile profile, float useProgress) {
        ThirdPersonKeyframe[] track = profile == MedicalAnimationProfile.KIT
                ? KIT_THIRD_PERSON_TRACK
                : BANDAGE_THIRD_PERSON_TRACK;
        if (useProgress <= track[0].time()) {
            return track[0].scene();
        }

        for (int i = 1; i < track.length; i++) {
            ThirdPersonKeyframe end = track[i];
            if (useProgress <= end.time()) {
                ThirdPersonKeyframe start = track[i - 1];
                float segment = (useProgress - start.time()) / (end.time() - start.time());
                ThirdPersonMedicalScene before = track[Math.max(0, i - 2)].scene();
                ThirdPersonMedicalScene after = track[Math.min(track.length - 1, i + 1)].scene();
                return catmullThirdPersonScene(before, start.scene(), end.scene(), after, segment);
            }
        }
        return track[track.length - 1].scene();
    }

    /**
     * The argument order is working arm x, y, z, then support arm x, y, z, matching the order of
     * ThirdPersonMedicalScene.
     */
    private static ThirdPersonKeyframe thirdKey(float time,
                                                float workingXRot,
                                                float workingYRot,
                                                float workingZRot,
                                                float supportXRot,
                                                float supportYRot,
                                                float supportZRot) {
        return new ThirdPersonKeyframe(time, new ThirdPersonMedicalScene(
                new ThirdPersonArmPose(workingXRot, workingYRot, workingZRot),
                new ThirdPersonArmPose(supportXRot, supportYRot, supportZRot)));
    }

    /**
     * Splines the working arm and the support arm separately, with the same four neighbours and
     * the same segment fraction.
     */
    private static ThirdPersonMedicalScene catmullThirdPersonScene(ThirdPersonMedicalScene p0,
                                                                  ThirdPersonMedicalScene p1,
                                                                  ThirdPersonMedicalScene p2,
                                                                  ThirdPersonMedicalScene p3,
                                                                  float progress) {
        return new ThirdPersonMedicalScene(
                catmullThirdPersonArm(p0.workingArm(), p1.workingArm(), p2.workingArm(), p3.workingArm(), progress),
                catmullThirdPersonArm(p0.supportArm(), p1.supportArm(), p2.supportArm(), p3.supportArm(), progress));
    }

    private static ThirdPersonArmPose catmullThirdPersonArm(ThirdPersonArmPose p0,
                                                            ThirdPersonArmPose p1,
                                                            ThirdPersonArmPose p2,
                                                            ThirdPersonArmPose p3,
                                                            float progress) {
        return new ThirdPersonArmPose(
                catmull(p0.xRot(), p1.xRot(), p2.xRot(), p3.xRot(), progress),
                catmull(p0.yRot(), p1.yRot(), p2.yRot(), p3.yRot(), progress),
                catmull(p0.zRot(), p1.zRot(), p2.zRot(), p3.zRot(), progress));
    }

    private static FirstPersonArmPose catmullArmPose(FirstPersonArmPose p0,
                                                     FirstPersonArmPose p1,
                                                     FirstPersonArmPose p2,
                                                     FirstPersonArmPose p3,
                                                     float progress) {
        return new FirstPersonArmPose(
                catmull(p0.x(), p1.x(), p2.x(), p3.x(), progress),
                catmull(p0.y(), p1.y(), p2.y(), p3.y(), progress),
                catmull(p0.z(), p1.z(), p2.z(), p3.z(), progress),
                catmull(p0.yaw(), p1.yaw(), p2.yaw(), p3.yaw(), progress),
                catmull(p0.pitch(), p1.pitch(), p2.pitch(), p3.pitch(), progress),
                catmull(p0.roll(), p1.roll(), p2.roll(), p3.roll(), progress));
    }

    // Catmull-Rom spline between p1 and p2, using p0 and p3 as neighbours
    private static float catmull(float p0, float p1, float p2, float p3, float progress) {
        // At t = 0 the formula gives 0.5 × 2p1 = p1, and at t = 1 the p0 and p3 terms cancel to
        // give p2, so each segment starts and ends on its keys. When p2 and p3 both equal p1 = P
        // but p0 differs, the value is P + 0.5 × (P − p0) × t × (1 − t)². So the held support
        // poses move slightly and come back.
        float t = Mth.m_14036_(progress, 0.0F, 1.0F);
        float t2 = t * t;
        float t3 = t2 * t;
        return 0.5F * ((2.0F * p1)
                + (-p0 + p2) * t
                + (2.0F * p0 - 5.0F * p1 + 4.0F * p2 - p3) * t2
                + (-p0 + 3.0F * p1 - 3.0F * p2 + p3) * t3);
    }

    /**
     * Output of firstPersonMedicalScene: both arm poses, the uniform scale applied to the whole
     * view, and the extra scale for the held item.
     */
    private record FirstPersonMedicalScene(FirstPersonArmPose supportArm,
                                           FirstPersonArmPose workingArm,
                                           float viewScale,
                                           float itemScale) {
    }

    /**
     * time is compared directly with the value from useProgress.
     */
    private record ArmKeyframe(float time, FirstPersonArmPose pose) {
    }

    /**
     * x, y and z feed the first translate. At use, x, yaw and roll are multiplied by the arm
     * direction; y and pitch are not.
     */
    private record FirstPersonArmPose(float x,
                                      float y,
                                      float z,
                                      float yaw,
                                      float pitch,
                                      float roll) {
    }

    private record ThirdPersonKeyframe(float time, ThirdPersonMedicalScene scene) {
    }

    /**
     * Field order is working arm, then support arm, unlike FirstPersonMedicalScene, which lists
     * the support arm first.
     */
    private record ThirdPersonMedicalScene(ThirdPersonArmPose workingArm,
                                           ThirdPersonArmPose supportArm) {
    }

    private record ThirdPersonArmPose(float xRot, float yRot, float zRot) {
    }

    /**
     * An extra transform for the tourniquet item render, applied on top of applyFirstPersonPose: a
     * shift, three turns and a fixed 1.45 scale.
     */
    private static void applyFirstPersonVisibilityBoost(PoseStack poseStack,
                                                        LocalPlayer player,
                                                        ItemStack stack,
                                                        float partialTick,
                                                        HumanoidArm arm) {
        MedicalAnimationProfile profile = MedicalAnimationProfile.from(stack);

        int direction = arm == HumanoidArm.RIGHT ? 1 : -1;
        float progress = useProgress(player, stack, partialTick);
        float enter = easeOutCubic(Mth.m_14036_(progress * 4.0F, 0.0F, 1.0F));
        float cycle = Mth.m_14031_(progress * 6.2831855F * profile.cycles);
        // press is the unsigned wave, so the Y shift and X turn it drives never change sign, while
        // the terms using cycle swing both ways.
        float press = Math.abs(cycle);

        poseStack.m_252880_(direction * (-0.10F - 0.10F * enter + 0.05F * cycle),
                0.18F + 0.06F * press,
                -0.22F + 0.10F * enter);
        poseStack.m_252781_(Axis.f_252529_.m_252977_(-18.0F - 10.0F * press));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(direction * -12.0F));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(direction * (12.0F + 18.0F * cycle)));
        poseStack.m_85841_(1.45F, 1.45F, 1.45F);
    }

    /**
     * Callback of MEDICAL_USE_POSE. It writes rotations onto both arm parts of the model: the one
     * named by arm as the active arm, and the other as the support arm. progress uses a
     * partialTick of 0, so the third-person pose changes only once per whole tick.
     */
    private static void applyThirdPersonPose(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm) {
        MedicalAnimationProfile profile = MedicalAnimationProfile.from(entity.m_21211_());
        boolean rightArm = arm == HumanoidArm.RIGHT;
        ModelPart activeArm = rightArm ? model.f_102811_ : model.f_102812_;
        ModelPart supportArm = rightArm ? model.f_102812_ : model.f_102811_;
        int direction = rightArm ? 1 : -1;
        float progress = useProgress(entity, entity.m_21211_(), 0.0F);
        if (profile == MedicalAnimationProfile.BANDAGE || profile == MedicalAnimationProfile.KIT) {
            ThirdPersonMedicalScene scene = sampleThirdPersonScene(profile, progress);
            // X rotations are used as sampled; Y and Z are flipped for the left arm through
            // direction.
            activeArm.f_104203_ = scene.workingArm().xRot();
            activeArm.f_104204_ = direction * scene.workingArm().yRot();
            activeArm.f_104205_ = direction * scene.workingArm().zRot();
            supportArm.f_104203_ = scene.supportArm().xRot();
            supportArm.f_104204_ = direction * scene.supportArm().yRot();
            supportArm.f_104205_ = direction * scene.supportArm().zRot();
            return;
        }

        // In the tourniquet branch the wave is scaled by 0.08, and the support arm gets −0.55
        // times that. A wave value of 1 therefore adds 0.08 to the active arm and takes 0.044 from
        // the support arm.
        float cycle = Mth.m_14031_(progress * 6.2831855F * profile.cycles) * 0.08F;

        activeArm.f_104203_ = profile.activeXRot + cycle;
        activeArm.f_104204_ = direction * profile.activeYRot;
        activeArm.f_104205_ = direction * profile.activeZRot;

        supportArm.f_104203_ = profile.supportXRot - cycle * 0.55F;
        supportArm.f_104204_ = direction * profile.supportYRot;
        supportArm.f_104205_ = direction * profile.supportZRot;
    }

    /**
     * The arm returned by m_5737_ is the main hand; any other arm is the off hand.
     */
    private static InteractionHand handForArm(LocalPlayer player, HumanoidArm arm) {
        return player.m_5737_() == arm ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
    }

    /**
     * All four must hold: the entity is using an item, it is using this hand, the item in use is
     * an ObviLinMedicalItem, and the given stack holds the same item, compared by item rather than
     * by stack.
     */
    private static boolean isUsingMedicalItem(LivingEntity entity, InteractionHand hand, ItemStack stack) {
        ItemStack useItem = entity.m_21211_();
        return entity.m_6117_()
                && entity.m_7655_() == hand
                && useItem.m_41720_() instanceof ObviLinMedicalItem
                && stack.m_41720_() == useItem.m_41720_();
    }

    /**
     * Returns 0 when the entity is not using an item, or when the stack's m_41779_ is zero or
     * less. For example, m_41779_ 40, m_21212_ 30 and partialTick 0.5 give usedTicks = 40 − 30 +
     * 0.5 = 10.5, which MedicalUseProgress.calculate then turns into progress.
     */
    private static float useProgress(LivingEntity entity, ItemStack stack, float partialTick) {
        int maxUseTime = stack.m_41779_();
        if (!entity.m_6117_() || maxUseTime <= 0) {
            return 0.0F;
        }

        float usedTicks = maxUseTime - entity.m_21212_() + partialTick;
        return MedicalUseProgress.calculate(maxUseTime, usedTicks);
    }

    /**
     * Starts fast and slows toward 1; an input of 0.5 gives 1 − 0.5³ = 0.875.
     */
    private static float easeOutCubic(float value) {
        float inverse = 1.0F - Mth.m_14036_(value, 0.0F, 1.0F);
        return 1.0F - inverse * inverse * inverse;
    }

    /**
     * Below 0.5 it returns 4p³; from 0.5 up it returns 1 − (2 − 2p)³ / 2. So 0.5 maps to 0.5 from
     * both sides, and 0.25 maps to 0.0625.
     */
    private static float easeInOutCubic(float value) {
        float progress = Mth.m_14036_(value, 0.0F, 1.0F);
        return progress < 0.5F ? 4.0F * progress * progress * progress : 1.0F - (float) Math.pow(-2.0F * progress + 2.0F, 3.0) * 0.5F;
    }
}
