// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) { this.location = location; }

    /** createVariableRangeEvent(id) */
    public static SoundEvent m_262824_(ResourceLocation id) { return new SoundEvent(id); }

    /** getLocation() */
    public ResourceLocation m_11660_() { return location; }

    public ResourceLocation getLocation() { return m_11660_(); }

    @Override
    public String toString() { return "SoundEvent[" + location + "]"; }
}
