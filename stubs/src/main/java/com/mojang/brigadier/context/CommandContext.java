// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package com.mojang.brigadier.context;

import java.util.Map;

public class CommandContext<S> {
    private final S source;
    private final String input;
    private final Map<String, Object> arguments;

    public CommandContext(S source, String input, Map<String, Object> arguments) {
        this.source = source;
        this.input = input;
        this.arguments = arguments;
    }

    public S getSource() { return source; }

    public String getInput() { return input; }

    public <V> V getArgument(String name, Class<V> clazz) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "' exists on this command");
        Class<?> boxed = clazz.isPrimitive() ? boxed(clazz) : clazz;
        if (!boxed.isInstance(value)) {
            throw new IllegalArgumentException("Argument '" + name + "' is defined as " + value.getClass().getSimpleName()
                    + ", not " + clazz);
        }
        @SuppressWarnings("unchecked") V result = (V) value;
        return result;
    }

    private static Class<?> boxed(Class<?> primitive) {
        if (primitive == double.class) return Double.class;
        if (primitive == int.class) return Integer.class;
        if (primitive == float.class) return Float.class;
        if (primitive == long.class) return Long.class;
        if (primitive == boolean.class) return Boolean.class;
        // Only five primitives are mapped here, so asking for byte, short or char always throws,
        // unlike Brigadier, which maps every primitive to its wrapper.
        return primitive;
    }
}
