// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.brigadier;

public interface Message {
    String getString();
}
