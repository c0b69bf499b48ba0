/*
 * Adds a body status button to the inventory screen after each screen initialization, but only
 * when synced anatomy is enabled. The button is placed relative to the screen's GUI origin, at
 * fixed offsets of 73 and 27 plus the configured X and Y offsets.
 */
package com.obvilin.fleshbone.client;

import com.obvilin.fleshbone.config.FleshBoneClientConfig;

import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood", value = Dist.CLIENT)
public final class ClientScreenEvents {
    private ClientScreenEvents() {
    }

    @SubscribeEvent
    public static void screenInit(ScreenEvent.Init.Post event) {
        if (event.getScreen() instanceof InventoryScreen inventory) {
            // The check is repeated on every init, so a screen opened before the first anatomy
            // sync gets no button until it is initialized again.
            if (!ClientBodyState.anatomyEnabled()) {
                return;
            }
            // Example: with a GUI left of 100, a GUI top of 50 and both config offsets at 0, the
            // button sits at (173, 77).
            event.addListener(new InventoryBodyStatusButton(
                    inventory.getGuiLeft() + 73 + FleshBoneClientConfig.INVENTORY_BUTTON_X_OFFSET.get(),
                    inventory.getGuiTop() + 27 + FleshBoneClientConfig.INVENTORY_BUTTON_Y_OFFSET.get()
            ));
        }
    }
}
