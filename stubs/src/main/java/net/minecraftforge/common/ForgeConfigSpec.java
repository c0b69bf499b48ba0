// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import net.minecraftforge.fml.config.IConfigSpec;

import org.jetbrains.annotations.Nullable;

/**
 * A tree of typed, commented, validated settings. Values read the config data the spec was given
 * (the mod's TOML file once ConfigTracker loaded it) and fall back to their defaults before that.
 */
public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Config spec;
    private final Map<List<String>, String> levelComments;
    private final List<ConfigValue<?>> values;
    private volatile CommentedConfig childConfig;

    private ForgeConfigSpec(Config spec, Map<List<String>, String> levelComments, List<ConfigValue<?>> values) {
        this.spec = spec;
        this.levelComments = levelComments;
        this.values = values;
    }

    /** Path -> ValueSpec; sections are sub-configs. */
    public UnmodifiableConfig getSpec() {
        return spec.unmodifiable();
    }

    /** Writes the current values to the config file (nothing before the file was loaded). */
    public void save() {
        // Before any config is loaded this does nothing, unlike Forge, whose save fails a null
        // check when no config object is assigned.
        if (childConfig instanceof FileConfig file) {
            file.save();
        }
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    @Override
    public void acceptConfig(CommentedConfig data) {
        // The data is only stored here, unlike Forge, which also checks it against the spec and,
        // when it does not match, corrects it and saves it if it is a file config.
        childConfig = data;
    }

    @Override
    public synchronized int correct(CommentedConfig data) {
        int fixes = removeUnknown(spec, data);
        for (ConfigValue<?> value : values) {
            ValueSpec valueSpec = spec.get(value.path);
            Object current = data.get(value.path);
            Object fixed = valueSpec.correct(current);
            if (fixed != current) {
                data.set(value.path, fixed);
                fixes++;
            }
            if (valueSpec.getComment() != null) {
                data.setComment(value.path, valueSpec.getComment());
            }
        }
        levelComments.forEach((path, comment) -> {
            if (data.get(path) instanceof Config) {
                data.setComment(path, comment);
            }
        });
        return fixes;
    }

    // Entries the spec does not know (or of the wrong shape: value vs. section) are dropped.
    private static int removeUnknown(UnmodifiableConfig specLevel, Config dataLevel) {
        int removed = 0;
        for (String key : new ArrayList<>(dataLevel.valueMap().keySet())) {
            Object specEntry = specLevel.valueMap().get(key);
            Object dataEntry = dataLevel.valueMap().get(key);
            if (specEntry == null || (specEntry instanceof Config) != (dataEntry instanceof Config)) {
                dataLevel.remove(Collections.singletonList(key));
                removed++;
            } else if (specEntry instanceof Config sub) {
                removed += removeUnknown(sub, (Config) dataEntry);
            }
        }
        return removed;
    }

    // Values set before any file was loaded go to in-memory data holding the defaults.
    private synchronized CommentedConfig data() {
        if (childConfig == null) {
            CommentedConfig memory = CommentedConfig.inMemory();
            correct(memory);
            childConfig = memory;
        }
        return childConfig;
    }

    public static class Builder {
        private final Config storage = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> comment = new ArrayList<>();

        public Builder() {
        }

        /** Attaches to the next define or push. */
        public Builder comment(String text) {
            comment.add(text);
            return this;
        }

        public Builder push(String path) {
            List<String> split = split(path);
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(split);
            if (!comment.isEmpty()) {
                levelComments.put(List.copyOf(full), String.join("\n", comment));
                comment.clear();
            }
            currentPath.addAll(split);
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalArgumentException("Attempted to pop more sections than were pushed");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(path, () -> defaultValue, o -> o instanceof Boolean, null, null, BooleanValue::new);
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            Range<Integer> range = new Range<>(Integer.class, min, max);
            return add(path, () -> defaultValue, range::test, range, null, IntValue::new);
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            Range<Double> range = new Range<>(Double.class, min, max);
            return add(path, () -> defaultValue, range::test, range, null, DoubleValue::new);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Predicate<Object> elementValidator) {
            Predicate<Object> validator = o -> o instanceof List<?> list && list.stream().allMatch(elementValidator);
            return add(path, () -> defaultValue, validator, null, elementValidator, ConfigValue::new);
        }

        private <V extends ConfigValue<?>> V add(String name, Supplier<?> defaultSupplier, Predicate<Object> validator,
                @Nullable Range<?> range, @Nullable Predicate<Object> elementValidator,
                BiFunction<List<String>, Supplier<?>, ? extends ConfigValue<?>> factory) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(split(name));
            if (storage.contains(path)) {
                throw new IllegalArgumentException("Config value already defined: " + String.join(".", path));
            }
            List<String> lines = new ArrayList<>(comment);
            comment.clear();
            if (range != null) {
                lines.add("Range: " + range);
            }
            String text = lines.isEmpty() ? null : String.join("\n", lines);
            storage.set(path, new ValueSpec(defaultSupplier, validator, text, range, elementValidator));
            @SuppressWarnings("unchecked")
            V value = (V) factory.apply(List.copyOf(path), defaultSupplier);
            values.add(value);
            return value;
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec built = new ForgeConfigSpec(storage, Map.copyOf(levelComments), List.copyOf(values));
            values.forEach(v -> v.spec = built);
            return built;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    public static class ValueSpec {
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        private final String comment;
        private final Range<?> range;
        private final Predicate<Object> elementValidator;

        private ValueSpec(Supplier<?> defaultSupplier, Predicate<Object> validator, @Nullable String comment,
                @Nullable Range<?> range, @Nullable Predicate<Object> elementValidator) {
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.comment = comment;
            this.range = range;
            this.elementValidator = elementValidator;
        }

        /** The define's comment lines, plus a "Range: ..." line for ranged values. */
        @Nullable
        public String getComment() {
            return comment;
        }

        @Nullable
        public Range<?> getRange() {
            return range;
        }

        public boolean needsWorldRestart() {
            // This is always false in this stub, whose builder has no way to flag a value; in
            // Forge this returns the flag set through the builder's worldRestart().
            return false;
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        public Object getDefault() {
            return defaultSupplier.get();
        }

        /** The value itself when valid, otherwise a corrected value (clamped into range, filtered list, default). */
        public Object correct(@Nullable Object value) {
            if (value == null) {
                return getDefault();
            }
            if (range != null) {
                return range.correct(value, getDefault());
            }
            if (elementValidator != null) {
                if (!(value instanceof List<?> list)) {
                    return getDefault();
                }
                List<Object> kept = new ArrayList<>();
                for (Object element : list) {
                    if (elementValidator.test(element)) {
                        kept.add(element);
                    }
                }
                return kept.size() == list.size() ? value : kept;
            }
            return validator.test(value) ? value : getDefault();
        }
    }

    public static class Range<V extends Comparable<? super V>> {
        private final Class<V> clazz;
        private final V min;
        private final V max;

        private Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        public Class<? extends V> getClazz() {
            return clazz;
        }

        public boolean test(Object value) {
            if (!clazz.isInstance(value)) {
                return false;
            }
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }

        /** Numbers of another type are converted first; out-of-range values are clamped. */
        public Object correct(Object value, Object defaultValue) {
            Object v = value;
            if (v instanceof Number n && !clazz.isInstance(v)) {
                if (clazz == Double.class) {
                    v = n.doubleValue();
                } else if (clazz == Integer.class && n.doubleValue() == Math.rint(n.doubleValue())) {
                    v = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, n.longValue()));
                }
            }
            if (!clazz.isInstance(v)) {
                return defaultValue;
            }
            V c = clazz.cast(v);
            if (c.compareTo(min) < 0) {
                return min;
            }
            if (c.compareTo(max) > 0) {
                return max;
            }
            return v;
        }

        @Override
        public String toString() {
            if (max.equals(Integer.MAX_VALUE) || max.equals(Double.MAX_VALUE)) {
                return "> " + min;
            }
            if (min.equals(Integer.MIN_VALUE) || min.equals(-Double.MAX_VALUE)) {
                return "< " + max;
            }
            return min + " ~ " + max;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<?> defaultSupplier;
        ForgeConfigSpec spec;

        ConfigValue(List<String> path, Supplier<?> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        /** The loaded (or set) value; the default before the config was loaded. */
        @Override
        public T get() {
            // A value whose spec has not been built yet gives its default here, unlike Forge,
            // which throws when the spec is missing.
            CommentedConfig data = spec == null ? null : spec.childConfig;
            Object raw = data == null ? null : data.get(path);
            return raw == null ? getDefault() : convert(raw);
        }

        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        @SuppressWarnings("unchecked")
        public T getDefault() {
            return (T) defaultSupplier.get();
        }

        public void set(T value) {
            // With no config loaded, this stub builds in-memory data holding the defaults and
            // writes to it, unlike Forge, which throws when no config object is assigned.
            spec().data().set(path, value);
        }

        public void save() {
            spec().save();
        }

        private ForgeConfigSpec spec() {
            if (spec == null) {
                throw new IllegalStateException("Config value " + String.join(".", path) + " used before its spec was built");
            }
            return spec;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<?> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<?> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        Integer convert(Object raw) {
            return raw instanceof Number n ? n.intValue() : getDefault();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<?> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        Double convert(Object raw) {
            return raw instanceof Number n ? n.doubleValue() : getDefault();
        }
    }
}
