// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.animal;

import java.util.List;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

public class IronGolem extends AbstractGolem {
    public IronGolem(EntityType<? extends IronGolem> type, Level level) {
        super(type, level);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.f_22276_, 100.0);
        map.add(Attributes.f_22279_, 0.25);
        map.add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
        map.add(Attributes.f_22281_, 15.0);
    }

    /** 3 to 5 iron ingots, as the golem's loot does. */
    @Override
    protected void dropDeathLoot(DamageSource source, List<ItemStack> drops) {
        // Only the ingots drop here, while the game's iron golem also drops zero to two poppies.
        drops.add(new ItemStack(Items.f_42416_, 3 + m_217043_().m_188503_(3)));
    }
}
