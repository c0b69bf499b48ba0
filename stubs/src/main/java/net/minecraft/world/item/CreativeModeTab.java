// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.ItemLike;

/** Plain data: title, icon, the generator of the listed items, the tabs it sits after. */
public class CreativeModeTab {
    private final Component title;
    private final Supplier<ItemStack> icon;
    private final DisplayItemsGenerator generator;
    private final List<ResourceKey<CreativeModeTab>> tabsBefore;

    private CreativeModeTab(Builder builder) {
        this.title = builder.title;
        this.icon = builder.icon;
        this.generator = builder.generator;
        this.tabsBefore = List.copyOf(builder.tabsBefore);
    }

    public static CreativeModeTab.Builder builder() {
        return new Builder();
    }

    public Component m_40786_() {
        return title;
    }

    public ItemStack m_40787_() {
        // Calls the supplier on every call, while vanilla calls it once and keeps the stack.
        return icon.get();
    }

    public List<ResourceKey<CreativeModeTab>> standInTabsBefore() {
        return tabsBefore;
    }

    /** Runs the generator and returns the stacks it lists. */
    public List<ItemStack> standInDisplayItems() {
        List<ItemStack> items = new ArrayList<>();
        // Duplicate items are listed twice here, where vanilla throws, and the parameters hold
        // nothing, where vanilla's hold the enabled features and the operator flag.
        generator.m_257865_(new ItemDisplayParameters(), like -> items.add(new ItemStack(like)));
        return items;
    }

    public static class Builder {
        private Component title = Component.m_237119_();
        private Supplier<ItemStack> icon = () -> ItemStack.f_41583_;
        private DisplayItemsGenerator generator = (parameters, output) -> { };
        private final List<ResourceKey<CreativeModeTab>> tabsBefore = new ArrayList<>();

        public Builder m_257941_(Component title) {
            this.title = title;
            return this;
        }

        public Builder m_257737_(Supplier<ItemStack> icon) {
            this.icon = icon;
            return this;
        }

        public Builder m_257501_(DisplayItemsGenerator generator) {
            this.generator = generator;
            return this;
        }

        @SafeVarargs
        public final Builder withTabsBefore(ResourceKey<CreativeModeTab>... tabs) {
            tabsBefore.addAll(List.of(tabs));
            return this;
        }

        public CreativeModeTab m_257652_() {
            return new CreativeModeTab(this);
        }
    }

    @FunctionalInterface
    public interface DisplayItemsGenerator {
        void m_257865_(ItemDisplayParameters parameters, Output output);
    }

    public static class ItemDisplayParameters {
    }

    @FunctionalInterface
    public interface Output {
        /** accept(item) */
        void m_246326_(ItemLike item);
    }
}
