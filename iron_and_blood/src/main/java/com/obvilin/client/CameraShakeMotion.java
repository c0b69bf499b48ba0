/*
 * Computes pitch, yaw and roll offsets for four camera shake profiles from a normalized progress
 * value and an elapsed time in seconds. Each profile adds a half-sine pulse over a window of
 * progress to sine oscillations scaled by an envelope that ramps in, decays exponentially and
 * fades out near the end. Magnitude scales all three angles, pitchDirection signs the pitch, and
 * lateralDirection signs yaw and roll. Where present, tempo multiplies the oscillation
 * frequencies, and phase offsets them.
 */
package com.obvilin.client;

public final class CameraShakeMotion {

  private static final float INITIAL_IMPACT_AMPLITUDE_GAIN = 2.0F;

  private CameraShakeMotion() {
  }

  public static Angles attack(
      float progress,
      float seconds,
      float magnitude,
      float tempo,
      float phase,
      int pitchDirection,
      int lateralDirection
  ) {
    // At progress 0.17 the pulse is at its midpoint, local 0.5, giving sin(π/2) = 1. At or beyond
    // 0.34 the onset term is zero and only the decaying oscillation remains.
    float onset = pulse(progress, 0.00F, 0.34F);
    float airTension = envelope(progress, 2.70F);
    float upwardSpring = sin(seconds * 24.0F * tempo + phase) * airTension;
    float lateralStability = sin(seconds * 18.0F * tempo + phase * 1.37F) * airTension;
    float airBrace = sin(seconds * 21.0F * tempo + phase * 0.71F) * airTension;

    return new Angles(
        pitchDirection * magnitude * (1.28F * onset + 0.30F * upwardSpring),
        lateralDirection * magnitude * (0.54F * onset + 0.23F * lateralStability),
        lateralDirection * magnitude * (0.36F * onset + 0.15F * airBrace)
    );
  }

  public static Angles received(
      float progress,
      float seconds,
      float magnitude,
      float tempo,
      float phase,
      int pitchDirection,
      int lateralDirection
  ) {
    float flinch = pulse(progress, 0.00F, 0.30F);
    float recovery = envelope(progress, 2.25F);
    float snap = sin(seconds * 25.0F * tempo + phase) * recovery;
    float settle = sin(seconds * 19.0F * tempo + phase * 1.43F) * recovery;
    float rebound = sin(seconds * 28.0F * tempo + phase * 0.59F) * recovery;

    return new Angles(
        pitchDirection * magnitude * (0.70F * flinch + 0.34F * snap),
        lateralDirection * magnitude * (0.38F * flinch + 0.30F * settle),
        lateralDirection * magnitude * (0.25F * flinch + 0.18F * rebound)
    );
  }

  public static Angles guard(
      float progress,
      float seconds,
      float magnitude,
      float tempo,
      float phase,
      int pitchDirection,
      int lateralDirection
  ) {
    float brace = pulse(progress, 0.00F, 0.27F);
    float tension = envelope(progress, 2.65F);
    float recoil = sin(seconds * 30.0F * tempo + phase) * tension;
    float bracing = sin(seconds * 24.0F * tempo + phase * 1.31F) * tension;
    float counterTorque = sin(seconds * 34.0F * tempo + phase * 0.67F) * tension;

    return new Angles(
        pitchDirection * magnitude * (1.84F * brace + 0.22F * recoil),
        lateralDirection * magnitude * (0.96F * brace + 0.18F * bracing),
        lateralDirection * magnitude * (0.64F * brace + 0.14F * counterTorque)
    );
  }

  public static Angles heartbeat(
      float progress,
      float seconds,
      float magnitude,
      float phase,
      int pitchDirection,
      int lateralDirection
  ) {
    // The two beats cover separate windows with a gap from 0.36 to 0.46. The second beat subtracts
    // from yaw, so the lateral sway reverses between beats.
    float firstBeat = pulse(progress, 0.00F, 0.36F);
    float secondBeat = pulse(progress, 0.46F, 0.86F);
    // Unlike the other profiles, the ripple here uses sin(progress·π) instead of the exponential
    // envelope and ignores tempo, peaking at progress 0.5.
    float rhythmicTension = sin(progress * 3.1415927F) * endFade(progress);
    float pulseRipple = 0.07F * rhythmicTension * sin(seconds * 12.0F + phase);
    float sway = 0.06F * rhythmicTension * sin(seconds * 10.0F + phase * 1.23F);
    float roll = 0.05F * rhythmicTension * sin(seconds * 14.0F + phase * 0.79F);

    return new Angles(
        pitchDirection * magnitude * (0.74F * firstBeat + 0.40F * secondBeat + pulseRipple),
        lateralDirection * magnitude * (0.20F * firstBeat - 0.14F * secondBeat + sway),
        lateralDirection * magnitude * (0.14F * firstBeat + 0.11F * secondBeat + roll)
    );
  }

  /**
   * Ramps from 0 to 1 over the first 0.045 of progress, so each oscillation starts at zero, then
   * multiplies by e^(−decay·progress) and the end fade. With decay 2.70 at progress 0.5, the
   * exponential factor is about 0.26.
   */
  private static float envelope(float progress, float decay) {
    float attack = smoothStep(clamp(progress / 0.045F));
    return attack * exp(-decay * progress) * endFade(progress);
  }

  /**
   * Equals 1 up to progress 0.76 and falls to 0 at progress 1; at 0.88, (1−0.88)/0.24 = 0.5 gives
   * smoothStep 0.5.
   */
  private static float endFade(float progress) {
    return smoothStep(clamp((1.0F - progress) / 0.24F));
  }

  /**
   * Returns 0 at and outside the window bounds and for an empty or reversed window, so callers
   * need no range checks.
   */
  private static float pulse(float progress, float start, float end) {
    if (progress <= start || progress >= end || end <= start) {
      return 0.0F;
    }
    float local = (progress - start) / (end - start);
    return sin(local * 3.1415927F);
  }

  private static float smoothStep(float value) {
    return value * value * (3.0F - 2.0F * value);
  }

  private static float clamp(float value) {
    return Math.max(0.0F, Math.min(1.0F, value));
  }

  private static float sin(float value) {
    return (float) Math.sin(value);
  }

  private static float exp(float value) {
    return (float) Math.exp(value);
  }

  public record Angles(float pitch, float yaw, float roll) {
  }
}
