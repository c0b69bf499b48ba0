/*
 * Runs once per tick while raw health is below half, playing a heartbeat sound and scheduling two
 * camera pulses after each beat. Both get louder, faster and stronger as health falls. Every
 * schedule is kept in static fields as tick counts of the tracked player. reset clears all of them
 * whenever the effect is disabled, the player is missing or replaced, or health recovers, so the
 * next qualifying tick beats at once.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.config.FleshBoneClientConfig;
import com.obvilin.fleshbone.sound.FleshBoneSounds;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.world.entity.player.Player;

public final class LowHealthHeartbeat
{
	private static final double START_HEALTH_RATIO = 0.5D;
	private static final double CURVE_EXPONENT = 1.35D;
	private static final float MIN_VOLUME = 0.10F;
	private static final float MAX_VOLUME = 1.60F;
	private static final float MIN_SPEED = 0.50F;
	private static final float MAX_SPEED = 1.50F;
	private static final float PITCH_VARIATION = 0.25F;
	private static final int BASE_SOUND_TICKS = 25;
	private static final int MIN_REPLAY_DELAY_TICKS = 4;
	private static final float FIRST_BEAT_SECONDS = 0.100F;
	private static final float SECOND_BEAT_SECONDS = 0.400F;
	private static final float FIRST_BEAT_SHAKE_STRENGTH = 0.20F;
	private static final float SECOND_BEAT_SHAKE_STRENGTH = 0.34F;
	private static final float HEARTBEAT_SHAKE_MULTIPLIER = 1.70F;

	/**
	 * The next tick on which a beat may play. Zero after reset lets the first qualifying tick play
	 * at once.
	 */
	private static int nextHeartbeatTick;
	/**
	 * Entity whose tick count the scheduled ticks belong to.
	 */
	private static Player trackedPlayer;
	/**
	 * A value of -1 means no pulse is pending for that beat.
	 */
	private static int firstBeatShakeTick = -1;
	private static int secondBeatShakeTick = -1;
	private static float firstBeatShakeStrength;
	private static float secondBeatShakeStrength;

	private LowHealthHeartbeat()
	{
	}

	public static void tick()
	{
		if(!FleshBoneClientConfig.LOW_HEALTH_EFFECTS.get()
				|| (!FleshBoneClientConfig.HEARTBEAT_SOUND.get()
				&& !FleshBoneClientConfig.HEARTBEAT_CAMERA_PULSE.get()))
		{
			reset();
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		Player player = minecraft.f_91074_;
		if(player == null || player.m_7500_() || player.m_5833_())
		{
			reset();
			return;
		}
		if(player != trackedPlayer)
		{
			// A different entity has its own tick count, so the old schedule is dropped.
			reset();
			trackedPlayer = player;
		}

		double healthRatio = Math.max(0.0D, Math.min(1.0D,
				player.m_21223_() / Math.max(1.0F, player.m_21233_()))
		);

		if(healthRatio >= START_HEALTH_RATIO)
		{
			reset();
			return;
		}

		// Pending pulses are checked before the beat gate, so they still fire on the ticks between
		// beats.
		triggerScheduledHeartbeatShakes(player);

		if(player.f_19797_ < nextHeartbeatTick)
			return;

		double intensity = (START_HEALTH_RATIO - healthRatio) / START_HEALTH_RATIO;
		double curved = Math.pow(intensity, CURVE_EXPONENT);

		// For example, a ratio of 0.25 gives intensity 0.5, curved 0.5^1.35 ≈ 0.392, volume ≈
		// 0.688, and speed ≈ 0.892.
		float volume = (float) (MIN_VOLUME + (MAX_VOLUME - MIN_VOLUME) * curved);
		float speed = (float) (MIN_SPEED + (MAX_SPEED - MIN_SPEED) * curved);

		// Pitch is the speed scaled by a random factor from the player's random source. It also
		// sets how soon the pulses follow the beat.
		float pitch = speed * (1.0F - PITCH_VARIATION + PITCH_VARIATION * 2.0F * player.m_217043_().m_188501_());

		if(FleshBoneClientConfig.HEARTBEAT_SOUND.get())
		{
			minecraft.m_91106_().m_120367_(
					SimpleSoundInstance.m_119755_(FleshBoneSounds.HEARTBEAT.get(), pitch, volume)
			);
		}
		// Pulses are scheduled even with the sound off. shakeHeartbeat checks the camera config
		// when they fire.
		scheduleHeartbeatShakes(player, pitch, (float) curved);

		// The delay shrinks as speed rises, with a floor of 4 ticks. At speed 0.892 it is round(25
		// / 0.892) = 28 ticks.
		int replayDelay = Math.max(MIN_REPLAY_DELAY_TICKS,
				Math.round(BASE_SOUND_TICKS / Math.max(0.1F, speed))
		);
		nextHeartbeatTick = player.f_19797_ + replayDelay;
	}

	private static void reset()
	{
		nextHeartbeatTick = 0;
		trackedPlayer = null;
		firstBeatShakeTick = -1;
		secondBeatShakeTick = -1;
		firstBeatShakeStrength = 0.0F;
		secondBeatShakeStrength = 0.0F;
	}

	private static void scheduleHeartbeatShakes(Player player, float pitch, float intensity)
	{
		// Seconds are turned into ticks at 20 per second and divided by the pitch. At pitch 1.0
		// the pulses land 2 and 8 ticks after the beat, and never sooner than 1 tick.
		float playbackSpeed = Math.max(0.1F, pitch);
		firstBeatShakeTick = player.f_19797_
				+ Math.max(1, Math.round(FIRST_BEAT_SECONDS * 20.0F / playbackSpeed));
		secondBeatShakeTick = player.f_19797_
				+ Math.max(1, Math.round(SECOND_BEAT_SECONDS * 20.0F / playbackSpeed));

		// The scale runs from 1 to 2.5. At curved 0.392 it is ≈ 1.588, which makes the first pulse
		// ≈ 0.2 × 1.588 × 1.7 ≈ 0.540.
		float strengthScale = 1.0F + (0.50F * 3.0F * Math.max(0.0F, Math.min(1.0F, intensity)));
		firstBeatShakeStrength = FIRST_BEAT_SHAKE_STRENGTH * strengthScale
				* HEARTBEAT_SHAKE_MULTIPLIER;
		secondBeatShakeStrength = SECOND_BEAT_SHAKE_STRENGTH * strengthScale
				* HEARTBEAT_SHAKE_MULTIPLIER;
	}

	private static void triggerScheduledHeartbeatShakes(Player player)
	{
		int tick = player.f_19797_;
		if(firstBeatShakeTick >= 0 && tick >= firstBeatShakeTick)
		{
			// The slot is cleared before shaking, so each scheduled pulse fires only once.
			firstBeatShakeTick = -1;
			shakeHeartbeat(firstBeatShakeStrength);
		}
		if(secondBeatShakeTick >= 0 && tick >= secondBeatShakeTick)
		{
			secondBeatShakeTick = -1;
			shakeHeartbeat(secondBeatShakeStrength);
		}
	}

	private static void shakeHeartbeat(float strength)
	{
		if(FleshBoneClientConfig.HEARTBEAT_CAMERA_PULSE.get())
			HeartbeatCameraPulse.trigger(strength);
	}
}
