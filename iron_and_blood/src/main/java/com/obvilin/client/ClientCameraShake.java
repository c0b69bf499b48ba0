/*
 * Keeps a single active camera shake, described by an impact mode, a start time, a duration, a
 * magnitude, a tempo and a random phase and directions. It applies the shake to camera angles on
 * each ViewportEvent.ComputeCameraAngles. Each of the three triggers turns its input into a
 * duration and a strength, and each is gated by its own ObviLinConfig flag. The triggers all go
 * through start, which replaces any running shake and carries over part of its remaining strength.
 * apply measures elapsed time with System.nanoTime and adds offsets from CameraShakeMotion. It
 * clears the shake once the duration has passed.
 */
package com.obvilin.client;

import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ViewportEvent;

public final class ClientCameraShake {
    /**
     * Every requested strength is multiplied by GAIN in start, and the combined magnitude never
     * exceeds MAX_MAGNITUDE.
     */
    private static final float GAIN = 1.60F;
    private static final float MAX_MAGNITUDE = 4.80F;

    /**
     * Shared shake state, written only by start and reset. Long.MIN_VALUE for startNanos means no
     * shake has been started.
     */
    private static ImpactMode mode = ImpactMode.NONE;
    private static long startNanos = Long.MIN_VALUE;
    private static long durationNanos;
    private static float magnitude;
    private static float tempo = 1.0F;
    private static float phase;
    private static int pitchDirection = 1;
    private static int lateralDirection = 1;

    private ClientCameraShake() {
    }

    /**
     * Worked example: intensity 5, durationScale 1, tempo 1 and strengthScale 1 give seconds =
     * 0.32 + 0.09 = 0.41 and strength = 0.08 + 0.9 = 0.98. Those values go through Mth.m_14036_
     * with 0.34–0.95 and 0.04–2.4, and start then yields magnitude 0.98 × 1.6 = 1.568 when nothing
     * is running.
     */
    public static void triggerAttack(float intensity, float durationScale, float strengthScale, float requestedTempo) {
        if (!ObviLinConfig.ENABLE_ATTACK_CAMERA_SHAKE.get()) {
            return;
        }

        float safeIntensity = Mth.m_14036_(intensity, 0.0F, 18.0F);
        float safeTempo = sanitizeTempo(requestedTempo);
        float seconds = (0.32F + safeIntensity * 0.018F)
            * (float) Math.sqrt(Math.max(0.2F, durationScale))
            / (float) Math.sqrt(safeTempo);
        float strength = (0.080F + safeIntensity * 0.180F) * Math.max(0.0F, strengthScale);
        start(ImpactMode.ATTACK, Mth.m_14036_(seconds, 0.34F, 0.95F), Mth.m_14036_(strength, 0.040F, 2.400F), safeTempo);
    }

    /**
     * Unlike the other triggers, the config flag gates only the shake.
     * ClientImpactFocusEffect.trigger is called even when received-hit shake is disabled.
     */
    public static void triggerReceived(float intensity, float durationScale, float strengthScale, float requestedTempo) {
        float safeIntensity = Mth.m_14036_(intensity, 0.0F, 10.0F);
        float safeTempo = sanitizeTempo(requestedTempo);

        if (ObviLinConfig.ENABLE_RECEIVED_HIT_CAMERA_SHAKE.get()) {
            float seconds = (0.42F + safeIntensity * 0.032F)
                * (float) Math.sqrt(Math.max(0.2F, durationScale))
                / (float) Math.sqrt(safeTempo);
            float strength = (0.120F + safeIntensity * 0.460F) * Math.max(0.0F, strengthScale);
            start(ImpactMode.RECEIVED, Mth.m_14036_(seconds, 0.42F, 1.05F), Mth.m_14036_(strength, 0.100F, 2.800F), safeTempo);
        }

        ClientImpactFocusEffect.trigger(safeIntensity * Math.max(0.0F, strengthScale), safeTempo);
    }

    public static void triggerGuard(float impactStrength, float requestedTempo) {
        if (!ObviLinConfig.ENABLE_GUARD_CAMERA_SHAKE.get()) {
            return;
        }

        float safeTempo = sanitizeTempo(requestedTempo);
        // Impact strength is scaled against 16. For example, 16 gives ratio 1.0, so seconds = 0.60
        // / sqrt(tempo) and strength = 0.92.
        float impactRatio = Mth.m_14036_(impactStrength / 16.0F, 0.55F, 2.00F);
        float seconds = (0.48F + impactRatio * 0.12F) / (float) Math.sqrt(safeTempo);
        float strength = 0.92F * (float) Math.pow(impactRatio, 0.82F);
        start(ImpactMode.GUARD, Mth.m_14036_(seconds, 0.48F, 0.82F), Mth.m_14036_(strength, 0.500F, 1.850F), safeTempo);
    }

    /**
     * Does nothing while idle. A negative or finished elapsed time resets the state, so the next
     * event returns early.
     */
    public static void apply(ViewportEvent.ComputeCameraAngles event) {
        if (mode == ImpactMode.NONE || startNanos == Long.MIN_VALUE || durationNanos <= 0L) {
            return;
        }

        long now = System.nanoTime();
        long elapsed = now - startNanos;
        if (elapsed < 0L || elapsed >= durationNanos) {
            reset();
            return;
        }

        // Progress from 0 to 1 along the shake drives its envelope. Elapsed seconds are passed
        // separately for the oscillation.
        float progress = Mth.m_14036_((float) elapsed / durationNanos, 0.0F, 1.0F);
        float seconds = elapsed / 1_000_000_000.0F;
        CameraShakeMotion.Angles angles = switch (mode) {
            case ATTACK -> CameraShakeMotion.attack(progress, seconds, magnitude, tempo, phase, pitchDirection, lateralDirection);
            case RECEIVED -> CameraShakeMotion.received(progress, seconds, magnitude, tempo, phase, pitchDirection, lateralDirection);
            case GUARD -> CameraShakeMotion.guard(progress, seconds, magnitude, tempo, phase, pitchDirection, lateralDirection);
            case NONE -> new CameraShakeMotion.Angles(0.0F, 0.0F, 0.0F);
        };

        event.setPitch(event.getPitch() + angles.pitch());
        event.setYaw(event.getYaw() + angles.yaw());
        event.setRoll(event.getRoll() + angles.roll());
    }

    public static void reset() {
        mode = ImpactMode.NONE;
        startNanos = Long.MIN_VALUE;
        durationNanos = 0L;
        magnitude = 0.0F;
        tempo = 1.0F;
    }

    /**
     * Leaves the current shake untouched when there is no local player or when the duration or
     * magnitude is not positive.
     */
    private static void start(ImpactMode nextMode, float seconds, float requestedMagnitude, float requestedTempo) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || seconds <= 0.0F || requestedMagnitude <= 0.0F) {
            return;
        }

        long now = System.nanoTime();
        // Captures what is left of the running shake before it is overwritten. For example,
        // magnitude 2.0 at half progress keeps 1.0, and 0.28 of that is added to the new
        // magnitude.
        float retained = currentRemainingMagnitude(now);
        mode = nextMode;
        startNanos = now;
        // A duration of at least one nanosecond keeps the progress division in apply and
        // currentRemainingMagnitude away from zero.
        durationNanos = Math.max(1L, (long) (seconds * 1_000_000_000.0F));
        magnitude = Math.min(MAX_MAGNITUDE, requestedMagnitude * GAIN + retained * 0.28F);
        tempo = sanitizeTempo(requestedTempo);
        // The random phase and the ±1 pitch and lateral directions come from the player's
        // m_217043_() source, so repeated hits vary in direction.
        phase = player.m_217043_().m_188501_() * (float) (Math.PI * 2.0D);
        pitchDirection = player.m_217043_().m_188499_() ? 1 : -1;
        lateralDirection = player.m_217043_().m_188499_() ? 1 : -1;
    }

    private static float currentRemainingMagnitude(long now) {
        if (mode == ImpactMode.NONE || startNanos == Long.MIN_VALUE || durationNanos <= 0L) {
            return 0.0F;
        }
        float progress = Mth.m_14036_((float) (now - startNanos) / durationNanos, 0.0F, 1.0F);
        return magnitude * (1.0F - progress);
    }

    /**
     * Non-finite tempo falls back to 1.0 before Mth.m_14036_ with 0.75 and 1.35. This keeps the
     * square-root divisors in the triggers positive.
     */
    private static float sanitizeTempo(float value) {
        return Mth.m_14036_(Float.isFinite(value) ? value : 1.0F, 0.75F, 1.35F);
    }

    private enum ImpactMode {
        NONE,
        ATTACK,
        RECEIVED,
        GUARD
    }
}
