// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import net.minecraftforge.client.settings.IKeyConflictContext;

/** A key binding: held state plus a count of presses not yet consumed. */
public class KeyMapping implements Comparable<KeyMapping> {
    private final String name;
    private final String category;
    private final InputConstants.Type type;
    private final int keyCode;
    private final IKeyConflictContext conflictContext;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, IKeyConflictContext conflictContext, InputConstants.Type type, int keyCode, String category) {
        this.name = name;
        this.conflictContext = conflictContext;
        this.type = type;
        this.keyCode = keyCode;
        this.category = category;
    }

    public boolean m_90857_() {
        return down;
    }

    public boolean isDown() {
        return m_90857_();
    }

    public boolean m_90859_() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean m_90832_(int keyCode, int scanCode) {
        return type == InputConstants.Type.KEYSYM ? keyCode != -1 && keyCode == this.keyCode : scanCode == this.keyCode;
    }

    /** Stand-in: the key goes down (counts one click). */
    public void standInPress() {
        down = true;
        clickCount++;
    }

    /** Stand-in: the key is released. */
    public void standInRelease() {
        down = false;
    }

    public String standInName() {
        return name;
    }

    @Override
    public int compareTo(KeyMapping other) {
        int byCategory = category.compareTo(other.category);
        return byCategory != 0 ? byCategory : name.compareTo(other.name);
    }
}
