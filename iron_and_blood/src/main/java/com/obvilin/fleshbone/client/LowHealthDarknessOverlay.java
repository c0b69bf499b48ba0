/*
 * Darkens the whole screen with black once an effective health ratio drops below one half, fading
 * in along a power curve. The effective ratio starts from real health and is lowered by head and
 * torso injury read from ClientBodyState. LowHealthVisionEffect reuses healthRatio and
 * curveExponent, so changing them affects both effects. Nothing is drawn when either config flag
 * is off, when there is no player, or when m_7500_ or m_5833_ reports true.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.config.FleshBoneClientConfig;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.client.gui.overlay.ForgeGui;

public final class LowHealthDarknessOverlay
{
	private static final double START_HEALTH_RATIO = 0.5D;
	private static final double MAX_OPACITY = 0.8D;
	private static final double CURVE_EXPONENT = 1.2D;
	private static final int FILTER_RGB = 0x000000;

	private LowHealthDarknessOverlay()
	{
	}

	public static void render(ForgeGui gui, GuiGraphics graphics, float partialTick, int screenWidth,
			int screenHeight)
	{
		if(!FleshBoneClientConfig.LOW_HEALTH_EFFECTS.get()
				|| !FleshBoneClientConfig.LOW_HEALTH_DARKNESS.get())
			return;

		Player player = Minecraft.m_91087_().f_91074_;
		if(player == null || player.m_7500_() || player.m_5833_())
			return;

		double healthRatio = healthRatio(player);

		if(healthRatio >= START_HEALTH_RATIO)
			return;

		double normalized = intensity(healthRatio);
		double alpha = MAX_OPACITY * normalized;
		// For example, a ratio of 0.25 gives intensity 0.5^1.2 ≈ 0.435, alpha ≈ 0.348, and a byte
		// of round(88.8) = 89.
		int alphaByte = Math.max(0, Math.min(255, (int) Math.round(alpha * 255.0D)));
		// The alpha goes in the top byte of the ARGB fill color.
		int color = (alphaByte << 24) | FILTER_RGB;

		graphics.m_280509_(0, 0, screenWidth, screenHeight, color);
	}

	static double intensity(double healthRatio)
	{
		// Clamping maps a ratio of 0 to full intensity 1 and a ratio of 0.5 or more to 0.
		double clamped = Math.max(0.0D, Math.min(START_HEALTH_RATIO, healthRatio));
		double damageProgress = (START_HEALTH_RATIO - clamped) / START_HEALTH_RATIO;
		return Math.pow(damageProgress, CURVE_EXPONENT);
	}

	static double curveExponent()
	{
		return CURVE_EXPONENT;
	}

	static double healthRatio(Player player)
	{
		double actualHealthRatio = Math.max(0.0D, Math.min(1.0D,
				player.m_21223_() / Math.max(1.0F, player.m_21233_())));
		double headTraumaRatio = ClientBodyState.injury(BodyPart.HEAD) / 100.0D;
		double torsoTraumaRatio = ClientBodyState.injury(BodyPart.TORSO) / 100.0D;

		// For example, head injury 50 and torso injury 0 give a burden of 0.32 × 0.5^1.25 ≈ 0.135,
		// so the multiplier is ≈ 0.865. The clamp keeps the multiplier at 0.48 or above.
		double traumaBurden = 0.32D * Math.pow(headTraumaRatio, 1.25D)
				+ 0.20D * Math.pow(torsoTraumaRatio, 1.25D);
		double traumaMultiplier = 1.0D - Math.max(0.0D, Math.min(0.52D, traumaBurden));
		double headVisualCap = 1.0D - 0.90D * Math.pow(headTraumaRatio, 1.15D);
		double torsoVisualCap = 1.0D - 0.62D * Math.pow(torsoTraumaRatio, 1.25D);

		// The caps can pull the ratio down even at full health. Head injury 50 caps it at 1 − 0.9
		// × 0.5^1.15 ≈ 0.595, and head injury 100 caps it at 0.1.
		return Math.max(0.0D, Math.min(actualHealthRatio * traumaMultiplier,
				Math.min(headVisualCap, torsoVisualCap)));
	}
}
