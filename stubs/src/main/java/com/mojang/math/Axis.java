// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis f_252529_ = degrees -> new Quaternionf().rotationX(degrees * ((float) Math.PI / 180F));
    Axis f_252436_ = degrees -> new Quaternionf().rotationY(degrees * ((float) Math.PI / 180F));
    Axis f_252403_ = degrees -> new Quaternionf().rotationZ(degrees * ((float) Math.PI / 180F));

    Quaternionf m_252977_(float degrees);
}
