/*
 * Computes pitch, yaw and roll offsets for a camera shake from a normalized progress value and
 * elapsed seconds. Each of the four public profiles adds up to two kinds of motion on every axis:
 * a half-sine pulse over an early window of progress, and damped sine oscillations, or in the
 * heartbeat case a slow drift. The sum is scaled by intensity and its sign is set by the two
 * direction integers. Shared helpers shape the motion with a quick fade-in, an exponential decay
 * and a smooth fade-out near the end. Nothing is stored between calls, so callers pass progress
 * and time on each frame.
 */
package com.obvilin.fleshbone.client;

public final class CameraShakeMotion {
    private static final float INITIAL_IMPACT_AMPLITUDE_GAIN = 2.0F;

    private CameraShakeMotion() {
    }

    public static Angles attack(
            float progress,
            float seconds,
            float intensity,
            float speed,
            float profile,
            int impactDirection,
            int secondaryDirection
    ) {
        // The kick is a half-sine that rises from 0 to 1 at progress 0.17 and falls back to 0 at
        // 0.34; at any progress outside that window it is 0.
        float kick = windowedPulse(progress, 0.00F, 0.34F);
        float envelope = oscillationEnvelope(progress, 2.70F);
        // The speed argument scales every frequency. The profile argument shifts the phase, with a
        // different multiplier per axis, so that the three axes do not oscillate in lockstep.
        float pitchOscillation = sin(seconds * 24.00F * speed + profile) * envelope;
        float yawOscillation = sin(seconds * 18.00F * speed + profile * 1.37F) * envelope;
        float rollOscillation = sin(seconds * 21.00F * speed + profile * 0.71F) * envelope;

        // Pitch takes the sign of impactDirection and is led by the kick term: at the kick peak
        // with the envelope at 0, pitch is 1.28 × intensity.
        float pitch = impactDirection * intensity * (1.28F * kick + 0.30F * pitchOscillation);
        float yaw = secondaryDirection * intensity * (0.54F * kick + 0.23F * yawOscillation);
        float roll = secondaryDirection * intensity * (0.36F * kick + 0.15F * rollOscillation);
        return new Angles(pitch, yaw, roll);
    }

    public static Angles received(
            float progress,
            float seconds,
            float intensity,
            float speed,
            float profile,
            int impactDirection,
            int secondaryDirection
    ) {
        float kick = windowedPulse(progress, 0.00F, 0.30F);
        float envelope = oscillationEnvelope(progress, 2.25F);
        float pitchOscillation = sin(seconds * 25.00F * speed + profile) * envelope;
        float yawOscillation = sin(seconds * 19.00F * speed + profile * 1.43F) * envelope;
        float rollOscillation = sin(seconds * 28.00F * speed + profile * 0.59F) * envelope;

        // Compared with attack, the kick weights here are smaller and the oscillation weights
        // larger, so the response is softer and wobblier.
        float pitch = impactDirection * intensity * (0.70F * kick + 0.34F * pitchOscillation);
        float yaw = secondaryDirection * intensity * (0.38F * kick + 0.30F * yawOscillation);
        float roll = secondaryDirection * intensity * (0.25F * kick + 0.18F * rollOscillation);
        return new Angles(pitch, yaw, roll);
    }

    public static Angles guard(
            float progress,
            float seconds,
            float intensity,
            float speed,
            float profile,
            int impactDirection,
            int secondaryDirection
    ) {
        float kick = windowedPulse(progress, 0.00F, 0.27F);
        float envelope = oscillationEnvelope(progress, 2.65F);
        float pitchOscillation = sin(seconds * 30.00F * speed + profile) * envelope;
        float yawOscillation = sin(seconds * 24.00F * speed + profile * 1.31F) * envelope;
        float rollOscillation = sin(seconds * 34.00F * speed + profile * 0.67F) * envelope;

        // This profile has the largest kick weights and the fastest oscillations, up to 34 rad/s
        // at speed 1, which gives a sharp, stiff jolt.
        float pitch = impactDirection * intensity * (1.84F * kick + 0.22F * pitchOscillation);
        float yaw = secondaryDirection * intensity * (0.96F * kick + 0.18F * yawOscillation);
        float roll = secondaryDirection * intensity * (0.64F * kick + 0.14F * rollOscillation);
        return new Angles(pitch, yaw, roll);
    }

    public static Angles heartbeat(
            float progress,
            float seconds,
            float intensity,
            float profile,
            int impactDirection,
            int secondaryDirection
    ) {
        // There are two beats. The first peaks at progress 0.18, the second peaks at 0.66, and
        // both are zero in the gap from 0.36 to 0.46.
        float firstBeat = windowedPulse(progress, 0.00F, 0.36F);
        float secondBeat = windowedPulse(progress, 0.46F, 0.86F);
        float fade = endFade(progress);
        // The drift is a half-sine over the whole progress range, peaking at 0.5. The end fade
        // then takes it to zero as progress approaches 1.
        float bodyDrift = sin(progress * (float) Math.PI) * fade;

        float pitch = impactDirection * intensity * (
                0.74F * firstBeat +
                        0.40F * secondBeat +
                        0.07F * bodyDrift * sin(seconds * 12.00F + profile)
        );
        // The second beat is subtracted on yaw only, so yaw swings the opposite way on the second
        // beat while pitch and roll keep their sign.
        float yaw = secondaryDirection * intensity * (
                0.20F * firstBeat -
                        0.14F * secondBeat +
                        0.06F * bodyDrift * sin(seconds * 10.00F + profile * 1.23F)
        );
        float roll = secondaryDirection * intensity * (
                0.14F * firstBeat +
                        0.11F * secondBeat +
                        0.05F * bodyDrift * sin(seconds * 14.00F + profile * 0.79F)
        );
        return new Angles(pitch, yaw, roll);
    }

    private static float oscillationEnvelope(float progress, float damping) {
        // The fade-in reaches 1 at progress 0.045. For example, progress 0.0225 clamps to 0.5,
        // which smoothStep maps to 0.5.
        float attack = smoothStep(clamp(progress / 0.045F));
        // Decay example: with damping 2.70 at progress 0.5, exp(-1.35) ≈ 0.26, and the end fade is
        // still 1, so the envelope is about 0.26.
        return attack * (float) Math.exp(-damping * progress) * endFade(progress);
    }

    private static float endFade(float progress) {
        // The fade stays at 1 up to progress 0.76 and reaches 0 at progress 1. For example,
        // progress 0.88 gives 0.12 / 0.24 = 0.5, which maps to 0.5. Any progress above 1 gives 0.
        return smoothStep(clamp((1.00F - progress) / 0.24F));
    }

    private static float windowedPulse(float progress, float start, float end) {
        // The pulse is zero exactly at both ends of the window. An empty or inverted window also
        // returns 0, which keeps the division below from using a zero or negative span.
        if (progress <= start || progress >= end || end <= start) {
            return 0.00F;
        }
        float local = (progress - start) / (end - start);
        return sin(local * (float) Math.PI);
    }

    private static float smoothStep(float value) {
        // This is the Hermite curve 3v² − 2v³, which has zero slope at 0 and 1. Callers clamp the
        // input to [0, 1] first.
        return value * value * (3.00F - 2.00F * value);
    }

    private static float clamp(float value) {
        return Math.max(0.00F, Math.min(1.00F, value));
    }

    private static float sin(float value) {
        return (float) Math.sin(value);
    }

    public record Angles(float pitch, float yaw, float roll) {
    }
}
