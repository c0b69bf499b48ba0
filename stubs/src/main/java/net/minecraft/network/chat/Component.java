// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import net.minecraft.network.chat.contents.LiteralContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import org.jetbrains.annotations.Nullable;

public interface Component extends Message, FormattedText {
    /** getStyle() */
    Style m_7383_();

    /** getContents() */
    ComponentContents m_214077_();

    default ComponentContents getContents() { return m_214077_(); }

    /** getSiblings() */
    List<Component> m_7360_();

    /** The contents' text followed by every sibling's text. */
    @Override
    default String getString() {
        StringBuilder builder = new StringBuilder(m_214077_().standInText());
        for (Component sibling : m_7360_()) builder.append(sibling.getString());
        return builder.toString();
    }

    /** literal(text) */
    static MutableComponent m_237113_(String text) { return MutableComponent.create(new LiteralContents(text)); }

    /** translatable(key) */
    static MutableComponent m_237115_(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, new Object[0]));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    /** empty() */
    static MutableComponent m_237119_() { return m_237113_(""); }

    /** translatableWithFallback(key, fallback) */
    static MutableComponent m_264568_(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, new Object[0]));
    }

    /** translatableWithFallback(key, fallback, args) */
    static MutableComponent m_264642_(String key, @Nullable String fallback, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, fallback, args));
    }
}
