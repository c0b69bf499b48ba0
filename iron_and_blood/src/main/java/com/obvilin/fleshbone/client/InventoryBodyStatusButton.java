/*
 * Renders a 26×26 inventory button that sends a RequestBodyStatusPacket to the server when
 * pressed. Each draw copies six limb sprites from one tall atlas, choosing the atlas row from that
 * part's injury percent in ClientBodyState. The HOVER texture is drawn over the limbs when
 * m_198029_ reports true.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.network.FleshBoneNetwork;
import com.obvilin.fleshbone.network.RequestBodyStatusPacket;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public final class InventoryBodyStatusButton extends Button
{
	private static final ResourceLocation LIMBS =
			new ResourceLocation("iron_and_blood", "textures/gui/flesh_and_bone_inventory_composite.png");
	private static final ResourceLocation HOVER =
			new ResourceLocation("iron_and_blood", "textures/gui/flesh_and_bone_inventory_hover.png");
	private static final int FRAME_SIZE = 24;
	/**
	 * There are 101 rows of 24 pixels, one for each frame 0 to 100, so the atlas is 2424 pixels
	 * tall.
	 */
	private static final int ATLAS_HEIGHT = FRAME_SIZE * 101;

	public InventoryBodyStatusButton(int x, int y)
	{
		super(x, y, 26, 26, Component.m_237115_("screen.flesh_and_bone.body_health.open"),
				b -> FleshBoneNetwork.sendToServer(new RequestBodyStatusPacket()), Button.f_252438_);
	}

	@Override
	protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick)
	{
		for(LimbSprite sprite : LimbSprite.values())
		{
			// The atlas stacks one frame row per injury percent (0 to 100).
			int frame = Mth.m_14045_(Mth.m_14165_(injury(sprite.part)), 0, 100);
			// Each sprite's v is its offset inside frame 0, and each frame is 24 rows further
			// down. For example, TORSO at frame 40 samples from v = 6 + 40 × 24 = 966.
			int vOffset = sprite.v + frame * FRAME_SIZE;
			// The atlas is 24 pixels wide and ATLAS_HEIGHT tall. The +1 insets the 24×24 limb area
			// inside the 26×26 button.
			graphics.m_280163_(LIMBS,
					this.m_252754_() + 1 + sprite.destinationX, this.m_252907_() + 1 + sprite.destinationY,
					sprite.u, vOffset, sprite.width, sprite.height, FRAME_SIZE, ATLAS_HEIGHT);
		}

		if(this.m_198029_())
			graphics.m_280163_(HOVER, this.m_252754_(), this.m_252907_(), 0.0F, 0.0F, 26, 26, 26, 26);
	}

	/**
	 * Each case passes the same BodyPart straight to ClientBodyState.injury, so every limb reads
	 * its own stored value.
	 */
	private static double injury(BodyPart part)
	{
		return switch(part)
		{
			case HEAD -> ClientBodyState.injury(BodyPart.HEAD);
			case TORSO -> ClientBodyState.injury(BodyPart.TORSO);
			case LEFT_ARM -> ClientBodyState.injury(BodyPart.LEFT_ARM);
			case RIGHT_ARM -> ClientBodyState.injury(BodyPart.RIGHT_ARM);
			case LEFT_LEG -> ClientBodyState.injury(BodyPart.LEFT_LEG);
			case RIGHT_LEG -> ClientBodyState.injury(BodyPart.RIGHT_LEG);
		};
	}

	/**
	 * u and v give where a limb sits inside frame 0 of the atlas, and the destination values give
	 * where it lands in the 24×24 area. In every constant they are equal, so each limb is drawn
	 * where it sits in the frame.
	 */
	private enum LimbSprite
	{
		HEAD(BodyPart.HEAD, 9, 0, 6, 6, 9, 0),
		TORSO(BodyPart.TORSO, 9, 6, 6, 9, 9, 6),
		LEFT_ARM(BodyPart.LEFT_ARM, 6, 6, 3, 10, 6, 6),
		RIGHT_ARM(BodyPart.RIGHT_ARM, 15, 6, 3, 10, 15, 6),
		LEFT_LEG(BodyPart.LEFT_LEG, 9, 15, 3, 9, 9, 15),
		RIGHT_LEG(BodyPart.RIGHT_LEG, 12, 15, 3, 9, 12, 15);

		private final BodyPart part;
		private final int u;
		private final int v;
		private final int width;
		private final int height;
		private final int destinationX;
		private final int destinationY;

		LimbSprite(BodyPart part, int u, int v, int width, int height, int destinationX, int destinationY)
		{
			this.part = part;
			this.u = u;
			this.v = v;
			this.width = width;
			this.height = height;
			this.destinationX = destinationX;
			this.destinationY = destinationY;
		}
	}
}
