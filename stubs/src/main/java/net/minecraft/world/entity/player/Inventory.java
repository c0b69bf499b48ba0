// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity.player;

import java.util.Arrays;
import java.util.List;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.item.ItemStack;

/** 36 main slots (0-8 hotbar), 4 armour slots (36-39, feet first), 1 offhand slot (40). */
public class Inventory {
    public final List<ItemStack> f_35974_ = filled(36);  // items
    public final List<ItemStack> armor = filled(4);
    public final List<ItemStack> offhand = filled(1);
    public int f_35977_;                                  // selected hotbar slot
    public final Player player;
    private int timesChanged;

    public Inventory(Player player) {
        this.player = player;
    }

    private static List<ItemStack> filled(int size) {
        ItemStack[] a = new ItemStack[size];
        Arrays.fill(a, ItemStack.f_41583_);
        return Arrays.asList(a);
    }

    public ItemStack getSelected() {
        return f_35977_ >= 0 && f_35977_ < 9 ? f_35974_.get(f_35977_) : ItemStack.f_41583_;
    }

    public int getContainerSize() { return 41; }

    public ItemStack getItem(int slot) {
        if (slot < 36) return f_35974_.get(slot);
        if (slot < 40) return armor.get(slot - 36);
        return slot == 40 ? offhand.get(0) : ItemStack.f_41583_;
    }

    public void m_6836_(int slot, ItemStack stack) {
        ItemStack s = stack == null ? ItemStack.f_41583_ : stack;
        if (slot < 36) f_35974_.set(slot, s);
        else if (slot < 40) armor.set(slot - 36, s);
        else if (slot == 40) offhand.set(0, s);
    }

    public void m_6596_() { timesChanged++; }

    public int getTimesChanged() { return timesChanged; }

    public ListTag save(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) {
            ItemStack stack = getItem(i);
            if (stack.m_41619_()) continue;
            CompoundTag tag = stack.m_41739_(new CompoundTag());
            // The game keys each saved stack by a byte "Slot", with armour at 100 to 103 and the
            // offhand at 150. This stub writes an int "StandInSlot" of 0 to 40 instead.
            tag.m_128405_("StandInSlot", i);
            list.add(tag);
        }
        return list;
    }

    public void load(ListTag list) {
        for (int i = 0; i < getContainerSize(); i++) m_6836_(i, ItemStack.f_41583_);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag tag = list.m_128728_(i);
            m_6836_(tag.m_128451_("StandInSlot"), ItemStack.m_41712_(tag));
        }
    }
}
