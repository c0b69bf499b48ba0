/*
 * Defines the client key binding for wiping blood: a keyboard key that applies only in game, with
 * default key code 86, in the mod's own key category.
 */
package com.obvilin.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

public final class ObviLinKeyMappings {
    public static final KeyMapping WIPE_BLOOD = new KeyMapping(
            "key.iron_and_blood.wipe_blood",
            KeyConflictContext.IN_GAME,
            InputConstants.Type.KEYSYM,
            86, // V key
            "key.categories.iron_and_blood"
    );

    private ObviLinKeyMappings() {}
}
