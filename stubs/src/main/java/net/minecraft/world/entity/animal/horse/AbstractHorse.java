// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

/** Horse base: JUMP_STRENGTH attribute; the armour lives in the CHEST equipment slot (inventory slot 401). */
public abstract class AbstractHorse extends Animal {
    private int standCounter;

    protected AbstractHorse(EntityType<? extends AbstractHorse> type, Level level) {
        super(type, level);
    }

    @Override
    protected void createAttributes(AttributeMap map) {
        super.createAttributes(map);
        map.add(Attributes.f_22288_, 0.7);
        map.add(Attributes.f_22276_, 22.0);
        map.add(Attributes.f_22279_, 0.225);
    }

    /** canWearArmor. */
    public boolean m_7482_() { return false; }

    /** Rear up (standIfPossible): the stand-in only counts the standing ticks. */
    public void m_247525_() { standCounter = 20; }

    public boolean isStanding() { return standCounter > 0; }

    @Override
    protected void standInTickBody() {
        super.standInTickBody();
        if (standCounter > 0) standCounter--;
    }

    @Override
    public SlotAccess m_141942_(int slot) {
        if (slot == 401) return SlotAccess.forEquipmentSlot(this, EquipmentSlot.CHEST);
        return super.m_141942_(slot);
    }
}
