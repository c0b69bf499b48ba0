// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.damagesource;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.annotation.Nullable;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagMembers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public class DamageSource {
    private static final Map<String, TagKey<DamageType>> VANILLA_TAGS = new ConcurrentHashMap<>();
    private final Holder<DamageType> type;
    @Nullable private final Entity causingEntity;
    @Nullable private final Entity directEntity;
    @Nullable private final Vec3 damageSourcePosition;

    private DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing, @Nullable Vec3 pos) {
        this.type = type;
        this.directEntity = direct;
        this.causingEntity = causing;
        this.damageSourcePosition = pos;
    }

    public DamageSource(Holder<DamageType> type, @Nullable Entity direct, @Nullable Entity causing) { this(type, direct, causing, null); }
    public DamageSource(Holder<DamageType> type, Vec3 pos) { this(type, null, null, pos); }
    public DamageSource(Holder<DamageType> type, @Nullable Entity entity) { this(type, entity, entity); }
    public DamageSource(Holder<DamageType> type) { this(type, null, null); }

    public Holder<DamageType> m_269150_() { return type; }

    /** Stand-in: the DamageType value (type()). */
    public DamageType type() { return type.m_203334_(); }

    public String getMsgId() { return type().f_268677_(); }

    public float getFoodExhaustion() { return type().f_268550_(); }

    @Nullable
    public ResourceLocation standInTypeId() { return type.m_203543_().map(ResourceKey::m_135782_).orElse(null); }

    public boolean m_269533_(TagKey<DamageType> tag) {
        ResourceLocation id = standInTypeId();
        // Minecraft answers this from the tags bound to the registry holder; this stub checks
        // TagMembers and the fixed vanilla table in DamageTypes instead, and a holder with no
        // resource key is never tagged.
        return id != null && (TagMembers.contains(tag, id) || DamageTypes.standInVanillaTagged(tag, id));
    }

    /** Stand-in: is(minecraft:<path> damage type tag). */
    public boolean standInIsTagged(String vanillaTagPath) {
        return m_269533_(VANILLA_TAGS.computeIfAbsent(vanillaTagPath,
            p -> TagKey.m_203882_(Registries.f_268580_, new ResourceLocation("minecraft", p))));
    }

    public boolean m_276093_(ResourceKey<DamageType> key) {
        return type.m_203543_().map(k -> k.equals(key)).orElse(false);
    }

    @Nullable
    public Vec3 m_7270_() {
        if (damageSourcePosition != null) return damageSourcePosition;
        return directEntity != null ? directEntity.m_20182_() : null;
    }

    @Nullable public Entity m_7639_() { return causingEntity; }
    @Nullable public Entity m_7640_() { return directEntity; }

    public boolean isCreativePlayer() { return causingEntity instanceof Player p && p.m_150110_().f_35937_; }

    @Override
    public String toString() { return "DamageSource (" + getMsgId() + ")"; }
}
