// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.world.entity;

import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.tags.TagMembers;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.IronGolem;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.entity.animal.horse.AbstractHorse;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.AbstractSkeleton;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.Slime;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Registers a small set of entity types in the Forge entity-type registry as the class loads, each
 * with a factory, a size, fire immunity and attribute base values. m_20615_ builds an entity
 * through the factory. Tag checks and description ids come from the registry key, falling back to
 * the id set at registration.
 */
public class EntityType<T extends Entity> {
    public static final EntityType<?> f_20496_ = register("wither", monster(), 0.9F, 3.5F, true, Map.of(
        Attributes.f_22276_, 300.0, Attributes.f_22279_, 0.6, Attributes.f_22284_, 4.0, Attributes.FOLLOW_RANGE, 40.0));
    public static final EntityType<?> f_20498_ = register("wither_skull",
        (EntityType<Projectile> t, Level l) -> new Projectile(t, l) {}, 0.3125F, 0.3125F, false, Map.of());
    public static final EntityType<Zombie> f_20501_ = register("zombie", Zombie::new, 0.6F, 1.95F, false, Map.of());
    public static final EntityType<Pig> f_20510_ = register("pig", Pig::new, 0.9F, 0.9F, false, Map.of());
    public static final EntityType<?> f_20565_ = register("ender_dragon", monster(), 16.0F, 8.0F, true, Map.of(
        Attributes.f_22276_, 200.0));
    public static final EntityType<?> f_217015_ = register("warden", monster(), 0.9F, 2.9F, true, Map.of(
        Attributes.f_22276_, 500.0, Attributes.f_22279_, 0.3, Attributes.KNOCKBACK_RESISTANCE, 1.0, Attributes.f_22281_, 30.0));
    // Stand-in internal types, so the stand-in (and its driver) can make these entities.
    public static final EntityType<Player> PLAYER = register("player", (t, l) -> null, 0.6F, 1.8F, false, Map.of());
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F, false, Map.of());
    public static final EntityType<AbstractArrow> ARROW = register("arrow",
        (EntityType<AbstractArrow> t, Level l) -> new AbstractArrow(t, l) {}, 0.5F, 0.5F, false, Map.of());
    public static final EntityType<ThrownTrident> TRIDENT = register("trident", ThrownTrident::new, 0.5F, 0.5F, false, Map.of());
    public static final EntityType<AreaEffectCloud> AREA_EFFECT_CLOUD = register("area_effect_cloud", AreaEffectCloud::new, 6.0F, 0.5F, true, Map.of());
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4F, 2.7F, false, Map.of());
    public static final EntityType<Slime> SLIME = register("slime", Slime::new, 2.04F, 2.04F, false, Map.of());
    public static final EntityType<AbstractHorse> HORSE = register("horse",
        (EntityType<AbstractHorse> t, Level l) -> new AbstractHorse(t, l) {
            @Override public boolean m_7482_() { return true; }
        }, 1.3964844F, 1.6F, false, Map.of());
    public static final EntityType<AbstractSkeleton> SKELETON = register("skeleton",
        (EntityType<AbstractSkeleton> t, Level l) -> new AbstractSkeleton(t, l) {}, 0.6F, 1.99F, false, Map.of());

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final boolean fireImmune;
    private final Map<Attribute, Double> attributeBases;
    @Nullable private ResourceLocation id;

    public EntityType(EntityFactory<T> factory, float width, float height, boolean fireImmune, Map<Attribute, Double> attributeBases) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.fireImmune = fireImmune;
        this.attributeBases = new LinkedHashMap<>(attributeBases);
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityFactory<T> factory, float w, float h,
                                                             boolean fireImmune, Map<Attribute, Double> bases) {
        EntityType<T> type = new EntityType<>(factory, w, h, fireImmune, bases);
        type.id = new ResourceLocation("minecraft", name);
        ForgeRegistries.ENTITY_TYPES.register(type.id, type);
        return type;
    }

    /**
     * The wither, ender_dragon and warden types build a plain anonymous Monster here, so none of
     * those creatures' own behavior exists in this stub.
     */
    private static EntityFactory<Monster> monster() {
        return (t, l) -> new Monster(t, l) {};
    }

    @Nullable
    public static ResourceLocation m_20613_(EntityType<?> type) {
        ResourceLocation key = ForgeRegistries.ENTITY_TYPES.getKey(type);
        return key != null ? key : type.id;
    }

    @Nullable
    public T m_20615_(Level level) { return factory.create(this, level); }

    public boolean m_204039_(TagKey<EntityType<?>> tag) {
        ResourceLocation key = m_20613_(this);
        return key != null && TagMembers.contains(tag, key);
    }

    public float getWidth() { return width; }
    public float getHeight() { return height; }
    public boolean fireImmune() { return fireImmune; }

    /** Stand-in: attribute base values this type sets over its class defaults. */
    public Map<Attribute, Double> standInAttributeBases() { return attributeBases; }

    public String getDescriptionId() {
        ResourceLocation key = m_20613_(this);
        return key == null ? "entity.unregistered" : "entity." + key.m_135827_() + "." + key.m_135815_();
    }

    @Override
    public String toString() { return String.valueOf(m_20613_(this)); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        @Nullable T create(EntityType<T> type, Level level);
    }
}
