/*
 * Called at each level render stage, the effect acts only after the level is drawn. Below a 0.30
 * ratio from LowHealthDarknessOverlay.healthRatio it builds a PostChain on first use and reads its
 * pass list by reflection. It then writes desaturation and blur values into the first pass and
 * runs the chain. The blur strength rises and falls over randomly long half cycles held in static
 * fields. Any failure to build the chain latches off until reset.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.config.FleshBoneClientConfig;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.PostChain;
import net.minecraft.client.renderer.PostPass;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.event.RenderLevelStageEvent;

/*
 * Post-processing pass for very low health that desaturates the rendered scene
 * and applies a slowly pulsing blur.
 */
public final class LowHealthVisionEffect
{
	private static final ResourceLocation SHADER =
			new ResourceLocation("iron_and_blood", "shaders/post/low_health_vision.json");

	/**
	 * The chain and its pass list are created and cleared together.
	 */
	private static PostChain postChain;
	private static List<PostPass> postPasses;
	/**
	 * -1 forces a resize on the first use after a reset.
	 */
	private static int lastWidth = -1;
	private static int lastHeight = -1;
	/**
	 * While set, ensurePostChain returns false at once instead of retrying every frame.
	 */
	private static boolean initializationFailed;
	/**
	 * Pulse state is measured in the player's tick count; a half-cycle length of 0 marks it as
	 * reset.
	 */
	private static int blurPulseStartTick;
	private static int blurPulseHalfCycleTicks;
	private static boolean blurPulseIncreasing = true;

	private static final double START_HEALTH_RATIO = 0.30D;
	private static final double FULL_DESATURATION_HEALTH_RATIO = 0.10D;
	private static final double MAX_DESATURATION = 1.0D;
	private static final double MAX_BLUR_RADIUS = 50.0D;
	private static final int MIN_BLUR_HALF_CYCLE_TICKS = 40;
	private static final int MAX_BLUR_HALF_CYCLE_TICKS = 200;

	private LowHealthVisionEffect()
	{
	}

	/**
	 * Clears the failure latch too, so the next render tries to build the chain again.
	 */
	public static void reset()
	{
		if(postChain != null)
			postChain.close();
		postChain = null;
		postPasses = null;
		lastWidth = -1;
		lastHeight = -1;
		initializationFailed = false;
	}

	public static void render(RenderLevelStageEvent event)
	{
		if(event.getStage() != RenderLevelStageEvent.Stage.AFTER_LEVEL)
			return;

		if(!FleshBoneClientConfig.LOW_HEALTH_EFFECTS.get()
				|| !FleshBoneClientConfig.LOW_HEALTH_VISION_SHADER.get())
		{
			// Chain state is only released when there is a chain or a latched failure to clear.
			if(postChain != null || initializationFailed)
				reset();
			resetBlurPulse();
			return;
		}

		Minecraft minecraft = Minecraft.m_91087_();
		Player player = minecraft.f_91074_;
		if(player == null || player.m_7500_() || player.m_5833_())
			return;

		double healthRatio = LowHealthDarknessOverlay.healthRatio(player);
		if(healthRatio >= START_HEALTH_RATIO)
		{
			resetBlurPulse();
			return;
		}

		// For example, a ratio of 0.15 gives blur (0.15 / 0.30)^1.2 ≈ 0.435 and desaturation (0.15
		// / 0.20)^1.2 ≈ 0.708.
		float blurIntensity = (float) blurIntensity(healthRatio);
		float desaturation = (float) desaturationIntensity(healthRatio);

		if(!ensurePostChain(minecraft))
			return;

		postPasses.get(0).m_110074_()
				.m_108960_("desaturation")
				.m_5985_((float) (MAX_DESATURATION * desaturation));
		// The radius is 50 × intensity × pulse, and the pulse runs from 0.18 to 1.0.
		postPasses.get(0).m_110074_()
				.m_108960_("blurRadius")
				.m_5985_((float) (MAX_BLUR_RADIUS * blurIntensity * blurPulse(player, event.getPartialTick())));

		try
		{
			postChain.m_110023_(event.getPartialTick());
		}
		finally
		{
			// Runs even when processing throws.
			minecraft.m_91385_().m_83947_(false);
		}
	}

	private static double blurPulse(Player player, double partialTick)
	{
		updateBlurPulse(player);

		// The partial tick makes the pulse move smoothly between ticks. Progress is clamped to
		// 0..1 and reversed on falling half cycles.
		double progress = (player.f_19797_ - blurPulseStartTick + partialTick)
				/ Math.max(1.0D, blurPulseHalfCycleTicks);
		progress = Math.max(0.0D, Math.min(1.0D, progress));
		double wave = blurPulseIncreasing ? progress : 1.0D - progress;
		return 0.18D + 0.82D * smoothStep(wave);
	}

	private static void updateBlurPulse(Player player)
	{
		// A zero length means the pulse was reset, and a start past the tick count means a new
		// player entity; either way restart rising from the current tick.
		if(blurPulseHalfCycleTicks <= 0 || player.f_19797_ < blurPulseStartTick)
		{
			blurPulseStartTick = player.f_19797_;
			blurPulseHalfCycleTicks = randomBlurHalfCycleTicks(player);
			blurPulseIncreasing = true;
			return;
		}

		// A loop rather than an if catches up over several elapsed half cycles, flipping direction
		// once per cycle.
		while(player.f_19797_ - blurPulseStartTick >= blurPulseHalfCycleTicks)
		{
			blurPulseStartTick += blurPulseHalfCycleTicks;
			blurPulseHalfCycleTicks = randomBlurHalfCycleTicks(player);
			blurPulseIncreasing = !blurPulseIncreasing;
		}
	}

	private static int randomBlurHalfCycleTicks(Player player)
	{
		// Gives a whole number of ticks from 40 to 200 inclusive.
		return MIN_BLUR_HALF_CYCLE_TICKS
				+ player.m_217043_().m_188503_(MAX_BLUR_HALF_CYCLE_TICKS - MIN_BLUR_HALF_CYCLE_TICKS + 1);
	}

	private static void resetBlurPulse()
	{
		blurPulseStartTick = 0;
		blurPulseHalfCycleTicks = 0;
		blurPulseIncreasing = true;
	}

	private static double smoothStep(double value)
	{
		double clamped = Math.max(0.0D, Math.min(1.0D, value));
		// Eases in and out as 3x² − 2x³. For example, 0.25 maps to 0.15625 and 0.5 stays 0.5.
		return clamped * clamped * (3.0D - 2.0D * clamped);
	}

	private static double desaturationIntensity(double healthRatio)
	{
		// Desaturation reaches its full value at a ratio of 0.10 or less, while blur keeps growing
		// down to 0.
		double clamped = Math.max(FULL_DESATURATION_HEALTH_RATIO, Math.min(START_HEALTH_RATIO, healthRatio));
		double progress = (START_HEALTH_RATIO - clamped) / (START_HEALTH_RATIO - FULL_DESATURATION_HEALTH_RATIO);
		return Math.pow(progress, LowHealthDarknessOverlay.curveExponent());
	}

	private static double blurIntensity(double healthRatio)
	{
		double clamped = Math.max(0.0D, Math.min(START_HEALTH_RATIO, healthRatio));
		double progress = (START_HEALTH_RATIO - clamped) / START_HEALTH_RATIO;
		return Math.pow(progress, LowHealthDarknessOverlay.curveExponent());
	}

	private static boolean ensurePostChain(Minecraft minecraft)
	{
		if(initializationFailed)
			return false;

		try
		{
			if(postChain == null)
			{
				postChain = new PostChain(minecraft.m_91097_(), minecraft.m_91098_(),
						minecraft.m_91385_(), SHADER);
				postPasses = resolvePostPasses(postChain);
			}

			int width = minecraft.m_91268_().m_85441_();
			int height = minecraft.m_91268_().m_85442_();
			// The chain is resized only when the window size changes.
			if(width != lastWidth || height != lastHeight)
			{
				postChain.m_110025_(width, height);
				lastWidth = width;
				lastHeight = height;
			}
			return true;
		}
		catch(IOException | ReflectiveOperationException | RuntimeException exception)
		{
			// Any failure while building or resizing latches the effect off.
			initializationFailed = true;
			System.err.println("[Flesh and Bone] Could not initialize the low-health vision shader: "
					+ exception.getMessage());
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	private static List<PostPass> resolvePostPasses(PostChain chain) throws ReflectiveOperationException
	{
		Field passes;
		try
		{
			// The first field name is tried, then the other. If neither exists,
			// NoSuchFieldException reaches ensurePostChain and latches the failure.
			passes = PostChain.class.getDeclaredField("passes");
		}
		catch(NoSuchFieldException ignored)
		{
			passes = PostChain.class.getDeclaredField("f_110009_");
		}

		passes.setAccessible(true);
		return (List<PostPass>) passes.get(chain);
	}
}
