// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

/** Plays nothing: play posts PlaySoundEvent and records the (possibly replaced) sound as active until stopped. */
public class SoundManager {
    private final List<SoundInstance> active = new ArrayList<>();
    private final List<SoundInstance> played = new ArrayList<>();

    public void m_120367_(SoundInstance sound) {
        PlaySoundEvent event = new PlaySoundEvent(sound);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance result = event.getSound();
        if (result == null) return;
        active.add(result);
        played.add(result);
    }

    public void m_120399_(SoundInstance sound) {
        active.remove(sound);
    }

    public boolean m_120403_(SoundInstance sound) {
        return active.contains(sound);
    }

    /** Stand-in: every sound that actually played, in order. */
    public List<SoundInstance> standInPlayed() {
        return played;
    }

    /** Stand-in: sounds still playing (ends them all, as if they finished). */
    public void standInFinishAll() {
        active.clear();
    }
}
