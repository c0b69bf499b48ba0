// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.event.entity.living;

import java.util.Collection;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;

public class LivingDropsEvent extends LivingEvent {
    private final Collection<ItemEntity> drops;
    private final int lootingLevel;

    /** drops is live: listeners edit it, the poster spawns what is left unless cancelled. */
    public LivingDropsEvent(LivingEntity entity, DamageSource source, Collection<ItemEntity> drops, int lootingLevel, boolean recentlyHit) {
        super(entity);
        this.drops = drops;
        this.lootingLevel = lootingLevel;
    }

    public boolean isCancelable() { return true; }

    public Collection<ItemEntity> getDrops() { return drops; }

    public int getLootingLevel() { return lootingLevel; }
}
