// Stand-in for the host (Minecraft/Forge), not the game: written from the mod's calls.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.damagesource.DamageType;

public interface DamageTypeTags {
    /** IS_EXPLOSION (the mod's isExplosionDamage tests it) */
    TagKey<DamageType> f_268415_ = create("is_explosion");
    /** BYPASSES_ARMOR */
    TagKey<DamageType> f_268490_ = create("bypasses_armor");
    /** IS_PROJECTILE (the other tag excluded from melee contact) */
    TagKey<DamageType> f_268524_ = create("is_projectile");
    /** IS_FIRE (the mod's fire branch tests it) */
    TagKey<DamageType> f_268745_ = create("is_fire");
    /** BYPASSES_SHIELD */
    TagKey<DamageType> f_276146_ = create("bypasses_shield");

    private static TagKey<DamageType> create(String name) {
        return TagKey.m_203882_(Registries.f_268580_, new ResourceLocation(name));
    }
}
