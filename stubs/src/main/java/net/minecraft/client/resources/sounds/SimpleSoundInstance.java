// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;

public class SimpleSoundInstance extends AbstractSoundInstance {
    public SimpleSoundInstance(SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean relative, double x, double y, double z) {
        super(sound.getLocation(), source);
        this.volume = volume;
        this.pitch = pitch;
        this.relative = relative;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** forUI(sound, pitch, volume): a non-positional master sound. */
    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound, SoundSource.MASTER, volume, pitch, true, 0.0D, 0.0D, 0.0D);
    }

    /** forUI(sound, pitch) at volume 0.25. */
    public static SimpleSoundInstance m_263171_(SoundEvent sound, float pitch) {
        return m_119755_(sound, pitch, 0.25F);
    }
}
