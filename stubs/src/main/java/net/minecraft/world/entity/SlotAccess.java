// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import net.minecraft.world.item.ItemStack;

public interface SlotAccess {
    /** Stand-in: a slot that holds nothing. */
    SlotAccess NULL = () -> ItemStack.f_41583_;

    ItemStack m_142196_();

    /** Stand-in: set(stack); false when the slot cannot take it. */
    default boolean m_142104_(ItemStack stack) { return false; }

    static SlotAccess forEquipmentSlot(LivingEntity entity, EquipmentSlot slot) {
        return new SlotAccess() {
            public ItemStack m_142196_() { return entity.m_6844_(slot); }
            public boolean m_142104_(ItemStack stack) { entity.m_8061_(slot, stack); return true; }
        };
    }
}
