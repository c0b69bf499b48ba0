// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously (new CapabilityToken<X>(){}) so that X can be read back. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type superType = getClass().getGenericSuperclass();
        if (superType instanceof ParameterizedType p) {
            Type arg = p.getActualTypeArguments()[0];
            if (arg instanceof ParameterizedType pa) {
                arg = pa.getRawType();
            }
            if (arg instanceof Class<?> c) {
                return c.getName();
            }
        }
        throw new IllegalStateException("CapabilityToken must be an anonymous subclass with a concrete type argument: " + getClass());
    }
}
