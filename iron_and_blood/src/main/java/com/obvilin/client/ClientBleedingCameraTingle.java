/*
 * Plays a one-second camera shake after a bleeding trigger and briefly blocks the default hurt
 * tilt. trigger records a start time and a 300 ms suppression deadline from System.nanoTime. While
 * that deadline holds, tick zeroes the hurt timers, and apply adds fading pitch, yaw and roll
 * offsets inside the camera angle event. Long.MIN_VALUE marks either timer as inactive.
 */
package com.obvilin.client;

import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.ViewportEvent;

public final class ClientBleedingCameraTingle {

  private static final long DURATION_NANOS = 1_000_000_000L;
  private static final long HURT_SUPPRESSION_NANOS = 300_000_000L;
  private static long startNanos = Long.MIN_VALUE;
  private static long suppressHurtUntilNanos = Long.MIN_VALUE;
  private static float phase;

  private ClientBleedingCameraTingle() {
  }

  public static void trigger() {
    Player player = Minecraft.m_91087_().f_91074_;
    if (player == null) {
      return;
    }
    long now = System.nanoTime();
    // With the config option off, the shake is not started, but hurt suppression still runs.
    startNanos = ObviLinConfig.ENABLE_BLEEDING_CAMERA_TINGLE.get() ? now : Long.MIN_VALUE;
    suppressHurtUntilNanos = now + HURT_SUPPRESSION_NANOS;
    // Multiplies player.m_217043_().m_188501_() by 2π to offset all oscillators for this trigger.
    phase = player.m_217043_().m_188501_() * 6.2831855F;
    clearVanillaHurtState(player);
  }

  public static void tick() {
    Player player = Minecraft.m_91087_().f_91074_;
    if (player == null) {
      reset();
      return;
    }
    if (shouldSuppressVanillaBleedingHurt()) {
      clearVanillaHurtState(player);
    } else {
      // Once the deadline passes, the sentinel is restored so the check short-circuits on later
      // ticks.
      suppressHurtUntilNanos = Long.MIN_VALUE;
    }
  }

  public static void apply(ViewportEvent.ComputeCameraAngles event) {
    if (!ObviLinConfig.ENABLE_BLEEDING_CAMERA_TINGLE.get() || startNanos == Long.MIN_VALUE) {
      return;
    }

    long elapsed = System.nanoTime() - startNanos;
    // A negative elapsed time or one past the duration ends the shake and clears the start time.
    if (elapsed < 0L || elapsed >= DURATION_NANOS) {
      startNanos = Long.MIN_VALUE;
      return;
    }

    float progress = Mth.m_14036_(elapsed / 1_000_000_000.0F, 0.0F, 1.0F);
    float attack = smoothStep(Mth.m_14036_(progress / 0.18F, 0.0F, 1.0F));
    // Amplitude rises over the first 0.18 of progress and falls over the last 0.22. At progress
    // 0.09, smoothStep(0.5) = 0.5 gives 0.028, and between 0.18 and 0.78 it holds 0.056.
    float release = smoothStep(Mth.m_14036_((1.0F - progress) / 0.22F, 0.0F, 1.0F));

    // A tiny asymmetric tingle: quick spring up, smooth fade out.
    float amplitude = 0.056F * attack * release;
    float seconds = elapsed / 1_000_000_000.0F;
    float pitch = amplitude * (0.58F * Mth.m_14031_(seconds * 82.0F + phase)
        + 0.24F * Mth.m_14031_(seconds * 119.0F + phase * 0.61F));
    float yaw = amplitude * (0.48F * Mth.m_14031_(seconds * 97.0F + phase * 1.37F)
        + 0.18F * Mth.m_14031_(seconds * 137.0F + phase * 0.83F));
    float roll = amplitude * 0.36F * Mth.m_14031_(seconds * 111.0F + phase * 1.73F);

    event.setPitch(event.getPitch() + pitch);
    event.setYaw(event.getYaw() + yaw);
    event.setRoll(event.getRoll() + roll);
  }

  public static boolean shouldSuppressVanillaBleedingHurt() {
    return suppressHurtUntilNanos != Long.MIN_VALUE && System.nanoTime() < suppressHurtUntilNanos;
  }

  public static void reset() {
    startNanos = Long.MIN_VALUE;
    suppressHurtUntilNanos = Long.MIN_VALUE;
  }

  private static float smoothStep(float value) {
    return value * value * (3.0F - 2.0F * value);
  }

  // Zeroes the vanilla hurt timers so the default hurt camera tilt does not play.
  private static void clearVanillaHurtState(Player player) {
    player.f_20916_ = 0;
    player.f_20917_ = 0;
  }
}
