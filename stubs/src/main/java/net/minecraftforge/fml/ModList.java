// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.fml;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final Set<String> loaded = ConcurrentHashMap.newKeySet();

    private ModList() {
        loaded.add("minecraft");
        loaded.add("forge");
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** Stand-in: the loader adds the loaded mod, and an installed stand-in of an optional mod adds its id. */
    public void addLoadedMod(String modId) {
        loaded.add(modId);
    }

    /** Stand-in: an uninstalled stand-in of an optional mod takes its id out again. */
    public void standInRemoveLoadedMod(String modId) {
        loaded.remove(modId);
    }
}
