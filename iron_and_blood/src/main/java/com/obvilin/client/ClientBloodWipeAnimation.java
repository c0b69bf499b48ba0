/*
 * Drives a client-side blood-wipe arm animation, for the local player and for other players, from
 * one shared tick clock and two keyframe tracks. tick advances the local age, advances the ages of
 * remote players kept by entity id, and starts a local run when the WIPE_BLOOD key is pressed,
 * which also sends StartBloodWipePacket to the server. Other players' runs begin through
 * startRemote. While a run is active, renderFirstPersonHand replaces the right hand's first-person
 * drawing with a posed arm and item. applyThirdPersonPose blends the player model's arm toward a
 * target. Both read their poses from the generic smoothstep sampler.
 */
package com.obvilin.client;

import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.StartBloodWipePacket;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.RenderHandEvent;

public final class ClientBloodWipeAnimation {
    /**
     * Tick marks shared by the local timer and both keyframe tracks. A local run calls
     * BloodSplashOverlay.beginWipe at tick 24, and every run ends at tick 84.
     */
    public static final int BLOOD_FADE_START_TICK = 24;
    public static final int FACE_SWEEP_END_TICK = 48;
    public static final int TOTAL_TICKS = 84;

    /**
     * Fixed scale and depth applied in renderFirstPersonHand before the sampled keyframe
     * transform, so the keyframe x, y and z values are in these scaled units.
     */
    private static final float FIRST_PERSON_VIEW_SCALE = 0.48F;
    private static final float FIRST_PERSON_Z_OFFSET = -0.14F;
    /**
     * Animation age per remote entity id, running from 0 to 83; an entry is removed on the tick
     * its age would reach TOTAL_TICKS.
     */
    private static final Map<Integer, Integer> REMOTE_AGES = new HashMap<>();
    /**
     * Keyframes must be in ascending tick order for sample. The first and last entries are
     * identical, so the arm ends exactly where it started.
     */
    private static final FirstPersonKeyframe[] FIRST_PERSON_TRACK = new FirstPersonKeyframe[] {
        first(0, 0.86F, -0.30F, -0.72F, 36.0F, -28.0F, -46.0F, 0.92F),
        first(9, 0.54F, -0.22F, -0.62F, 20.0F, 2.0F, -18.0F, 0.94F),
        first(18, -0.12F, -0.10F, -0.47F, -36.0F, 48.0F, 54.0F, 0.96F),
        first(BLOOD_FADE_START_TICK, -0.58F, 0.02F, -0.35F, -78.0F, 72.0F, 96.0F, 0.98F),
        first(30, -0.62F, 0.01F, -0.32F, -82.0F, 76.0F, 104.0F, 0.98F),
        first(39, -0.06F, 0.00F, -0.31F, -48.0F, 73.0F, 78.0F, 0.98F),
        first(FACE_SWEEP_END_TICK, 0.52F, -0.04F, -0.35F, -12.0F, 64.0F, 34.0F, 0.98F),
        first(57, 0.66F, -0.18F, -0.49F, 18.0F, 34.0F, -4.0F, 0.96F),
        first(69, 0.62F, -0.25F, -0.62F, 30.0F, -2.0F, -28.0F, 0.94F),
        first(TOTAL_TICKS, 0.86F, -0.30F, -0.72F, 36.0F, -28.0F, -46.0F, 0.92F)
    };
    /**
     * The weight is 0 at both ends and 1 from tick 24 through 48, so the third-person blend fades
     * in, holds, and fades back out.
     */
    private static final ThirdPersonKeyframe[] THIRD_PERSON_TRACK = new ThirdPersonKeyframe[] {
        third(0, -0.25F, 0.00F, 0.00F, 0.00F),
        third(9, -0.75F, -0.25F, 0.20F, 0.35F),
        third(18, -1.25F, -0.55F, 0.48F, 0.80F),
        third(BLOOD_FADE_START_TICK, -1.48F, -0.72F, 0.62F, 1.00F),
        third(30, -1.50F, -0.68F, 0.62F, 1.00F),
        third(39, -1.48F, -0.18F, 0.50F, 1.00F),
        third(FACE_SWEEP_END_TICK, -1.38F, 0.28F, 0.30F, 1.00F),
        third(57, -0.95F, 0.25F, 0.18F, 0.85F),
        third(69, -0.55F, 0.10F, 0.08F, 0.45F),
        third(TOTAL_TICKS, -0.25F, 0.00F, 0.00F, 0.00F)
    };
    /**
     * Local run age; -1 means no run, otherwise 0 to 83.
     */
    private static int localAge = -1;

    private ClientBloodWipeAnimation() {
    }

    /**
     * Expected once per client tick. If the local player or f_91073_ is null, all local and remote
     * state is cleared and nothing advances.
     */
    public static void tick() {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer localPlayer = minecraft.f_91074_;
        if (localPlayer == null || minecraft.f_91073_ == null) {
            reset();
            return;
        }

        tickRemoteAnimations();
        // Incrementing before the comparison means a run started at 0 reaches 24 exactly once, so
        // beginWipe fires once per run.
        if (localAge >= 0) {
            localAge++;
            if (localAge == BLOOD_FADE_START_TICK) {
                BloodSplashOverlay.beginWipe();
            }
            // On the tick the age reaches 84, it returns to -1 and isActive turns false.
            if (localAge >= TOTAL_TICKS) {
                localAge = -1;
            }
        }

        // Drains every queued key press. Once the first press starts a run, the others return
        // early because localAge is no longer negative.
        while (ObviLinKeyMappings.WIPE_BLOOD.m_90859_()) {
            tryStartLocal(minecraft, localPlayer);
        }
    }

    private static void tryStartLocal(Minecraft minecraft, LocalPlayer localPlayer) {
        // Refuses to start while a run is active, while f_91080_ is non-null, or under several
        // local-player state checks. It also refuses when BloodSplashOverlay has no splashes to
        // wipe.
        if (localAge >= 0 || minecraft.f_91080_ != null || !localPlayer.m_6084_() || localPlayer.m_5833_()
            || localPlayer.m_204029_(FluidTags.f_13131_) || localPlayer.m_6117_()
            || localPlayer.f_20911_ || !BloodSplashOverlay.hasSplashes()) {
            return;
        }
        // The age is set before the packet is sent, so the local animation starts right away,
        // without waiting for the server.
        localAge = 0;
        ObviLinNetwork.CHANNEL.sendToServer(new StartBloodWipePacket());
    }

    private static void tickRemoteAnimations() {
        Iterator<Map.Entry<Integer, Integer>> iterator = REMOTE_AGES.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Integer, Integer> entry = iterator.next();
            // Entries are incremented in place, and expired ones are removed through the iterator
            // so the map is not changed out from under the loop.
            int age = entry.getValue() + 1;
            if (age >= TOTAL_TICKS) {
                iterator.remove();
            } else {
                entry.setValue(age);
            }
        }
    }

    /**
     * Ignores the local player's own entity id, because the local run is tracked only by localAge.
     * Restarting an id that is already running resets it to 0.
     */
    public static void startRemote(int entityId) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ != null && minecraft.f_91074_.m_19879_() == entityId) {
            return;
        }
        REMOTE_AGES.put(entityId, 0);
    }

    /**
     * Only Player entities can be active. The local player is judged by localAge and every other
     * player by presence in REMOTE_AGES.
     */
    public static boolean isActive(LivingEntity entity) {
        if (!(entity instanceof Player)) {
            return false;
        }
        Minecraft minecraft = Minecraft.m_91087_();
        return minecraft.f_91074_ == entity
            ? localAge >= 0
            : REMOTE_AGES.containsKey(entity.m_19879_());
    }

    public static void reset() {
        localAge = -1;
        REMOTE_AGES.clear();
    }

    /**
     * Draws only during a local run. The event is cancelled only for the hand that maps to the
     * right arm; the other hand renders normally.
     */
    public static void renderFirstPersonHand(RenderHandEvent event) {
        Minecraft minecraft = Minecraft.m_91087_();
        LocalPlayer player = minecraft.f_91074_;
        if (player == null || localAge < 0) {
            return;
        }

        // The rendered arm comes from m_5737_() for the main hand and from that value's m_20828_()
        // for the off hand.
        HumanoidArm renderedArm = event.getHand() == InteractionHand.MAIN_HAND
            ? player.m_5737_()
            : player.m_5737_().m_20828_();
        if (renderedArm != HumanoidArm.RIGHT) {
            return;
        }

        // Cancelling happens before the renderer and m_20145_ checks. When either check fails,
        // that hand draws nothing for the rest of the run.
        event.setCanceled(true);
        EntityRenderer<?> renderer = minecraft.m_91290_().m_114382_(player);
        if (!(renderer instanceof PlayerRenderer playerRenderer) || player.m_20145_()) {
            return;
        }

        // Adds the partial tick so the pose moves smoothly between client ticks. For example, age
        // 4 with partial tick 0.5 samples at 4.5.
        FirstPersonPose pose = sampleFirstPerson(localAge + event.getPartialTick());
        PoseStack poseStack = event.getPoseStack();

        // Opens the outer pose scope, closed at the final m_85849_. The nested push for the item
        // is closed inside the branch, so the stack stays balanced.
        poseStack.m_85836_();
        poseStack.m_252880_(0.0F, 0.0F, FIRST_PERSON_Z_OFFSET);
        poseStack.m_85841_(FIRST_PERSON_VIEW_SCALE, FIRST_PERSON_VIEW_SCALE, FIRST_PERSON_VIEW_SCALE);
        // Equip progress lowers the arm by 0.52 units per unit of progress, in the scaled space.
        poseStack.m_252880_(pose.x(), pose.y() - 0.52F * event.getEquipProgress(), pose.z());
        poseStack.m_252781_(Axis.f_252436_.m_252977_(pose.yaw()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(pose.pitch()));
        poseStack.m_252781_(Axis.f_252403_.m_252977_(pose.roll()));
        poseStack.m_85841_(pose.scale(), pose.scale(), pose.scale());

        ItemStack heldItem = event.getItemStack();
        // The item gets its own push/pop, so its small offset does not shift the arm transform
        // that follows.
        if (!heldItem.m_41619_()) {
            poseStack.m_85836_();
            poseStack.m_252880_(0.025F, -0.045F, 0.055F);
            minecraft.m_91290_().m_234586_().m_269530_(
                player,
                heldItem,
                ItemDisplayContext.FIRST_PERSON_RIGHT_HAND,
                false,
                poseStack,
                event.getMultiBufferSource(),
                event.getPackedLight()
            );
            poseStack.m_85849_();
        }

        // Fixed offsets and rotations that place the arm model inside the keyframed frame. They
        // are applied after the item is drawn, so they affect only the arm.
        poseStack.m_252880_(-1.0F, 3.6F, 3.5F);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(120.0F));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(200.0F));
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-135.0F));
        poseStack.m_252880_(5.6F, 0.0F, 0.0F);
        // Render the arm with the world hand lightmap supplied by the event.
        playerRenderer.m_117770_(
            poseStack,
            event.getMultiBufferSource(),
            event.getPackedLight(),
            player
        );
        poseStack.m_85849_();
    }

    /**
     * Expected to run after the model's normal pose has been set, because it blends from the
     * existing f_102811_ rotations. It returns without changes when the entity has no active run.
     */
    public static void applyThirdPersonPose(PlayerModel<?> model, LivingEntity entity, float partialTick) {
        int age = animationAge(entity);
        if (age < 0) {
            return;
        }

        ThirdPersonPose pose = sampleThirdPerson(age + partialTick);
        // The target x and y rotations follow part of f_102808_'s rotation (0.65 and 0.55 of it),
        // so the arm tracks where the head is turned.
        float faceFollowingX = pose.xRot() + model.f_102808_.f_104203_ * 0.65F;
        float faceFollowingY = pose.yRot() + model.f_102808_.f_104204_ * 0.55F;

        // pose.weight is the factor passed to Mth.m_14179_ along with the current rotation and the
        // target. At the track ends the weight is 0, and the blend then starts from the model's
        // own rotation.
        model.f_102811_.f_104203_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104203_, faceFollowingX);
        model.f_102811_.f_104204_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104204_, faceFollowingY);
        model.f_102811_.f_104205_ = Mth.m_14179_(pose.weight(), model.f_102811_.f_104205_, pose.zRot());
        // Passes the blended f_102811_ to f_103375_.m_104315_ so that part picks up the result.
        model.f_103375_.m_104315_(model.f_102811_);
    }

    /**
     * Returns -1 when the entity is not animating, which applyThirdPersonPose treats as idle.
     */
    private static int animationAge(LivingEntity entity) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91074_ == entity) {
            return localAge;
        }
        return REMOTE_AGES.getOrDefault(entity.m_19879_(), -1);
    }

    private static FirstPersonPose sampleFirstPerson(float tick) {
        return sample(FIRST_PERSON_TRACK, tick, FirstPersonKeyframe::tick, FirstPersonKeyframe::pose, ClientBloodWipeAnimation::lerpFirstPerson);
    }

    private static ThirdPersonPose sampleThirdPerson(float tick) {
        return sample(THIRD_PERSON_TRACK, tick, ThirdPersonKeyframe::tick, ThirdPersonKeyframe::pose, ClientBloodWipeAnimation::lerpThirdPerson);
    }

    /**
     * Finds the first keyframe whose tick is at or after the requested time and blends it with the
     * previous keyframe. Ticks at or before the first key return the first pose, and ticks past
     * the last key return the last pose. Ascending, distinct key ticks keep the divisor positive.
     */
    private static <K, P> P sample(
        K[] track,
        float tick,
        ToIntFunction<K> time,
        Function<K, P> pose,
        PoseInterpolator<P> interpolator
    ) {
        if (tick <= time.applyAsInt(track[0])) {
            return pose.apply(track[0]);
        }
        for (int index = 1; index < track.length; index++) {
            K next = track[index];
            if (tick <= time.applyAsInt(next)) {
                K previous = track[index - 1];
                // Local progress within the segment. For tick 4.5 between keys 0 and 9, the result
                // is 4.5 / 9 = 0.5.
                float local = (tick - time.applyAsInt(previous))
                    / (time.applyAsInt(next) - time.applyAsInt(previous));
                // Smoothstep easing keeps 0 and 1 fixed but flattens the speed at each keyframe.
                // For example, 0.25 becomes 0.0625 × 2.5 = 0.15625, and 0.5 stays 0.5.
                float smooth = local * local * (3.0F - 2.0F * local);
                return interpolator.interpolate(pose.apply(previous), pose.apply(next), smooth);
            }
        }
        return pose.apply(track[track.length - 1]);
    }

    /**
     * Blends each of the seven pose fields separately with the same eased progress.
     */
    private static FirstPersonPose lerpFirstPerson(FirstPersonPose from, FirstPersonPose to, float progress) {
        return new FirstPersonPose(
            Mth.m_14179_(progress, from.x(), to.x()),
            Mth.m_14179_(progress, from.y(), to.y()),
            Mth.m_14179_(progress, from.z(), to.z()),
            Mth.m_14179_(progress, from.yaw(), to.yaw()),
            Mth.m_14179_(progress, from.pitch(), to.pitch()),
            Mth.m_14179_(progress, from.roll(), to.roll()),
            Mth.m_14179_(progress, from.scale(), to.scale())
        );
    }

    private static ThirdPersonPose lerpThirdPerson(ThirdPersonPose from, ThirdPersonPose to, float progress) {
        return new ThirdPersonPose(
            Mth.m_14179_(progress, from.xRot(), to.xRot()),
            Mth.m_14179_(progress, from.yRot(), to.yRot()),
            Mth.m_14179_(progress, from.zRot(), to.zRot()),
            Mth.m_14179_(progress, from.weight(), to.weight())
        );
    }

    /**
     * Builds a keyframe for the track arrays, pairing an integer tick with the pose fields in the
     * order x, y, z, yaw, pitch, roll, scale.
     */
    private static FirstPersonKeyframe first(
        int tick,
        float x,
        float y,
        float z,
        float yaw,
        float pitch,
        float roll,
        float scale
    ) {
        return new FirstPersonKeyframe(tick, new FirstPersonPose(x, y, z, yaw, pitch, roll, scale));
    }

    private static ThirdPersonKeyframe third(int tick, float xRot, float yRot, float zRot, float weight) {
        return new ThirdPersonKeyframe(tick, new ThirdPersonPose(xRot, yRot, zRot, weight));
    }

    private record FirstPersonKeyframe(int tick, FirstPersonPose pose) {
    }

    private record FirstPersonPose(float x, float y, float z, float yaw, float pitch, float roll, float scale) {
    }

    private record ThirdPersonKeyframe(int tick, ThirdPersonPose pose) {
    }

    private record ThirdPersonPose(float xRot, float yRot, float zRot, float weight) {
    }

    /**
     * Blend strategy that lets sample work on either pose record type.
     */
    @FunctionalInterface
    private interface PoseInterpolator<P> {
        P interpolate(P from, P to, float progress);
    }
}
