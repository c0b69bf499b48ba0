// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public class Zombie extends Monster {
    public Zombie(EntityType<? extends Zombie> type, Level level) {
        super(type, level);
    }

    public Zombie(Level level) {
        this(EntityType.f_20501_, level);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        // The game also gives zombies the reinforcement-chance attribute, which this stub does not
        // add.
        map.add(Attributes.FOLLOW_RANGE, 35.0);
        map.add(Attributes.f_22279_, 0.23);
        map.add(Attributes.f_22281_, 3.0);
        map.add(Attributes.f_22284_, 2.0);
    }

    @Override
    public MobType m_6336_() { return MobType.f_21641_; }
}
