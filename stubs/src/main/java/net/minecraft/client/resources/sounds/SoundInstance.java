// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

public interface SoundInstance {
    ResourceLocation m_7904_();

    /** Mapped name of m_7904_. */
    default ResourceLocation getLocation() {
        return m_7904_();
    }

    double m_7772_();

    double m_7780_();

    double m_7778_();

    boolean m_7796_();
}
