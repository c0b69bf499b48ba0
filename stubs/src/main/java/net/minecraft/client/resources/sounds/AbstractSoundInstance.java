// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;

public abstract class AbstractSoundInstance implements SoundInstance {
    protected final ResourceLocation location;
    protected final SoundSource source;
    protected float volume = 1.0F;
    protected float pitch = 1.0F;
    protected double x;
    protected double y;
    protected double z;
    protected boolean relative;

    /**
     * Takes no RandomSource, which the game's constructor requires for sampling volume and pitch.
     */
    protected AbstractSoundInstance(ResourceLocation location, SoundSource source) {
        this.location = location;
        this.source = source;
    }

    @Override
    public ResourceLocation m_7904_() {
        return location;
    }

    @Override
    public double m_7772_() {
        return x;
    }

    @Override
    public double m_7780_() {
        return y;
    }

    @Override
    public double m_7778_() {
        return z;
    }

    @Override
    public boolean m_7796_() {
        return relative;
    }

    /** Stand-in: volume and pitch as created. */
    public float standInVolume() {
        return volume;
    }

    public float standInPitch() {
        return pitch;
    }

    @Override
    public String toString() {
        return "SoundInstance[" + location + "]";
    }
}
