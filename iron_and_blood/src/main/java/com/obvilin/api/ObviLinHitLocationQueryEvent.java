/*
 * Carries a hit's target, attacker, direct entity, direction and weapon category to listeners so
 * they can name the body part struck. The body part is the only mutable value, and it starts
 * empty.
 */
package com.obvilin.api;

import com.obvilin.combat.WeaponCategory;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.eventbus.api.Event;

import org.jetbrains.annotations.Nullable;

/**
 * Lets mob models or other integrations report which body part a hit landed on.
 *
 * <p>Handlers may set {@link #setHitBodyPart(String)}; a null value is stored as an empty string.</p>
 */
public final class ObviLinHitLocationQueryEvent extends Event {
    private final LivingEntity target;
    @Nullable
    private final LivingEntity attacker;
    /**
     * Typed as Entity, not LivingEntity, so it may be a non-living entity and may differ from
     * attacker.
     */
    @Nullable
    private final Entity directEntity;
    private final DirectionType direction;
    private final WeaponCategory weaponCategory;
    /**
     * Empty until a handler answers, so a query with no handler reads back "".
     */
    private String hitBodyPart = "";

    public ObviLinHitLocationQueryEvent(LivingEntity target,
                                          @Nullable LivingEntity attacker,
                                          @Nullable Entity directEntity,
                                          DirectionType direction,
                                          WeaponCategory weaponCategory) {
        this.target = target;
        this.attacker = attacker;
        this.directEntity = directEntity;
        this.direction = direction;
        this.weaponCategory = weaponCategory;
    }

    public LivingEntity getTarget() {
        return target;
    }

    @Nullable
    public LivingEntity getAttacker() {
        return attacker;
    }

    @Nullable
    public Entity getDirectEntity() {
        return directEntity;
    }

    public DirectionType getDirection() {
        return direction;
    }

    public WeaponCategory getWeaponCategory() {
        return weaponCategory;
    }

    public String getHitBodyPart() {
        return hitBodyPart;
    }

    /**
     * Each call overwrites the last, so when several handlers answer, the last one to run wins.
     */
    public void setHitBodyPart(String hitBodyPart) {
        this.hitBodyPart = hitBodyPart == null ? "" : hitBodyPart;
    }
}
