// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.effect;

import java.util.Objects;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.registries.ForgeRegistries;

public class MobEffectInstance implements Comparable<MobEffectInstance> {
    public static final int INFINITE_DURATION = -1;
    private final MobEffect effect;
    private int duration;
    private int amplifier;
    private boolean ambient;
    private boolean visible;
    private boolean showIcon;
    @Nullable private MobEffectInstance hiddenEffect;

    public MobEffectInstance(MobEffect effect) { this(effect, 0, 0); }
    public MobEffectInstance(MobEffect effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this(effect, duration, amplifier, ambient, visible, showIcon, null);
    }
    public MobEffectInstance(MobEffect effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon,
                             @Nullable MobEffectInstance hiddenEffect) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
        this.hiddenEffect = hiddenEffect;
    }

    public MobEffectInstance(MobEffectInstance other) {
        this.effect = other.effect;
        setDetailsFrom(other);
    }

    private void setDetailsFrom(MobEffectInstance other) {
        this.duration = other.duration;
        this.amplifier = other.amplifier;
        this.ambient = other.ambient;
        this.visible = other.visible;
        this.showIcon = other.showIcon;
    }

    public MobEffect m_19544_() { return effect; }
    public int m_19557_() { return duration; }
    public int m_19564_() { return amplifier; }
    public boolean m_19571_() { return ambient; }
    public boolean m_19572_() { return visible; }
    public boolean m_19575_() { return showIcon; }
    public boolean m_267577_() { return duration == INFINITE_DURATION; }

    private boolean isShorterDurationThan(MobEffectInstance other) {
        return !m_267577_() && (duration < other.duration || other.m_267577_());
    }

    /** update(other): a higher amplifier takes over (the weaker, longer one is kept hidden); a longer same-level one extends. */
    public boolean m_19558_(MobEffectInstance other) {
        if (effect != other.effect) return false;
        boolean changed = false;
        if (other.amplifier > amplifier) {
            if (other.isShorterDurationThan(this)) {
                MobEffectInstance oldHidden = hiddenEffect;
                hiddenEffect = new MobEffectInstance(this);
                hiddenEffect.hiddenEffect = oldHidden;
            }
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (isShorterDurationThan(other)) {
            if (other.amplifier == amplifier) {
                duration = other.duration;
                changed = true;
            } else if (hiddenEffect == null) {
                hiddenEffect = new MobEffectInstance(other);
            } else {
                hiddenEffect.m_19558_(other);
            }
        }
        if ((!other.ambient && ambient) || changed) { ambient = other.ambient; changed = true; }
        if (other.visible != visible) { visible = other.visible; changed = true; }
        if (other.showIcon != showIcon) { showIcon = other.showIcon; changed = true; }
        return changed;
    }

    private boolean hasRemainingDuration() { return m_267577_() || duration > 0; }

    /** One tick: apply the effect, count down; a finished stronger level falls back to the hidden one. Returns false when over. */
    public boolean tick(LivingEntity entity, Runnable onHiddenExpired) {
        if (hasRemainingDuration()) {
            int t = m_267577_() ? entity.f_19797_ : duration;
            if (effect.isDurationEffectTick(t, amplifier)) effect.applyEffectTick(entity, amplifier);
            if (!m_267577_()) duration--;
            if (duration == 0 && hiddenEffect != null) {
                setDetailsFrom(hiddenEffect);
                hiddenEffect = hiddenEffect.hiddenEffect;
                onHiddenExpired.run();
            }
        }
        return hasRemainingDuration();
    }

    public String getDescriptionId() { return effect.getDescriptionId(); }

    public CompoundTag save(CompoundTag tag) {
        ResourceLocation id = ForgeRegistries.MOB_EFFECTS.getKey(effect);
        // Minecraft saves a numeric effect id and a byte amplifier; this stub writes the registry
        // name as a string and the amplifier as an int, so its tags differ from the game's.
        tag.m_128359_("Id", id == null ? "" : id.toString());
        tag.m_128405_("Amplifier", amplifier);
        tag.m_128405_("Duration", duration);
        tag.m_128379_("Ambient", ambient);
        tag.m_128379_("ShowParticles", visible);
        tag.m_128379_("ShowIcon", showIcon);
        if (hiddenEffect != null) tag.m_128365_("HiddenEffect", hiddenEffect.save(new CompoundTag()));
        return tag;
    }

    @Nullable
    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.m_135820_(tag.m_128461_("Id"));
        MobEffect effect = id == null ? null : ForgeRegistries.MOB_EFFECTS.getValue(id);
        if (effect == null) return null;
        MobEffectInstance hidden = tag.m_128425_("HiddenEffect", Tag.TAG_COMPOUND) ? load(tag.m_128469_("HiddenEffect")) : null;
        // A missing ShowParticles or ShowIcon reads as false here, whereas Minecraft defaults
        // particles to shown and the icon to the particle setting.
        return new MobEffectInstance(effect, tag.m_128451_("Duration"), tag.m_128451_("Amplifier"), tag.m_128471_("Ambient"),
            tag.m_128471_("ShowParticles"), tag.m_128471_("ShowIcon"), hidden);
    }

    @Override
    public int compareTo(MobEffectInstance other) {
        // Minecraft also breaks ties by effect colour, and when both effects are ambient or both
        // last very long it orders by ambient then colour instead; this stub orders only by
        // ambient, infinite and duration.
        if (ambient != other.ambient) return ambient ? 1 : -1;
        if (m_267577_() != other.m_267577_()) return m_267577_() ? 1 : -1;
        return Integer.compare(duration, other.duration);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance m && duration == m.duration && amplifier == m.amplifier
            && ambient == m.ambient && effect == m.effect;
    }

    @Override
    public int hashCode() { return Objects.hash(effect, duration, amplifier, ambient); }

    @Override
    public String toString() {
        String s = amplifier > 0 ? getDescriptionId() + " x " + (amplifier + 1) + ", Duration: " + duration
            : getDescriptionId() + ", Duration: " + duration;
        return s + (visible ? "" : ", Particles: false") + (showIcon ? "" : ", Show Icon: false");
    }
}
