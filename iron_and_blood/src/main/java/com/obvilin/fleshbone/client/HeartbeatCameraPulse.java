/*
 * Adds two camera disturbances to each frame's computed angles: a brief pulse that trigger arms
 * and applyHeartbeat plays back from wall-clock time, and a continuous sway that grows as health
 * falls and as ClientBodyState reports bleeding, wounds or head injury. Both add to the event's
 * existing pitch, yaw and roll. Pulse state lives in static fields, with startNanos at
 * Long.MIN_VALUE meaning no pulse is playing; reset restores that and makes the sway phase reseed
 * on next use.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ViewportEvent;

public final class HeartbeatCameraPulse {
    // 跳动让镜头短促轻震；受伤阶段产生更长的生理性摇晃。
    private static final float DURATION_SECONDS = 0.42F;
    private static final float STRENGTH_DEGREES = 1.25F;
    private static final float PHYSIOLOGICAL_SWAY_LIGHT_DEGREES = 0.10F;
    private static final float PHYSIOLOGICAL_SWAY_MEDIUM_DEGREES = 0.28F;
    private static final float PHYSIOLOGICAL_SWAY_HEAVY_DEGREES = 0.55F;
    private static final float PHYSIOLOGICAL_SWAY_BLEEDING_3_BONUS = 0.10F;
    private static final float PHYSIOLOGICAL_SWAY_WOUNDED_3_BONUS = 0.12F;
    private static final float PHYSIOLOGICAL_SWAY_HEAD_TRAUMA_MAX_BONUS = 0.32F;
    private static final float PHYSIOLOGICAL_SWAY_MAX_DEGREES = 0.78F;
    private static long startNanos = Long.MIN_VALUE;
    private static float magnitude;
    private static float phase;
    private static int pitchDirection = 1;
    private static int lateralDirection = 1;
    /**
     * NaN marks the sway phase as unseeded; applyPhysiologicalSway draws it once and keeps it
     * until reset, so the sway stays continuous from frame to frame.
     */
    private static float physiologicalPhase = Float.NaN;

    private HeartbeatCameraPulse() {
    }

    /**
     * Arms a new pulse and overwrites any pulse still playing. A strength of 0.8 gives 0.8 × 1.25
     * = 1.0 degree of magnitude; the phase is a random draw times 2π and both direction signs are
     * random, so consecutive beats differ.
     */
    public static void trigger(float strength) {
        if (strength <= 0.0f || !FleshBoneClientConfig.HEARTBEAT_CAMERA_PULSE.get()) {
            return;
        }
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        startNanos = System.nanoTime();
        magnitude = strength * STRENGTH_DEGREES;
        phase = player.m_217043_().m_188501_() * 6.2831855F;
        pitchDirection = player.m_217043_().m_188499_() ? 1 : -1;
        lateralDirection = player.m_217043_().m_188499_() ? 1 : -1;
    }

    public static void apply(ViewportEvent.ComputeCameraAngles event) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null) {
            return;
        }
        if (FleshBoneClientConfig.LOW_HEALTH_EFFECTS.get()
                && FleshBoneClientConfig.HEARTBEAT_CAMERA_PULSE.get()) {
            applyHeartbeat(event);
        } else {
            // Clearing here drops a pulse armed before the options were turned off, so it cannot
            // play late when they come back on.
            startNanos = Long.MIN_VALUE;
        }
        if (FleshBoneClientConfig.LOW_HEALTH_EFFECTS.get()
                && FleshBoneClientConfig.PHYSIOLOGICAL_CAMERA_SWAY.get()) {
            applyPhysiologicalSway(event, player, (float) event.getPartialTick());
        }
    }

    private static void applyHeartbeat(ViewportEvent.ComputeCameraAngles event) {
        if (startNanos == Long.MIN_VALUE) {
            return;
        }
        // Progress is elapsed time over 0.42 s, so 0.21 s gives 0.5; outside 0..1 the pulse is
        // over, the sentinel is restored and later frames return at the first check.
        float seconds = (System.nanoTime() - startNanos) / 1_000_000_000.0f;
        float progress = seconds / DURATION_SECONDS;
        if (progress < 0.0f || progress >= 1.0f) {
            startNanos = Long.MIN_VALUE;
            return;
        }
        CameraShakeMotion.Angles angles = CameraShakeMotion.heartbeat(
                progress,
                seconds,
                magnitude,
                phase,
                pitchDirection,
                lateralDirection
        );
        event.setPitch(event.getPitch() + angles.pitch());
        event.setYaw(event.getYaw() + angles.yaw());
        event.setRoll(event.getRoll() + angles.roll());
    }

    public static void tick() {
    }

    public static void reset() {
        startNanos = Long.MIN_VALUE;
        magnitude = 0.0f;
        physiologicalPhase = Float.NaN;
    }

    private static void applyPhysiologicalSway(ViewportEvent.ComputeCameraAngles event, Player player, float partialTick) {
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        float strength = physiologicalSwayStrength(player);
        if (strength <= 0.0f) {
            return;
        }
        if (Float.isNaN(physiologicalPhase)) {
            physiologicalPhase = player.m_217043_().m_188501_() * 6.2831855F;
        }
        // Adding the partial tick keeps the sway smooth between ticks; the division by 20 sets the
        // time scale for every sine frequency below.
        float time = (player.f_19797_ + partialTick) / 20.0f;
        float healthRatio = healthRatio(player);
        // Zero at or above 30% health, rising toward 1 at zero health; at 15% it is (0.30 -
        // 0.15)/0.30 = 0.5, lifting the roll factor from 0.22 to 0.32.
        float desperation = Mth.m_14036_((0.30f - healthRatio) / 0.30f, 0.0f, 1.0f);
        // The two sine terms add at most ±0.28, so irregularity already spans 0.72..1.28 and the
        // bounds on the next line match that range.
        float irregularity = 1.0f
                + 0.18f * Mth.m_14031_(time * 2.10f + physiologicalPhase * 0.37f)
                + 0.10f * Mth.m_14031_(time * 3.70f + physiologicalPhase * 1.61f);
        float amount = strength * 1.60f * Mth.m_14036_(irregularity, 0.72f, 1.28f);
        // At the 0.78 cap and peak irregularity, amount is 0.78 × 1.6 × 1.28 ≈ 1.60, so yaw can
        // reach about 6.4 degrees while pitch stays under 0.8.
        float yaw = amount * 4.00f * Mth.m_14031_(time * 1.05f + physiologicalPhase);
        float pitch = amount * 0.48f * Mth.m_14031_(time * 0.82f + physiologicalPhase * 1.43f);
        float roll = amount * (0.22f + 0.20f * desperation) * Mth.m_14031_(time * 0.63f + physiologicalPhase * 0.79f);
        addAngles(event, pitch, yaw, roll);
    }

    /**
     * Health bands start below 0.30; at 0.25 the third branch gives progress (0.30 - 0.25)/0.10 =
     * 0.5 and strength 0.05. Lower bands blend the named constants by their own progress, then
     * level-3 bleeding and wounds add fixed bonuses before the 0.78 cap.
     */
    private static float physiologicalSwayStrength(Player player) {
        float healthRatio = healthRatio(player);
        float strength;
        if (healthRatio < 0.10f) {
            float phaseProgress = Mth.m_14036_((0.10f - healthRatio) / 0.10f, 0.0f, 1.0f);
            strength = Mth.m_14179_(phaseProgress, PHYSIOLOGICAL_SWAY_MEDIUM_DEGREES, PHYSIOLOGICAL_SWAY_HEAVY_DEGREES);
        } else if (healthRatio < 0.20f) {
            float phaseProgress = Mth.m_14036_((0.20f - healthRatio) / 0.10f, 0.0f, 1.0f);
            strength = Mth.m_14179_(phaseProgress, PHYSIOLOGICAL_SWAY_LIGHT_DEGREES, PHYSIOLOGICAL_SWAY_MEDIUM_DEGREES);
        } else if (healthRatio < 0.30f) {
            float phaseProgress = Mth.m_14036_((0.30f - healthRatio) / 0.10f, 0.0f, 1.0f);
            strength = PHYSIOLOGICAL_SWAY_LIGHT_DEGREES * phaseProgress;
        } else {
            strength = 0.0f;
        }
        if (ClientBodyState.bleedingLevel() >= 3) {
            strength += PHYSIOLOGICAL_SWAY_BLEEDING_3_BONUS;
        }
        if (ClientBodyState.woundedLevel() >= 3) {
            strength += PHYSIOLOGICAL_SWAY_WOUNDED_3_BONUS;
        }
        float headInjury = (float) ClientBodyState.injury(BodyPart.HEAD);
        // Head injury of 10 or less adds nothing; 55 gives (55 - 10)/90 = 0.5, and 0.5^1.25 ≈
        // 0.42, about 0.13 degrees.
        float headTraumaProgress = Mth.m_14036_((headInjury - 10.0f) / 90.0f, 0.0f, 1.0f);
        strength += PHYSIOLOGICAL_SWAY_HEAD_TRAUMA_MAX_BONUS * (float) Math.pow(headTraumaProgress, 1.25);
        return Math.min(PHYSIOLOGICAL_SWAY_MAX_DEGREES, strength);
    }

    private static float healthRatio(Player player) {
        // The divisor is floored at 1 so a zero or tiny second value cannot divide by zero or
        // inflate the ratio.
        return Mth.m_14036_(player.m_21223_() / Math.max(1.0f, player.m_21233_()), 0.0f, 1.0f);
    }

    /**
     * Adds rather than sets, so the sway stacks on the heartbeat pulse and on angles set by
     * earlier handlers.
     */
    private static void addAngles(ViewportEvent.ComputeCameraAngles event, float pitch, float yaw, float roll) {
        event.setPitch(event.getPitch() + pitch);
        event.setYaw(event.getYaw() + yaw);
        event.setRoll(event.getRoll() + roll);
    }
}
