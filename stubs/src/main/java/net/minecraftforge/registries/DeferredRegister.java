// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/** Entries are made and registered when the registry's RegisterEvent is posted on the bus given to register(bus). */
public class DeferredRegister<T> {
    /**
     * Collects named suppliers; when a RegisterEvent for the same registry name reaches the one
     * bus it hooked, calls each supplier in order, puts the value into the ForgeRegistry and binds
     * its RegistryObject. A null value, a second bus or a later register call throws.
     */
    private record Entry<T>(RegistryObject<T> object, Supplier<? extends T> supplier) {
    }

    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean hooked;
    private boolean fired;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        ForgeRegistry.byKey(registryKey); // the registry exists from now on, so its RegisterEvent is posted
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public synchronized <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (fired) {
            throw new IllegalStateException("Cannot add entries to a DeferredRegister after its RegisterEvent fired");
        }
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    public synchronized void register(IEventBus bus) {
        if (hooked) {
            throw new IllegalStateException("A DeferredRegister can be registered to one event bus only");
        }
        hooked = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::onRegister);
    }

    private synchronized void onRegister(RegisterEvent event) {
        if (!event.getRegistryKey().m_135782_().equals(registryKey.m_135782_())) {
            return;
        }
        fired = true;
        ForgeRegistry<T> registry = ForgeRegistry.byKey(registryKey);
        for (Entry<? extends T> entry : entries) {
            add(registry, entry);
        }
    }

    private static <T, I extends T> void add(ForgeRegistry<T> registry, Entry<I> entry) {
        I value = entry.supplier().get();
        if (value == null) {
            throw new IllegalStateException("Registry supplier returned null for " + entry.object().getId());
        }
        registry.register(entry.object().getId(), value);
        entry.object().bind(value);
    }
}
