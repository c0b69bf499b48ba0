// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common;

public final class ToolActions {
    public static final ToolAction SHIELD_BLOCK = ToolAction.get("shield_block");

    private ToolActions() {
    }
}
