// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.event;

import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.eventbus.api.Event;

/**
 * Volume and pitch are dropped and sound and source are final here, whereas Forge keeps them and
 * offers setters for all four.
 */
public abstract class PlayLevelSoundEvent extends Event {
    private final Level level;
    @Nullable
    private final Holder<SoundEvent> sound;
    private final SoundSource source;

    protected PlayLevelSoundEvent(Level level, @Nullable Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        this.level = level;
        this.sound = sound;
        this.source = source;
    }

    public boolean isCancelable() { return true; }

    public Level getLevel() { return level; }

    @Nullable
    public Holder<SoundEvent> getSound() { return sound; }

    public SoundSource getSource() { return source; }

    public static class AtPosition extends PlayLevelSoundEvent {
        private final Vec3 position;

        public AtPosition(Level level, Vec3 position, @Nullable Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
            super(level, sound, source, volume, pitch);
            this.position = position;
        }

        public Vec3 getPosition() { return position; }
    }
}
