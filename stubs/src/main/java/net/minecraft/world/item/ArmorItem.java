// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.ImmutableMultimap;
import com.google.common.collect.Multimap;
import java.util.UUID;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class ArmorItem extends Item implements Equipable {
    private static final UUID HEAD_UUID = UUID.fromString("2AD3F246-FEE1-4E67-B886-69FD380BB150");
    private static final UUID CHEST_UUID = UUID.fromString("9F3D476D-C118-4544-8365-64846904B48E");
    private static final UUID LEGS_UUID = UUID.fromString("D8499B04-0E66-4726-AB29-64469D734E0D");
    private static final UUID FEET_UUID = UUID.fromString("845DB27C-C624-495F-8C9F-6020A9A58B6B");
    private final ArmorMaterial material;
    private final EquipmentSlot slot;
    private Multimap<Attribute, AttributeModifier> modifiers;

    public ArmorItem(ArmorMaterial material, EquipmentSlot slot, Item.Properties properties) {
        super(properties.m_41503_(material.standInDurability(slot)));
        this.material = material;
        this.slot = slot;
    }

    public ArmorMaterial m_40401_() {
        return material;
    }

    @Override
    public EquipmentSlot m_40402_() {
        return slot;
    }

    /** Armor and toughness modifiers in the piece's own slot, with the vanilla per-slot UUIDs. */
    @Override
    public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot equipmentSlot) {
        if (equipmentSlot != slot) {
            return ImmutableMultimap.of();
        }
        if (modifiers == null) {
            UUID id = switch (slot) {
                case HEAD -> HEAD_UUID;
                case CHEST -> CHEST_UUID;
                case LEGS -> LEGS_UUID;
                default -> FEET_UUID;
            };
            ImmutableMultimap.Builder<Attribute, AttributeModifier> builder = ImmutableMultimap.builder();
            builder.put(Attributes.f_22284_, new AttributeModifier(id, "Armor modifier",
                    material.standInDefense(slot), AttributeModifier.Operation.ADDITION));
            builder.put(Attributes.f_22285_, new AttributeModifier(id, "Armor toughness",
                    material.m_6651_(), AttributeModifier.Operation.ADDITION));
            // Unlike vanilla, no knockback-resistance modifier is added, even when the material's
            // m_6649_ is above zero.
            modifiers = builder.build();
        }
        return modifiers;
    }
}
