// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

/**
 * An item made of a tier: the tier's uses (durability), and the main-hand modifiers of a tool or weapon:
 * attack damage = item bonus + tier bonus, speed modifier = speed - 4 (e.g. -2.4).
 */
public class TieredItem extends Item {
    private final float attackDamage;
    private final float attackSpeedModifier;
    private final String modifierName;
    private Multimap<Attribute, AttributeModifier> modifiers;

    protected TieredItem(float tierAttackBonus, int tierUses, float attackDamageBonus, float attackSpeedModifier,
            String modifierName, Item.Properties properties) {
        super(properties.m_41503_(tierUses));
        this.attackDamage = attackDamageBonus + tierAttackBonus;
        this.attackSpeedModifier = attackSpeedModifier;
        this.modifierName = modifierName;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return ImmutableMultimap.of();
        }
        if (modifiers == null) {
            modifiers = standInWeaponModifiers(attackDamage, attackSpeedModifier, modifierName);
        }
        return modifiers;
    }
}
