// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A lingering cloud; the stand-in keeps it for its duration and does not apply effects. */
public class AreaEffectCloud extends Entity {
    private int duration = 600;

    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
        m_20242_(true);
    }

    public AreaEffectCloud(Level level, double x, double y, double z) {
        this(EntityType.AREA_EFFECT_CLOUD, level);
        setPos(x, y, z);
    }

    public void setDuration(int duration) { this.duration = duration; }

    @Override
    protected void standInTickBody() {
        super.standInTickBody();
        if (!m_9236_().f_46443_ && f_19797_ >= duration) discard();
    }
}
