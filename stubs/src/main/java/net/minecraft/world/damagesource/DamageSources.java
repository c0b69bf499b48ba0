// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/** Factories of damage sources, with the damage types looked up in the level's DAMAGE_TYPE registry. */
public class DamageSources {
    private final RegistryAccess registryAccess;
    private final Map<ResourceKey<DamageType>, Holder<DamageType>> holders = new ConcurrentHashMap<>();

    public DamageSources(RegistryAccess registryAccess) {
        this.registryAccess = registryAccess;
    }

    /** The registry holder; a vanilla type missing from the registry falls back to a direct holder. */
    public Holder<DamageType> standInHolder(ResourceKey<DamageType> key) {
        Holder<DamageType> cached = holders.get(key);
        if (cached != null) return cached;
        Holder<DamageType> holder;
        try {
            holder = registryAccess.<DamageType>m_175515_(Registries.f_268580_).m_246971_(key);
        } catch (RuntimeException e) {
            DamageType vanilla = DamageTypes.standInVanilla().get(key);
            if (vanilla == null) throw e;
            holder = new Direct(key, vanilla);
        }
        holders.put(key, holder);
        return holder;
    }

    public DamageSource source(ResourceKey<DamageType> key) { return new DamageSource(standInHolder(key)); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity entity) { return new DamageSource(standInHolder(key), entity); }
    public DamageSource source(ResourceKey<DamageType> key, @Nullable Entity direct, @Nullable Entity causing) {
        return new DamageSource(standInHolder(key), direct, causing);
    }

    public DamageSource m_269075_(Player player) { return source(DamageTypes.f_268566_, player); }
    public DamageSource mobAttack(LivingEntity mob) { return source(DamageTypes.f_268464_, mob); }
    public DamageSource inFire() { return source(DamageTypes.IN_FIRE); }
    public DamageSource onFire() { return source(DamageTypes.ON_FIRE); }
    public DamageSource lava() { return source(DamageTypes.LAVA); }
    public DamageSource inWall() { return source(DamageTypes.f_268450_); }
    public DamageSource drown() { return source(DamageTypes.f_268722_); }
    public DamageSource starve() { return source(DamageTypes.f_268441_); }
    public DamageSource fall() { return source(DamageTypes.f_268671_); }
    public DamageSource fellOutOfWorld() { return source(DamageTypes.f_268724_); }
    public DamageSource generic() { return source(DamageTypes.GENERIC); }
    public DamageSource magic() { return source(DamageTypes.f_268515_); }
    public DamageSource wither() { return source(DamageTypes.f_268493_); }
    public DamageSource arrow(Entity arrow, @Nullable Entity owner) { return source(DamageTypes.ARROW, arrow, owner); }
    public DamageSource trident(Entity trident, @Nullable Entity owner) { return source(DamageTypes.TRIDENT, trident, owner); }

    /**
     * Unlike Minecraft's direct holder, which has no key, this one reports its key, so key and tag
     * checks on such sources can still match.
     */
    private record Direct(ResourceKey<DamageType> key, DamageType value) implements Holder<DamageType> {
        public DamageType m_203334_() { return value; }
        public Optional<ResourceKey<DamageType>> m_203543_() { return Optional.of(key); }
    }
}
