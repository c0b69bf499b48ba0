// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import javax.annotation.Nullable;
import net.minecraft.world.entity.EquipmentSlot;

public interface Equipable {
    EquipmentSlot m_40402_();

    default EquipmentSlot getEquipmentSlot() {
        return m_40402_();
    }

    /** get(stack): the stack's item as Equipable, or null. */
    @Nullable
    static Equipable m_269088_(ItemStack stack) {
        return stack.m_41720_() instanceof Equipable equipable ? equipable : null;
    }

    @Nullable
    static Equipable get(ItemStack stack) {
        return m_269088_(stack);
    }
}
