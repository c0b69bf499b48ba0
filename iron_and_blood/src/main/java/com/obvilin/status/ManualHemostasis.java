/*
 * Runs a channelled, hold-to-press action that lets a bleeding player work down their bleeding
 * while slowed, with per-player state kept in the static CHANNELS map keyed by UUID. start opens a
 * channel and adds the slow modifier, and tick is expected to run for the player each server tick,
 * ending the channel through interrupt or stop when a guard fails. Each full cycle calls
 * ObviLinStatusManager.applyManualPressure, and the cycle length comes from the current bleeding
 * level. All exits go through clear, which removes both the map entry and the modifier.
 */
package com.obvilin.status;

import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.config.ObviLinConfig;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.common.ToolActions;

public final class ManualHemostasis {
    /**
     * Fixed identifier so applyMovementSlow can detect an already-present modifier and
     * removeMovementSlow can remove exactly this one.
     */
    private static final UUID MOVEMENT_MODIFIER_ID = UUID.fromString("a2d48ab3-7f52-48cb-807a-687a0f12e246");
    /**
     * Squared limit compared against x*x+z*z, so the allowed length is 0.12 per tick.
     */
    private static final double MAX_HORIZONTAL_SPEED_SQR = 0.0144;
    /**
     * 1200 ticks; heldTicks is clamped to this value.
     */
    private static final int MAX_CHANNEL_TICKS = 20 * 60;
    /**
     * A plain HashMap with no locking, so it is meant to be touched from one thread only.
     */
    private static final Map<UUID, Channel> CHANNELS = new HashMap<>();

    private ManualHemostasis() {
    }

    public static boolean start(ServerPlayer player) {
        if (!ObviLinConfig.MANUAL_HEMOSTASIS.get() || player.m_7500_() || player.m_5833_()
                || !player.m_6144_() || player.m_20142_() || movingTooFast(player)) {
            return false;
        }
        int bleedingLevel = ObviLinStatusManager.bleedingLevel(player);
        if (bleedingLevel <= 0 || !canUseHandsForPressure(player, bleedingLevel)) {
            return false;
        }
        // At bleeding level 3, when the endurance bridge is present, a stamina ratio below the
        // configured start ratio refuses the start with a sound.
        if (bleedingLevel >= 3 && OptionalEnduranceBridge.present()
                && OptionalEnduranceBridge.staminaRatio(player) < ObviLinConfig.HEMOSTASIS_BLEEDING_3_START_RATIO.get().doubleValue()) {
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 0.45F, 0.75F);
            return false;
        }
        // putIfAbsent keeps an existing channel and its heldTicks, so a repeated start does not
        // reset progress; the slow and start sound apply only when a new channel was created (null
        // return).
        Channel channel = CHANNELS.putIfAbsent(player.m_20148_(), new Channel(bleedingLevel));
        if (channel == null) {
            applyMovementSlow(player);
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.55F, 0.95F);
        }
        player.m_6858_(false);
        return true;
    }

    public static void stop(ServerPlayer player) {
        clear(player, false);
    }

    public static void interrupt(LivingEntity entity) {
        clear(entity, true);
    }

    public static boolean active(LivingEntity entity) {
        return entity != null && CHANNELS.containsKey(entity.m_20148_());
    }

    public static void tick(ServerPlayer player) {
        // With no channel, the modifier is still removed, which cleans up a slow left behind after
        // the map entry is gone.
        Channel channel = CHANNELS.get(player.m_20148_());
        if (channel == null) {
            removeMovementSlow(player);
            return;
        }
        int currentLevel = ObviLinStatusManager.bleedingLevel(player);
        boolean alive = !player.m_21224_();
        // With m_6117_ true, the channel survives only if allowsConcurrentShieldUse accepts the
        // stack returned by m_21211_.
        if (!ObviLinConfig.MANUAL_HEMOSTASIS.get() || !alive || !player.m_6144_()
                || currentLevel <= 0 || !canUseHandsForPressure(player, currentLevel)
                || player.m_6117_() && !allowsConcurrentShieldUse(player, player.m_21211_())) {
            interrupt(player);
            return;
        }
        if (player.m_20142_() || movingTooFast(player)) {
            interrupt(player);
            return;
        }
        // The level is refreshed each tick, so the cycle length and stamina cost follow bleeding
        // changes mid-channel.
        channel.bleedingLevel = currentLevel;
        int cycleTicks = channelTicks(currentLevel);
        if (!consumeCompressionStamina(player, currentLevel, cycleTicks)) {
            interrupt(player);
            return;
        }

        player.m_6858_(false);
        applyMovementSlow(player);
        // heldTicks is capped at 1200 even if cycleTicks is longer.
        channel.heldTicks = Math.min(MAX_CHANNEL_TICKS, channel.heldTicks + 1);
        if (channel.heldTicks >= cycleTicks) {
            // A false result ends the channel through stop, so no interruption sound plays.
            if (!ObviLinStatusManager.applyManualPressure(player)) {
                stop(player);
                return;
            }
            // Reset for the next cycle; e.g. with 40 cycle ticks, pressure applies on ticks 40, 80
            // and so on.
            channel.heldTicks = 0;
            player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.65F, 1.12F);
        }
    }

    private static void clear(LivingEntity entity, boolean interrupted) {
        Channel channel = CHANNELS.remove(entity.m_20148_());
        removeMovementSlow(entity);
        // The sound plays only for interrupt, and only if some progress was held in the current
        // cycle.
        if (channel != null && interrupted && channel.heldTicks > 0) {
            entity.m_9236_().m_5594_(null, entity.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 0.5F, 0.8F);
        }
    }

    private static void applyMovementSlow(LivingEntity entity) {
        AttributeInstance movement = entity.m_21051_(Attributes.f_22279_);
        if (movement == null || movement.m_22111_(MOVEMENT_MODIFIER_ID) != null) {
            return;
        }
        // With MULTIPLY_TOTAL the total is scaled by 1 + amount, so a configured multiplier of 0.6
        // gives amount -0.4 and a factor of 0.6.
        movement.m_22118_(new AttributeModifier(
                MOVEMENT_MODIFIER_ID,
                "Iron and Blood manual hemostasis",
                ObviLinConfig.HEMOSTASIS_MOVEMENT_MULTIPLIER.get() - 1.0D,
                AttributeModifier.Operation.MULTIPLY_TOTAL
        ));
    }

    private static void removeMovementSlow(LivingEntity entity) {
        AttributeInstance movement = entity.m_21051_(Attributes.f_22279_);
        if (movement != null) {
            movement.m_22120_(MOVEMENT_MODIFIER_ID);
        }
    }

    private static boolean movingTooFast(ServerPlayer player) {
        double x = player.m_20184_().f_82479_;
        double z = player.m_20184_().f_82481_;
        return x * x + z * z > MAX_HORIZONTAL_SPEED_SQR;
    }

    private static boolean consumeCompressionStamina(ServerPlayer player, int bleedingLevel, int cycleTicks) {
        if (!OptionalEnduranceBridge.present()) {
            return true;
        }
        // Spreads the level's cost ratio of max stamina over one cycle; e.g. max 100, ratio 0.3
        // and 60 cycle ticks cost 0.5 per tick.
        double costPerTick = OptionalEnduranceBridge.maxStamina(player)
                * staminaCostRatio(bleedingLevel)
                / Math.max(1, cycleTicks);
        return OptionalEnduranceBridge.tryConsume(player, costPerTick, 10);
    }

    // Light bleeding needs one free hand, heavier bleeding needs both.
    private static boolean canUseHandsForPressure(ServerPlayer player, int bleedingLevel) {
        boolean mainEmpty = player.m_21205_().m_41619_();
        boolean offhandEmpty = player.m_21206_().m_41619_();
        // Levels 0 and below also take the one-hand branch, but callers reject them first.
        return bleedingLevel <= 1 ? mainEmpty || offhandEmpty : mainEmpty && offhandEmpty;
    }

    private static boolean allowsConcurrentShieldUse(LivingEntity entity, ItemStack stack) {
        Channel channel = CHANNELS.get(entity.m_20148_());
        // Only a level 1 channel with an empty main hand and a stack that can do SHIELD_BLOCK
        // passes; no channel means false.
        return channel != null && channel.bleedingLevel == 1 && entity.m_21205_().m_41619_()
                && !stack.m_41619_() && stack.canPerformAction(ToolActions.SHIELD_BLOCK);
    }

    private static int channelTicks(int bleedingLevel) {
        double seconds = bleedingLevel == 1
                ? ObviLinConfig.HEMOSTASIS_BLEEDING_1_SECONDS.get()
                : bleedingLevel == 2 ? ObviLinConfig.HEMOSTASIS_BLEEDING_2_SECONDS.get()
                : ObviLinConfig.HEMOSTASIS_BLEEDING_3_SECONDS.get();
        // Seconds are turned into ticks at 20 per second and rounded, e.g. 2.5 s gives 50; at
        // least 1 so a tiny value cannot give a zero-length cycle.
        return Math.max(1, (int) Math.round(seconds * 20.0D));
    }

    private static double staminaCostRatio(int bleedingLevel) {
        // Any level other than 1 or 2, including above 3, uses the level 3 ratio, matching
        // channelTicks.
        return bleedingLevel == 1
                ? ObviLinConfig.HEMOSTASIS_BLEEDING_1_COST_RATIO.get()
                : bleedingLevel == 2 ? ObviLinConfig.HEMOSTASIS_BLEEDING_2_COST_RATIO.get()
                : ObviLinConfig.HEMOSTASIS_BLEEDING_3_COST_RATIO.get();
    }

    private static final class Channel {
        private int bleedingLevel;
        private int heldTicks;

        private Channel(int bleedingLevel) {
            this.bleedingLevel = bleedingLevel;
        }
    }
}
