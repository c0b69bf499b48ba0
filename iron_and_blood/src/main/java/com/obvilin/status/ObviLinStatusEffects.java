/*
 * Registers the wounded and bleeding harmful effects on one deferred register. It also redirects
 * saved flesh_and_bone entries of the same names to the current effects when Forge reports them as
 * missing.
 */
package com.obvilin.status;

import net.minecraft.world.effect.MobEffect;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.MissingMappingsEvent;
import net.minecraftforge.registries.RegistryObject;

public final class ObviLinStatusEffects {
    /**
     * EFFECTS must stay above the effect fields, because static initialisation runs in text order.
     */
    public static final DeferredRegister<MobEffect> EFFECTS =
            DeferredRegister.create(ForgeRegistries.MOB_EFFECTS, "iron_and_blood");

    /**
     * The supplier defers construction until Forge fires registration, so no effect is created
     * when the class loads.
     */
    public static final RegistryObject<MobEffect> WOUNDED =
            EFFECTS.register("wounded", () -> new ObviLinStatusEffect(0x7A2525));

    public static final RegistryObject<MobEffect> BLEEDING =
            EFFECTS.register("bleeding", () -> new ObviLinStatusEffect(0xA20F22));

    private ObviLinStatusEffects() {
    }

    // Remaps effects saved under the old "flesh_and_bone" namespace.
    public static void remapFleshBoneEffects(MissingMappingsEvent event) {
        for (MissingMappingsEvent.Mapping<MobEffect> mapping :
                event.getMappings(ForgeRegistries.Keys.MOB_EFFECTS, "flesh_and_bone")) {
            // Entries are matched on the key's m_135815_ string, so only identical names are
            // remapped.
            switch (mapping.getKey().m_135815_()) {
                case "wounded" -> mapping.remap(WOUNDED.get());
                case "bleeding" -> mapping.remap(BLEEDING.get());
                // Any other missing entry is left untouched here.
                default -> {
                }
            }
        }
    }
}
