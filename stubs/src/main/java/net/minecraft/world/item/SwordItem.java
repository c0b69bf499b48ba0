// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

public class SwordItem extends TieredItem {
    private final float attackDamage;
    private final float attackSpeedModifier;
    private Multimap<Attribute, AttributeModifier> modifiers;

    /** attack damage modifier = bonus + tier bonus; speed modifier = speed - 4 (e.g. -2.4) */
    public SwordItem(float tierAttackBonus, int tierUses, int attackDamageBonus, float attackSpeedModifier, Item.Properties properties) {
        super(tierAttackBonus, tierUses, properties);
        this.attackDamage = attackDamageBonus + tierAttackBonus;
        this.attackSpeedModifier = attackSpeedModifier;
    }

    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
        if (slot != EquipmentSlot.MAINHAND) {
            return ImmutableMultimap.of();
        }
        if (modifiers == null) {
            modifiers = standInWeaponModifiers(attackDamage, attackSpeedModifier, "Weapon modifier");
        }
        return modifiers;
    }
}
