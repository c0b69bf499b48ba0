// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import com.google.common.collect.Multimap;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraftforge.registries.ForgeRegistries;

/** The vanilla items the mod names, with vanilla stats, registered under minecraft:<id>. */
public class Items {
    // Tiers: attack bonus, uses.  wood 0/59, stone 1/131, iron 2/250, gold 0/32, diamond 3/1561, netherite 4/2031
    public static final Item f_41852_ = reg("air", new Item(new Item.Properties()));

    public static final Item f_42420_ = reg("wooden_sword", new SwordItem(0F, 59, 3, -2.4F, new Item.Properties()));
    public static final Item f_42421_ = reg("wooden_shovel", new ShovelItem(0F, 59, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42422_ = reg("wooden_pickaxe", new PickaxeItem(0F, 59, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42423_ = reg("wooden_axe", new AxeItem(0F, 59, 6.0F, -3.2F, new Item.Properties()));
    public static final Item f_42424_ = reg("wooden_hoe", new HoeItem(0F, 59, 0F, -3.0F, new Item.Properties()));
    public static final Item f_42425_ = reg("stone_sword", new SwordItem(1F, 131, 3, -2.4F, new Item.Properties()));
    public static final Item f_42426_ = reg("stone_shovel", new ShovelItem(1F, 131, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42427_ = reg("stone_pickaxe", new PickaxeItem(1F, 131, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42428_ = reg("stone_axe", new AxeItem(1F, 131, 7.0F, -3.2F, new Item.Properties()));
    public static final Item f_42429_ = reg("stone_hoe", new HoeItem(1F, 131, -1F, -2.0F, new Item.Properties()));
    public static final Item f_42383_ = reg("iron_sword", new SwordItem(2F, 250, 3, -2.4F, new Item.Properties()));
    public static final Item f_42384_ = reg("iron_shovel", new ShovelItem(2F, 250, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42385_ = reg("iron_pickaxe", new PickaxeItem(2F, 250, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42386_ = reg("iron_axe", new AxeItem(2F, 250, 6.0F, -3.1F, new Item.Properties()));
    public static final Item f_42387_ = reg("iron_hoe", new HoeItem(2F, 250, -2F, -1.0F, new Item.Properties()));
    public static final Item f_42430_ = reg("golden_sword", new SwordItem(0F, 32, 3, -2.4F, new Item.Properties()));
    public static final Item f_42431_ = reg("golden_shovel", new ShovelItem(0F, 32, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42432_ = reg("golden_pickaxe", new PickaxeItem(0F, 32, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42433_ = reg("golden_axe", new AxeItem(0F, 32, 6.0F, -3.0F, new Item.Properties()));
    public static final Item f_42434_ = reg("golden_hoe", new HoeItem(0F, 32, 0F, -3.0F, new Item.Properties()));
    public static final Item f_42388_ = reg("diamond_sword", new SwordItem(3F, 1561, 3, -2.4F, new Item.Properties()));
    public static final Item f_42389_ = reg("diamond_shovel", new ShovelItem(3F, 1561, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42390_ = reg("diamond_pickaxe", new PickaxeItem(3F, 1561, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42391_ = reg("diamond_axe", new AxeItem(3F, 1561, 5.0F, -3.0F, new Item.Properties()));
    public static final Item f_42392_ = reg("diamond_hoe", new HoeItem(3F, 1561, -3F, 0.0F, new Item.Properties()));
    public static final Item f_42393_ = reg("netherite_sword", new SwordItem(4F, 2031, 3, -2.4F, new Item.Properties()));
    public static final Item f_42394_ = reg("netherite_shovel", new ShovelItem(4F, 2031, 1.5F, -3.0F, new Item.Properties()));
    public static final Item f_42395_ = reg("netherite_pickaxe", new PickaxeItem(4F, 2031, 1F, -2.8F, new Item.Properties()));
    public static final Item f_42396_ = reg("netherite_axe", new AxeItem(4F, 2031, 5.0F, -3.0F, new Item.Properties()));
    public static final Item f_42397_ = reg("netherite_hoe", new HoeItem(4F, 2031, -4F, 0.0F, new Item.Properties()));

    public static final Item f_42411_ = reg("bow", new BowItem(new Item.Properties().m_41503_(384)));
    public static final Item f_42412_ = reg("arrow", new Item(new Item.Properties()));
    public static final Item f_42717_ = reg("crossbow", new CrossbowItem(new Item.Properties().m_41503_(465)));
    /** Trident: 8 attack damage modifier (9 total), speed -2.9. */
    public static final Item f_42713_ = reg("trident", new Item(new Item.Properties().m_41503_(250)) {
        private Multimap<Attribute, AttributeModifier> modifiers;

        @Override
        public Multimap<Attribute, AttributeModifier> m_7167_(EquipmentSlot slot) {
            if (slot != EquipmentSlot.MAINHAND) {
                return super.m_7167_(slot);
            }
            if (modifiers == null) {
                modifiers = standInWeaponModifiers(8.0D, -2.9F, "Tool modifier");
            }
            return modifiers;
        }

        // Use and release keep Item's defaults here, so use always passes and nothing is ever
        // thrown; the game's trident starts charging on use and, on release, is thrown or performs
        // a riptide.
        @Override
        public UseAnim m_6164_(ItemStack stack) {
            return UseAnim.SPEAR;
        }

        @Override
        public int m_8105_(ItemStack stack) {
            return 72000;
        }
    });

    // Armour: durability multiplier, defence {feet, legs, chest, head}, toughness, knockback resistance
    private static final Material LEATHER = new Material("leather", 5, new int[]{1, 2, 3, 1}, 0F, 0F);
    private static final Material CHAIN = new Material("chainmail", 15, new int[]{1, 4, 5, 2}, 0F, 0F);
    private static final Material IRON = new Material("iron", 15, new int[]{2, 5, 6, 2}, 0F, 0F);
    private static final Material GOLD = new Material("gold", 7, new int[]{1, 3, 5, 2}, 0F, 0F);
    private static final Material DIAMOND = new Material("diamond", 33, new int[]{3, 6, 8, 3}, 2F, 0F);
    private static final Material TURTLE = new Material("turtle", 25, new int[]{2, 5, 6, 2}, 0F, 0F);
    private static final Material NETHERITE = new Material("netherite", 37, new int[]{3, 6, 8, 3}, 3F, 0.1F);

    public static final Item f_42354_ = reg("turtle_helmet", armor(TURTLE, EquipmentSlot.HEAD));
    public static final Item f_42407_ = reg("leather_helmet", armor(LEATHER, EquipmentSlot.HEAD));
    public static final Item f_42408_ = reg("leather_chestplate", armor(LEATHER, EquipmentSlot.CHEST));
    public static final Item f_42462_ = reg("leather_leggings", armor(LEATHER, EquipmentSlot.LEGS));
    public static final Item f_42463_ = reg("leather_boots", armor(LEATHER, EquipmentSlot.FEET));
    public static final Item f_42464_ = reg("chainmail_helmet", armor(CHAIN, EquipmentSlot.HEAD));
    public static final Item f_42465_ = reg("chainmail_chestplate", armor(CHAIN, EquipmentSlot.CHEST));
    public static final Item f_42466_ = reg("chainmail_leggings", armor(CHAIN, EquipmentSlot.LEGS));
    public static final Item f_42467_ = reg("chainmail_boots", armor(CHAIN, EquipmentSlot.FEET));
    public static final Item f_42468_ = reg("iron_helmet", armor(IRON, EquipmentSlot.HEAD));
    public static final Item f_42469_ = reg("iron_chestplate", armor(IRON, EquipmentSlot.CHEST));
    public static final Item f_42470_ = reg("iron_leggings", armor(IRON, EquipmentSlot.LEGS));
    public static final Item f_42471_ = reg("iron_boots", armor(IRON, EquipmentSlot.FEET));
    public static final Item f_42472_ = reg("diamond_helmet", armor(DIAMOND, EquipmentSlot.HEAD));
    public static final Item f_42473_ = reg("diamond_chestplate", armor(DIAMOND, EquipmentSlot.CHEST));
    public static final Item f_42474_ = reg("diamond_leggings", armor(DIAMOND, EquipmentSlot.LEGS));
    public static final Item f_42475_ = reg("diamond_boots", armor(DIAMOND, EquipmentSlot.FEET));
    public static final Item f_42476_ = reg("golden_helmet", armor(GOLD, EquipmentSlot.HEAD));
    public static final Item f_42477_ = reg("golden_chestplate", armor(GOLD, EquipmentSlot.CHEST));
    public static final Item f_42478_ = reg("golden_leggings", armor(GOLD, EquipmentSlot.LEGS));
    public static final Item f_42479_ = reg("golden_boots", armor(GOLD, EquipmentSlot.FEET));
    /**
     * The game builds netherite gear and the netherite ingot as fire-resistant; these Properties
     * carry no such flag, so all netherite items here behave like any other item.
     */
    public static final Item f_42480_ = reg("netherite_helmet", armor(NETHERITE, EquipmentSlot.HEAD));
    public static final Item f_42481_ = reg("netherite_chestplate", armor(NETHERITE, EquipmentSlot.CHEST));
    public static final Item f_42482_ = reg("netherite_leggings", armor(NETHERITE, EquipmentSlot.LEGS));
    public static final Item f_42483_ = reg("netherite_boots", armor(NETHERITE, EquipmentSlot.FEET));

    // Materials and plain items
    public static final Item f_42355_ = plain("scute");
    public static final Item f_42398_ = plain("stick");
    public static final Item f_42401_ = plain("string");
    public static final Item f_42415_ = plain("diamond");
    public static final Item f_42416_ = plain("iron_ingot");
    public static final Item f_42417_ = plain("gold_ingot");
    public static final Item f_42418_ = plain("netherite_ingot");
    public static final Item f_42454_ = plain("leather");
    public static final Item f_42616_ = plain("emerald");
    public static final Item f_42749_ = plain("iron_nugget");
    public static final Item f_42500_ = plain("bone");
    /**
     * Cobblestone, sandstone, obsidian and bone_block are plain Items here; in the game they are
     * BlockItems that place their block, so instanceof BlockItem checks fail for them.
     */
    public static final Item f_42594_ = plain("cobblestone");
    public static final Item f_41856_ = plain("sandstone");
    public static final Item f_41999_ = plain("obsidian");
    public static final Item f_42262_ = plain("bone_block");
    public static final Item f_42451_ = plain("redstone");
    public static final Item f_42692_ = plain("quartz");
    public static final Item f_42695_ = plain("prismarine_shard");
    public static final Item f_151049_ = plain("amethyst_shard");
    public static final Item f_151052_ = plain("copper_ingot");

    private static Item plain(String id) {
        return reg(id, new Item(new Item.Properties()));
    }

    private static Item armor(Material material, EquipmentSlot slot) {
        return new ArmorItem(material, slot, new Item.Properties());
    }

    private static Item reg(String id, Item item) {
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", id), item);
        return item;
    }

    /**
     * Each material carries only a name, toughness, knockback resistance, defence and durability;
     * the game's armour materials also have an enchantment value, an equip sound and a repair
     * ingredient, none of which this stub provides.
     */
    private record Material(String name, int durabilityMultiplier, int[] defense, float toughness, float knockback)
            implements ArmorMaterial {
        private static int index(EquipmentSlot slot) {
            return switch (slot) {
                case FEET -> 0;
                case LEGS -> 1;
                case CHEST -> 2;
                default -> 3;
            };
        }

        @Override
        public String m_6082_() {
            return name;
        }

        @Override
        public float m_6651_() {
            return toughness;
        }

        @Override
        public float m_6649_() {
            return knockback;
        }

        @Override
        public int standInDefense(EquipmentSlot slot) {
            return defense[index(slot)];
        }

        @Override
        public int standInDurability(EquipmentSlot slot) {
            return new int[]{13, 15, 16, 11}[index(slot)] * durabilityMultiplier;
        }
    }
}
