// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface Holder<T> {
    /** value() */
    T m_203334_();

    /** unwrapKey(): the registry key, empty for a direct holder. */
    Optional<ResourceKey<T>> m_203543_();

    /** Stand-in: true when this holder's key is {@code key}. */
    default boolean is(ResourceKey<T> key) {
        return m_203543_().map(key::equals).orElse(false);
    }

    /** Stand-in: a holder with no registry key, wrapping a bare value. */
    static <T> Holder<T> direct(T value) {
        return new Holder<>() {
            @Override public T m_203334_() { return value; }

            @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.empty(); }
        };
    }

    class Reference<T> implements Holder<T> {
        private final ResourceKey<T> key;
        private final T value;

        public Reference(ResourceKey<T> key, T value) {
            this.key = key;
            this.value = value;
        }

        @Override public T m_203334_() { return value; }

        @Override public Optional<ResourceKey<T>> m_203543_() { return Optional.of(key); }

        @Override
        public boolean equals(Object o) {
            return this == o || o instanceof Reference<?> r && key.equals(r.key) && value == r.value;
        }

        @Override
        public int hashCode() { return key.hashCode(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
