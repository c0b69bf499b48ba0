// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public class I18n {
    public static boolean m_118936_(String key) {
        return Language.getInstance().has(key);
    }

    public static String m_118938_(String key, Object... args) {
        String pattern = Language.getInstance().getOrDefault(key);
        try {
            return String.format(pattern, args);
        } catch (IllegalArgumentException e) {
            return "Format error: " + pattern;
        }
    }
}
