/*
 * Implements the medical items. Using one on oneself or on a nearby living entity either opens a
 * body-part selection, when the localized-medicine bridge accepts the target, or starts a
 * whole-body treatment at once. Running treatments sit in a static weak map keyed by healer, each
 * holding the item, hand, target UUID and part. beginTreatment adds an entry and switches the
 * healer out of Epic Fight mode; endTreatment removes it, restores that mode and sends the client
 * an inactive state. Bandage and tourniquet apply when use finishes, while the healer's kit works
 * during use, stabilizing at 50 elapsed ticks and then pulsing heals. A use while m_6144_ holds
 * removes a dressing instead.
 */
package com.obvilin.item;

import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.api.OptionalFleshBoneMedicalBridge;
import com.obvilin.client.MedicalItemClientExtensions;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.integration.EpicFightMedicalCompat;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.network.MedicalTreatmentStatePacket;
import com.obvilin.status.ObviLinStatusManager;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Consumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public final class ObviLinMedicalItem extends Item {

    /**
     * Selection keys that clearSelection strips from the stack's tag.
     */
    private static final String PART_TAG = "ObviLinMedicalPart";
    private static final String TARGET_TAG = "ObviLinMedicalTarget";
    private static final String STABILIZED_TAG = "ObviLinMedicalStabilized";
    private static final String PULSES_TAG = "ObviLinMedicalPulses";
    /**
     * Elapsed use ticks before the healer's kit tries to stabilize.
     */
    private static final int FORMAL_STABILIZATION_TICKS = 50;
    /**
     * Ticks between heal pulses after stabilization, so pulses fall at elapsed 50, 56, 62 and so
     * on.
     */
    private static final int FORMAL_HEAL_INTERVAL_TICKS = 6;
    /**
     * Squared distance, so the target must be no more than 5 away from the healer.
     */
    private static final double MAX_ASSIST_DISTANCE_SQR = 25.0D;
    /**
     * Weak keys let entries for discarded player objects be collected; the synchronized wrapper
     * still needs explicit locking while iterating, as isApplyingBleedingPressure does.
     */
    private static final Map<Player, ActiveTreatment> ACTIVE_TREATMENTS = Collections.synchronizedMap(new WeakHashMap<>());

    private final MedicalTreatment treatment;
    private final int duration;

    public ObviLinMedicalItem(Properties properties, MedicalTreatment treatment, int duration) {
        super(properties);
        this.treatment = treatment;
        // Clamped so the use duration is never zero or negative; 0 becomes 1.
        this.duration = Math.max(1, duration);
    }

    @Override
    public void initializeClient(Consumer<IClientItemExtensions> consumer) {
        consumer.accept(MedicalItemClientExtensions.create());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player healer, InteractionHand hand) {
        ItemStack stack = healer.m_21120_(hand);
        // Any leftover selection data on the stack is dropped before each use attempt.
        clearSelection(stack);

        // When m_6144_ holds, the worst dressing is removed through the bridge instead of
        // treating, and the message reports whether one was found.
        if (healer.m_6144_()) {
            if (!level.f_46443_) {
                boolean removed = OptionalFleshBoneMedicalBridge.removeWorst(healer);
                message(healer, removed
                        ? "message.iron_and_blood.medical.dressing_removed"
                        : "message.iron_and_blood.medical.no_dressing");
                return InteractionResultHolder.m_19092_(stack, level.f_46443_);
            }
            return InteractionResultHolder.m_19092_(stack, true);
        }
        // Only the side where f_46443_ is false starts a treatment; the other side returns the
        // stack without doing anything.
        if (level.f_46443_) {
            return InteractionResultHolder.m_19096_(stack);
        }
        // Self-treatment: the healer is also the target.
        return beginOrSelect(healer, healer, hand, stack)
                ? InteractionResultHolder.m_19096_(stack)
                : InteractionResultHolder.m_19100_(stack);
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player healer,
                                     LivingEntity target, InteractionHand hand) {
        // Returns PASS while m_6144_ holds, so no treatment starts on the entity.
        if (healer.m_6144_()) {
            return InteractionResult.PASS;
        }
        if (healer.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        clearSelection(stack);
        return beginOrSelect(healer, target, hand, stack) ? InteractionResult.CONSUME : InteractionResult.FAIL;
    }

    /**
     * Opens the body-part selection when localized treatment is available, otherwise
     * starts a whole-body treatment right away.
     */
    private boolean beginOrSelect(Player healer, LivingEntity target, InteractionHand hand, ItemStack stack) {
        // A false return makes the callers report failure, and nothing has been recorded yet at
        // that point.
        if (!validTarget(healer, target)) {
            return false;
        }
        // For targets the bridge accepts, treatment waits for a part choice: only a ServerPlayer
        // healer can open the selection, and use starts later in beginSelectedTreatment.
        if (OptionalFleshBoneMedicalBridge.eligible(target)) {
            boolean opened = healer instanceof ServerPlayer serverPlayer && OptionalFleshBoneMedicalBridge.openSelection(
                serverPlayer, target, hand, stack, treatment.name());
            if (!opened) {
                message(healer, "message.iron_and_blood.medical.no_target");
            }
            return opened;
        }
        // The whole-body path needs something to treat, as decided by canTreatWholeBody.
        if (!canTreatWholeBody(target)) {
            message(healer, "message.iron_and_blood.medical.no_target");
            return false;
        }
        // An empty part marks a whole-body treatment; if the target later becomes eligible, apply
        // and stabilization fail on the blank part.
        beginTreatment(healer, target, hand, "");
        // The treatment is recorded before m_6672_ and before the client receives the active state
        // with the full duration, so use ticks find the entry.
        healer.m_6672_(hand);
        syncTreatmentState(healer, true, hand);
        return true;
    }

    /**
     * Second step of a localized treatment, called with the chosen entity id and part; the stack
     * in that hand must still be this item and the part non-blank.
     */
    public void beginSelectedTreatment(Player healer, InteractionHand hand,
                                       int targetEntityId, String partName) {
        ItemStack stack = healer.m_21120_(hand);
        // Each rejection sends an inactive state, so the client is reset even though nothing
        // started.
        if (stack.m_41720_() != this || healer.m_9236_().f_46443_ || partName == null || partName.isBlank()) {
            syncTreatmentState(healer, false, hand);
            return;
        }
        Entity selectedEntity = healer.m_9236_().m_6815_(targetEntityId);
        LivingEntity target = selectedEntity instanceof LivingEntity living ? living : null;
        // The target is checked again because range and the other conditions may no longer hold
        // since the selection opened.
        if (!validTarget(healer, target)
                || !OptionalFleshBoneMedicalBridge.canTreat(target, partName, treatment.name())) {
            message(healer, "message.iron_and_blood.medical.failed");
            clearSelection(stack);
            syncTreatmentState(healer, false, hand);
            return;
        }
        clearSelection(stack);
        beginTreatment(healer, target, hand, partName);
        healer.m_6672_(hand);
        syncTreatmentState(healer, true, hand);
    }

    @Override
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity entity) {
        // Only a Player user on the side where f_46443_ is false gets an effect; otherwise the
        // selection data is cleared and the stack returned unchanged.
        if (level.f_46443_ || !(entity instanceof Player healer)) {
            clearSelection(stack);
            return stack;
        }
        // Null when the entry is missing or belongs to another item or hand, which makes
        // resolveTarget return null and apply fail.
        ActiveTreatment active = activeTreatment(healer, stack);
        // The healer's kit does its work while in use, so finishing only ends the treatment.
        if (treatment == MedicalTreatment.HEALER_KIT) {
            endTreatment(healer);
            return stack;
        }
        LivingEntity target = resolveTarget(level, healer, active);
        String part = active == null ? "" : active.part;
        // apply pays the endurance cost before the bridge or status call, so a failed payment
        // leaves the stack unconsumed and reports failure.
        boolean applied = apply(healer, target, part);
        if (applied) {
            // applied being true implies the target was non-null, which the sound position below
            // relies on.
            consume(stack, healer);
            level.m_5594_(null, target.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.8F, 1.1F);
        }
        message(healer, applied
                ? "message.iron_and_blood.medical.applied"
                : "message.iron_and_blood.medical.failed");
        endTreatment(healer);
        clearSelection(stack);
        return stack;
    }

    @Override
    public void m_5929_(Level level, LivingEntity entity, ItemStack stack, int remaining) {
        if (level.f_46443_ || !(entity instanceof Player healer)) {
            return;
        }
        // The recorded treatment is checked again on each use tick, and a missing or mismatched
        // entry stops use at once.
        ActiveTreatment active = activeTreatment(healer, stack);
        if (active == null) {
            stop(healer, stack);
            return;
        }
        // Keeps Epic Fight mode off while a medical item is in use.
        if (healer instanceof ServerPlayer player) {
            EpicFightMedicalCompat.tick(player);
        }
        // Bandage and tourniquet do nothing per tick; they act when use finishes.
        if (treatment != MedicalTreatment.HEALER_KIT) {
            return;
        }
        LivingEntity target = resolveTarget(level, healer, active);
        String part = active.part;
        if (target == null) {
            stop(healer, stack);
            return;
        }
        // Elapsed ticks come from the remaining count: with the kit's 72000 duration and 71950
        // remaining, elapsed is 50 and stabilization is tried.
        int elapsed = duration - remaining;
        // Eligibility is read on each tick and decides which path runs at stabilization.
        boolean localized = OptionalFleshBoneMedicalBridge.eligible(target);
        if (!active.stabilized && elapsed >= FORMAL_STABILIZATION_TICKS) {
            boolean stabilized;
            if (localized) {
                // Because of the short-circuit order, the cost is paid only once the part is
                // confirmed treatable, and the bridge's stabilize runs only after payment.
                stabilized = !part.isBlank()
                        && OptionalFleshBoneMedicalBridge.canTreat(target, part, treatment.name())
                        && pay(healer)
                        && OptionalFleshBoneMedicalBridge.stabilize(healer, target, part);
            } else {
                // Whole-body stabilization reduces bleeding by the treatment's amount and calls
                // m_5634_ with 4 on the target.
                stabilized = canTreatWholeBody(target) && pay(healer);
                if (stabilized) {
                    ObviLinStatusManager.applyMedicalTreatment(target, treatment.wholeBodyBleedingReduction());
                    target.m_5634_(4.0F);
                }
            }
            if (!stabilized) {
                stop(healer, stack);
                return;
            }
            // Setting stabilized keeps this block from running again on later ticks, and one use
            // is consumed for the stabilization.
            active.stabilized = true;
            consume(stack, healer);
            // A whole-body treatment ends right after stabilizing; only localized ones go on to
            // heal pulses.
            if (!localized) {
                message(healer, "message.iron_and_blood.medical.applied");
                healer.m_5810_();
                endTreatment(healer);
                clearSelection(stack);
                return;
            }
        }
        // After stabilization, a localized treatment heals in regular pulses.
        if (localized && active.stabilized
                && elapsed >= FORMAL_STABILIZATION_TICKS
                && (elapsed - FORMAL_STABILIZATION_TICKS) % FORMAL_HEAL_INTERVAL_TICKS == 0) {
            // A false pulse result ends the treatment.
            if (!OptionalFleshBoneMedicalBridge.pulse(target, part)) {
                stop(healer, stack);
                return;
            }
            // The counter lives on the in-memory entry, so it starts from zero for each new
            // treatment.
            int pulses = ++active.pulses;
            // One extra use is consumed every ten pulses after the first ten.
            if (pulses > 10 && (pulses - 1) % 10 == 0) {
                // For example, pulses 11, 21 and 31 each consume one use, while pulse 10 gives 9 %
                // 10 and does not.
                consume(stack, healer);
            }
        }
    }

    /**
     * Uses the localized path for eligible targets and the whole-body path otherwise; in both,
     * cost is paid only after the target is confirmed treatable, and success needs a non-empty
     * bridge result or a positive bleeding reduction.
     */
    private boolean apply(Player healer, LivingEntity target, String part) {
        if (target == null) {
            return false;
        }
        if (OptionalFleshBoneMedicalBridge.eligible(target)) {
            return !part.isBlank()
                    && OptionalFleshBoneMedicalBridge.canTreat(target, part, treatment.name())
                    && pay(healer)
                    && !OptionalFleshBoneMedicalBridge.apply(healer, target, part, treatment.name()).isEmpty();
        }
        return canTreatWholeBody(target)
                && pay(healer)
                && ObviLinStatusManager.applyMedicalTreatment(target, treatment.wholeBodyBleedingReduction()) > 0;
    }

    private boolean pay(Player healer) {
        // With endurance use disabled every treatment is free; otherwise the configured cost goes
        // to the endurance bridge with 20 as its third argument.
        if (!ObviLinConfig.MEDICAL_USE_ENDURANCE.get()) {
            return true;
        }
        // The switch expression has no default, so adding a MedicalTreatment constant without a
        // case here fails to compile.
        double cost = switch (treatment) {
            case LINEN -> ObviLinConfig.BANDAGE_STAMINA_COST.get();
            case TOURNIQUET -> ObviLinConfig.TOURNIQUET_STAMINA_COST.get();
            case HEALER_KIT -> ObviLinConfig.HEALER_KIT_STAMINA_COST.get();
        };
        return OptionalEnduranceBridge.tryConsume(healer, cost, 20);
    }

    private boolean canTreatWholeBody(LivingEntity target) {
        // && binds tighter than ||, so bleeding alone is enough for any treatment, while the
        // m_21223_ < m_21233_ comparison or wounds count only for the healer's kit.
        return ObviLinStatusManager.bleedingLevel(target) > 0
                || treatment == MedicalTreatment.HEALER_KIT
                && (target.m_21223_() < target.m_21233_()
                || ObviLinStatusManager.woundedLevel(target) > 0);
    }

    @Override
    public void m_5551_(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        // Clears the selection and, when f_46443_ is false, ends the treatment, which restores
        // Epic Fight mode and sends the inactive state.
        clearSelection(stack);
        if (!level.f_46443_ && entity instanceof Player healer) {
            endTreatment(healer);
        }
        super.m_5551_(stack, level, entity, timeLeft);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        super.m_6883_(stack, level, entity, slot, selected);
        clearSelection(stack);
        // Ends the recorded treatment once the healer's use no longer matches it: not in use, in a
        // different hand, or with a different item.
        if (!level.f_46443_ && entity instanceof Player healer) {
            ActiveTreatment active = activeTreatment(healer, stack);
            if (active != null && (!healer.m_6117_()
                    || healer.m_7655_() != active.hand
                    || healer.m_21211_().m_41720_() != this)) {
                endTreatment(healer);
            }
        }
    }

    @Override
    public int m_8105_(ItemStack stack) {
        return duration;
    }

    @Override
    public UseAnim m_6164_(ItemStack stack) {
        return UseAnim.BOW;
    }

    /**
     * A self-treatment is matched by UUID and resolves to the healer; other targets are looked up
     * by UUID on the server level, and any target failing validTarget gives null.
     */
    private static LivingEntity resolveTarget(Level level, Player healer, ActiveTreatment active) {
        if (active == null) {
            return null;
        }
        if (active.target.equals(healer.m_20148_())) {
            return validTarget(healer, healer) ? healer : null;
        }
        if (level instanceof ServerLevel serverLevel) {
            return serverLevel.m_8791_(active.target) instanceof LivingEntity target && validTarget(healer, target) ? target : null;
        }
        return null;
    }

    /**
     * The target must pass the state checks, share the healer's level and lie within squared
     * distance 25: a target 4 away gives 16 and passes, one 6 away gives 36 and fails.
     */
    private static boolean validTarget(Player healer, LivingEntity target) {
        return target != null
                && target.m_6084_()
                && !target.m_213877_()
                && target.m_9236_() == healer.m_9236_()
                && healer.m_20280_(target) <= MAX_ASSIST_DISTANCE_SQR
                && healer.m_142582_(target);
    }

    /** Whether some healer is currently treating the given entity in range. */
    public static boolean isApplyingBleedingPressure(LivingEntity target) {
        if (target == null || target.m_9236_().f_46443_ || !target.m_6084_() || target.m_213877_()) {
            return false;
        }
        // Iterating a synchronizedMap view requires holding its lock, or concurrent puts could
        // break the iteration.
        synchronized (ACTIVE_TREATMENTS) {
            for (var entry : ACTIVE_TREATMENTS.entrySet()) {
                Player healer = entry.getKey();
                ActiveTreatment active = entry.getValue();
                // An entry counts only while its healer still uses the same item in the recorded
                // hand and the target is valid for that healer; stale entries are skipped, not
                // removed.
                if (healer == null || active == null || !active.target.equals(target.m_20148_())
                        || !healer.m_6084_() || healer.m_213877_()
                        || !healer.m_6117_() || healer.m_7655_() != active.hand
                        || healer.m_21211_().m_41720_() != active.item
                        || healer.m_21120_(active.hand).m_41720_() != active.item
                        || !validTarget(healer, target)) {
                    continue;
                }
                return true;
            }
        }
        return false;
    }

    private static void consume(ItemStack stack, Player healer) {
        // Nothing is used up when the healer's f_35937_ ability flag is set; otherwise m_41763_
        // decides between m_41622_ and m_41774_ for taking one point.
        if (healer.m_150110_().f_35937_) {
            return;
        }
        if (stack.m_41763_()) {
            // The hand is captured before the call so the break callback refers to it.
            InteractionHand hand = healer.m_7655_();
            stack.m_41622_(1, healer, player -> player.m_21190_(hand));
        } else {
            stack.m_41774_(1);
        }
    }

    /**
     * Common abort path: calls m_5810_, removes the entry with its Epic Fight restore and client
     * update, and strips selection tags.
     */
    private static void stop(Player healer, ItemStack stack) {
        healer.m_5810_();
        endTreatment(healer);
        clearSelection(stack);
    }

    private void beginTreatment(Player healer, LivingEntity target,
                                InteractionHand hand, String part) {
        // put replaces any earlier entry for this healer without running its end steps;
        // EpicFightMedicalCompat.begin still keeps the first recorded mode through putIfAbsent.
        ACTIVE_TREATMENTS.put(healer,
                new ActiveTreatment(this, hand, target.m_20148_(), part == null ? "" : part));
        if (healer instanceof ServerPlayer player) {
            EpicFightMedicalCompat.begin(player);
        }
    }

    private ActiveTreatment activeTreatment(Player healer, ItemStack stack) {
        // The entry is returned only while the recorded item, the given stack and the item in the
        // recorded hand are all this item, so another medical item cannot pick up this treatment.
        ActiveTreatment active = ACTIVE_TREATMENTS.get(healer);
        return active != null && active.item == this
                && stack.m_41720_() == this
                && healer.m_21120_(active.hand).m_41720_() == this
                ? active : null;
    }

    private static void endTreatment(Player healer) {
        ActiveTreatment ended = ACTIVE_TREATMENTS.remove(healer);
        if (healer instanceof ServerPlayer player) {
            EpicFightMedicalCompat.end(player);
            // The inactive state is sent even when no entry existed, with the main hand as
            // default.
            InteractionHand hand = ended == null ? InteractionHand.MAIN_HAND : ended.hand;
            ObviLinNetwork.send(player, new MedicalTreatmentStatePacket(false, hand, 0));
        }
    }

    private void syncTreatmentState(Player healer, boolean active, InteractionHand hand) {
        if (healer instanceof ServerPlayer player) {
            // The active state carries the full duration; the inactive state carries 0.
            ObviLinNetwork.send(player, new MedicalTreatmentStatePacket(active, hand, active ? duration : 0));
        }
    }

    private static void clearSelection(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        if (tag == null) {
            return;
        }
        tag.m_128473_(PART_TAG);
        tag.m_128473_(TARGET_TAG);
        tag.m_128473_(STABILIZED_TAG);
        tag.m_128473_(PULSES_TAG);
        if (tag.m_128456_()) {
            stack.m_41751_(null);
        }
    }

    private static void message(Player player, String key) {
        player.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * Per-healer treatment record; stabilized and pulses are its only mutable fields and change
     * only in the kit's use tick.
     */
    private static final class ActiveTreatment {

        private final ObviLinMedicalItem item;
        private final InteractionHand hand;
        /**
         * Stored as a UUID, so the target is looked up again on each use.
         */
        private final UUID target;
        /**
         * Empty for whole-body treatments and never null, since beginTreatment replaces null with
         * an empty string.
         */
        private final String part;
        private boolean stabilized;
        private int pulses;

        private ActiveTreatment(ObviLinMedicalItem item, InteractionHand hand, UUID target, String part) {
            this.item = item;
            this.hand = hand;
            this.target = target;
            this.part = part;
        }
    }
}
