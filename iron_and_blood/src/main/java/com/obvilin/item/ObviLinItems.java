/*
 * Registers the mod's three medical items, an icon-only item and one creative tab under the
 * iron_and_blood namespace through deferred registers. It also remaps missing item ids from the
 * flesh_and_bone namespace onto the matching medical items. The tab's icon and contents are
 * suppliers that read the RegistryObjects only when called, so they resolve the items after
 * registration rather than while the class loads.
 */
package com.obvilin.item;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

public final class ObviLinItems {

    public static final DeferredRegister<Item> ITEMS = DeferredRegister
            .create(Registries.f_256913_, "iron_and_blood");
    public static final DeferredRegister<CreativeModeTab> TABS = DeferredRegister
            .create(Registries.f_279569_, "iron_and_blood");

    /**
     * The last argument is the use duration handed to ObviLinMedicalItem; the bandage applies when
     * its 100 ticks of use finish.
     */
    public static final RegistryObject<Item> LINEN_BANDAGE = ITEMS.register("linen_bandage",
        () -> new ObviLinMedicalItem(new Item.Properties().m_41487_(16), MedicalTreatment.LINEN, 100));

    public static final RegistryObject<Item> LEATHER_TOURNIQUET = ITEMS.register("leather_tourniquet",
        () -> new ObviLinMedicalItem(new Item.Properties().m_41487_(1).m_41503_(12),
            MedicalTreatment.TOURNIQUET, 70));

    /**
     * The kit's 72,000 duration is long enough that its work happens during use, with
     * stabilization at 50 elapsed ticks and heal pulses every 6 after that, rather than at the end
     * of use.
     */
    public static final RegistryObject<Item> CHIRURGEONS_KIT = ITEMS.register("chirurgeons_kit",
        () -> new ObviLinMedicalItem(new Item.Properties().m_41487_(1).m_41503_(50),
            MedicalTreatment.HEALER_KIT, 72_000));

    /**
     * A plain item with no medical behaviour, used only as the tab icon and not listed in the
     * tab's contents.
     */
    public static final RegistryObject<Item> IAB_LITTLE_ICON = ITEMS.register("iab_little_icon",
            () -> new Item(new Item.Properties()));

    public static final RegistryObject<CreativeModeTab> TAB = TABS.register("iron_blood",
            () -> CreativeModeTab.builder()
                    .withTabsBefore(CreativeModeTabs.f_256797_)
                    .m_257941_(Component.m_237115_("itemGroup.iron_and_blood"))
                    .m_257737_(() -> IAB_LITTLE_ICON.get().m_7968_())
                    .m_257501_((parameters, output) -> {
                        // The tab lists the three medical items in this order.
                        output.m_246326_(LINEN_BANDAGE.get());
                        output.m_246326_(LEATHER_TOURNIQUET.get());
                        output.m_246326_(CHIRURGEONS_KIT.get());
                    })
                    .m_257652_());

    /** Maps items saved under the old "flesh_and_bone" namespace onto these items. */
    public static void remapFleshBoneItems(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<Item> mapping : event.getMappings(
                ForgeRegistries.Keys.ITEMS, "flesh_and_bone")) {
            // Only the path of each missing key is compared, so an old item maps to the new item
            // with the same path; other paths stay unmapped.
            switch (mapping.getKey().m_135815_()) {
                case "linen_bandage" -> mapping.remap(LINEN_BANDAGE.get());
                case "leather_tourniquet" -> mapping.remap(LEATHER_TOURNIQUET.get());
                case "chirurgeons_kit" -> mapping.remap(CHIRURGEONS_KIT.get());
                default -> {
                }
            }
        }
    }

    private ObviLinItems() {
    }
}
