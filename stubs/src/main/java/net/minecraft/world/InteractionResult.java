// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;

    /** consumesAction() */
    public boolean m_19077_() {
        return this == SUCCESS || this == CONSUME;
    }
}
