// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class DiggerItem extends TieredItem {
    private final float attackDamageBaseline;
    private final float attackSpeedModifier;
    private Multimap<Attribute, AttributeModifier> modifiers;

    public DiggerItem(float tierAttackBonus, int tierUses, float attackDamageBonus, float attackSpeedModifier, Item.Properties properties) {
        super(tierAttackBonus, tierUses, properties);
        this.attackDamageBaseline = attackDamageBonus + tierAttackBonus;
        this.attackSpeedModifier = attackSpeedModifier;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return ImmutableMultimap.of();
        }
        if (modifiers == null) {
            modifiers = standInWeaponModifiers(attackDamageBaseline, attackSpeedModifier, "Tool modifier");
        }
        return modifiers;
    }
}
