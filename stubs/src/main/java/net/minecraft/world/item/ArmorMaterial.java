// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import net.minecraft.world.entity.EquipmentSlot;

public interface ArmorMaterial {
    /** getName() */
    String m_6082_();

    /** getToughness() */
    float m_6651_();

    /** getKnockbackResistance() */
    float m_6649_();

    /** Stand-in: defence points of the piece for this slot. */
    int standInDefense(EquipmentSlot slot);

    /** Stand-in: durability of the piece for this slot. */
    int standInDurability(EquipmentSlot slot);
}
