// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.KeyConflictContext;

public class Options {
    public boolean f_92062_;
    public final KeyMapping f_92092_ = new KeyMapping("key.inventory", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM, 69, "key.categories.inventory");
    public final KeyMapping f_92095_ = new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, "key.categories.gameplay");
    /** Mapped name of f_92095_ (same object). */
    public final KeyMapping keyUse = f_92095_;
    private final java.util.List<KeyMapping> modKeyMappings = new java.util.ArrayList<>();

    /** Stand-in: a key mapping registered by a mod (RegisterKeyMappingsEvent) joins the options. */
    public void standInAddKeyMapping(KeyMapping key) {
        modKeyMappings.add(key);
    }

    public java.util.List<KeyMapping> standInKeyMappings() {
        return modKeyMappings;
    }
}
