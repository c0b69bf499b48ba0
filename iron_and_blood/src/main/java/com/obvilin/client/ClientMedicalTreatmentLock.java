/*
 * Holds the client's use of a medical item in one hand for a bounded number of ticks. begin()
 * starts a provisional lock when use starts locally. serverState() confirms it with a server-given
 * duration, or cancels it and stops local use. shouldSuppressRelease() checks the lock each time
 * it is asked and drops it once it expires or no longer matches the held item. All five fields
 * make up one lock and are reset together by clear().
 */
package com.obvilin.client;

import com.obvilin.item.ObviLinMedicalItem;

import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class ClientMedicalTreatmentLock {
    private static InteractionHand lockedHand;
    private static Item lockedItem;
    private static int expiresAtTick;
    private static int confirmationDeadlineTick;
    private static boolean serverConfirmed;

    private ClientMedicalTreatmentLock() {
    }

    public static void begin(InteractionHand hand) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (player == null || hand == null) {
            clear();
            return;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof ObviLinMedicalItem)) {
            clear();
            return;
        }
        lockedHand = hand;
        lockedItem = stack.m_41720_();
        // Example: begin at tick 100 with a 60-tick use gives expiry 160 and confirmation deadline
        // 140. Without a server reply, the lock then ends at 140. A 32-tick use expires at 132,
        // before the deadline matters.
        expiresAtTick = player.f_19797_ + Math.max(1, stack.m_41779_());
        confirmationDeadlineTick = player.f_19797_ + 40;
        serverConfirmed = false;
        // Starts using the item only if it is not already in use with this hand, so a use already
        // in progress is not restarted.
        if (!player.m_6117_() || player.m_7655_() != hand) {
            player.m_6672_(hand);
        }
    }

    public static void serverState(boolean active, InteractionHand hand, int durationTicks) {
        Player player = Minecraft.m_91087_().f_91074_;
        if (!active || player == null || hand == null) {
            // Local use stops only if the item currently in use is medical, so other items keep
            // working.
            stopLocalMedicalUse(player);
            clear();
            return;
        }
        ItemStack stack = player.m_21120_(hand);
        if (!(stack.m_41720_() instanceof ObviLinMedicalItem)) {
            stopLocalMedicalUse(player);
            clear();
            return;
        }
        lockedHand = hand;
        lockedItem = stack.m_41720_();
        expiresAtTick = player.f_19797_ + Math.max(1, durationTicks);
        // Once confirmed, only expiry ends the lock.
        confirmationDeadlineTick = expiresAtTick;
        serverConfirmed = true;
        if (!player.m_6117_() || player.m_7655_() != hand) {
            player.m_6672_(hand);
        }
    }

    /**
     * Returns true only while the same medical item is still held in the locked hand, is being
     * used from that hand and has not expired, and the lock is confirmed or within its grace
     * period.
     */
    public static boolean shouldSuppressRelease(Player player) {
        if (player == null || lockedHand == null || lockedItem == null || player.f_19797_ >= expiresAtTick) {
            clear();
            return false;
        }
        ItemStack stack = player.m_21120_(lockedHand);
        if (stack.m_41619_() || stack.m_41720_() != lockedItem || !(stack.m_41720_() instanceof ObviLinMedicalItem)) {
            clear();
            return false;
        }
        // Returns false here without clearing, so the lock can apply again if use resumes with the
        // same hand before expiry.
        if (!player.m_6117_() || player.m_7655_() != lockedHand) {
            return false;
        }
        if (!serverConfirmed && player.f_19797_ >= confirmationDeadlineTick) {
            clear();
            return false;
        }
        return true;
    }

    public static void clear() {
        lockedHand = null;
        lockedItem = null;
        expiresAtTick = 0;
        confirmationDeadlineTick = 0;
        serverConfirmed = false;
    }

    private static void stopLocalMedicalUse(Player player) {
        if (player != null && player.m_6117_() && player.m_21211_().m_41720_() instanceof ObviLinMedicalItem) {
            player.m_5810_();
        }
    }
}
