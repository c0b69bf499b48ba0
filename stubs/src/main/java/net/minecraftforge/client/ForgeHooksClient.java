// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.client;

import javax.annotation.Nullable;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.Model;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

public class ForgeHooksClient {
    private ForgeHooksClient() {
    }

    /** No item in the stand-in supplies its own armour model, so the default one is used. */
    public static <T extends LivingEntity> Model getArmorModel(T entity, ItemStack itemStack, EquipmentSlot slot, HumanoidModel<T> defaultModel) {
        return defaultModel;
    }

    /** No item in the stand-in overrides its armour texture, so the default path is kept. */
    public static String getArmorTexture(Entity entity, ItemStack armor, String defaultTexture, EquipmentSlot slot, @Nullable String type) {
        return defaultTexture;
    }

    /** True when the held stack changed enough for the hand to re-equip. */
    public static boolean shouldCauseReequipAnimation(ItemStack from, ItemStack to, int slot) {
        boolean fromEmpty = from.m_41619_();
        boolean toEmpty = to.m_41619_();
        if (fromEmpty && toEmpty) return false;
        if (fromEmpty || toEmpty) return true;
        if (!ItemStack.m_41656_(from, to)) return true;
        return from != to; // same item: a replaced stack may carry other contents
    }
}
