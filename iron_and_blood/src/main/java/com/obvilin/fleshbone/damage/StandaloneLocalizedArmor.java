/*
 * Replaces whole-body armor reduction with the reduction from the armor that covers one body part.
 * A highest-priority hurt handler stores, for each entity, the source object, the m_46467_ time
 * and the damage before armor. Later, resolve is called with the damage event and a chosen
 * BodyPart; it takes that snapshot out and recomputes armor from that slot's item plus a share of
 * horse armor. discard drops a pending snapshot when no resolve follows.
 */
package com.obvilin.fleshbone.damage;

import com.obvilin.combat.ArmorRegion;
import com.obvilin.combat.HorseArmorResolver;
import com.obvilin.fleshbone.anatomy.BodyPart;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.damagesource.CombatRules;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "iron_and_blood")
public final class StandaloneLocalizedArmor {
    /**
     * Weak keys let entries for unreachable entities disappear; each entity holds at most one
     * snapshot, and a later hurt event replaces an unresolved one.
     */
    private static final Map<LivingEntity, Snapshot> SNAPSHOTS = new WeakHashMap<>();

    private StandaloneLocalizedArmor() {
    }

    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void livingHurt(LivingHurtEvent event) {
        // Skips when m_9236_().f_46443_ is set or the amount is not positive; the negated
        // comparison also rejects NaN.
        if (event.getEntity().m_9236_().f_46443_ || !(event.getAmount() > 0.0F)) return;
        SNAPSHOTS.put(event.getEntity(), new Snapshot(event.getSource(), event.getEntity().m_9236_().m_46467_(), event.getAmount()));
    }

    /** Returns the damage after applying only the armor that covers the given body part. */
    public static float resolve(LivingDamageEvent event, BodyPart part) {
        LivingEntity target = event.getEntity();
        DamageSource source = event.getSource();
        // Removed before any check, so a snapshot is used up even when it is rejected.
        Snapshot snapshot = SNAPSHOTS.remove(target);
        // With no snapshot, a different source object or a different time, a source tagged
        // DamageTypeTags.f_268490_, or a non-positive amount, the event amount is returned
        // unchanged.
        if (snapshot == null || !snapshot.matches(source, target.m_9236_().m_46467_())
                || source.m_269533_(DamageTypeTags.f_268490_) || event.getAmount() <= 0.0F) {
            return event.getAmount();
        }

        float raw = snapshot.preArmorDamage;
        float totalArmor = (float) Math.max(0D, target.m_21133_(Attributes.f_22284_));
        float totalToughness = (float) Math.max(0D, target.m_21133_(Attributes.f_22285_));
        // The ratio of the event amount to vanilla's armor result keeps reductions
        // applied outside the armor stage.
        float vanillaAfterArmor = CombatRules.m_19272_(raw, totalArmor, totalToughness);
        // Example: raw 10 gives vanillaAfterArmor 6 but the event carries 3, so the multiplier is
        // 0.5; a near-zero armor result uses 1 instead, so nothing is divided by it.
        double nonArmorMultiplier = vanillaAfterArmor <= 0.000001F ? 1D
                : Math.max(0D, event.getAmount() / vanillaAfterArmor);

        EquipmentSlot slot = slot(part);
        ItemStack armor = target.m_6844_(slot);
        float localArmor = (float) attribute(armor, slot, Attributes.f_22284_);
        float localToughness = (float) attribute(armor, slot, Attributes.f_22285_);
        // Each BodyPart name must also exist in ArmorRegion, or valueOf throws.
        localArmor += (float) (HorseArmorResolver.vanillaArmorAttributeContribution(target)
                * HorseArmorResolver.coverage(ArmorRegion.valueOf(part.name())));

        float localized = CombatRules.m_19272_(raw, Math.max(0F, localArmor), Math.max(0F, localToughness));
        // Localized 8 times 0.5 gives 4; the result is clamped to between 0 and raw, so it never
        // exceeds the pre-armor damage.
        return (float) Math.max(0D, Math.min(raw, localized * nonArmorMultiplier));
    }

    public static void discard(LivingEntity target) {
        SNAPSHOTS.remove(target);
    }

    /**
     * Sums only the ADDITION modifiers the item grants in that slot; other operations are ignored,
     * and an item with no such modifiers gives 0.
     */
    private static double attribute(ItemStack stack, EquipmentSlot slot, Attribute attribute) {
        double value = 0D;
        for (AttributeModifier modifier : stack.m_41638_(slot).get(attribute)) {
            if (modifier.m_22217_() == AttributeModifier.Operation.ADDITION) value += modifier.m_22218_();
        }
        return value;
    }

    private static EquipmentSlot slot(BodyPart part) {
        return switch (part) {
            case HEAD -> EquipmentSlot.HEAD;
            case TORSO, LEFT_ARM, RIGHT_ARM -> EquipmentSlot.CHEST;
            case LEFT_LEG, RIGHT_LEG -> EquipmentSlot.LEGS;
        };
    }

    private record Snapshot(DamageSource source, long gameTime, float preArmorDamage) {
        /** Use reference identity and the same-tick invariant rather than payload equality. */
        private boolean matches(DamageSource current, long now) {
            return this.source == current && this.gameTime == now;
        }
    }
}
