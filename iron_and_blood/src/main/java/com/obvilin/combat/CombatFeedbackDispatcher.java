/*
 * Sends tactile feedback for attacking, being hit and guarding to one player over the
 * ObviLinNetwork channel. Each public method forwards to send, which drops null players and
 * non-positive intensities, clamps the duration and strength scales, and attaches a tempo chosen
 * from the weapon category.
 */
package com.obvilin.combat;

import com.obvilin.network.CombatFeedbackPacket;
import com.obvilin.network.CombatFeedbackType;
import com.obvilin.network.ObviLinNetwork;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.PacketDistributor;

/** Sends combat tactile feedback packets to players. */
public final class CombatFeedbackDispatcher {
    /**
     * Raises attack and received intensities by 35%; guard feedback sends its impact strength
     * unscaled.
     */
    private static final float GLOBAL_IMPACT_GAIN = 1.35F;

    private CombatFeedbackDispatcher() {
    }

    public static void attack(ServerPlayer player, float intensity, float durationScale,
                              float strengthScale, WeaponCategory category) {
        send(player, CombatFeedbackType.ATTACK,
                intensity * GLOBAL_IMPACT_GAIN, durationScale, strengthScale, category);
    }

    public static void received(ServerPlayer player, float intensity, WeaponCategory category) {
        send(player, CombatFeedbackType.RECEIVED,
                intensity * GLOBAL_IMPACT_GAIN, 1.0F, 1.0F, category);
    }

    public static void guard(ServerPlayer player, float impactStrength, WeaponCategory category) {
        send(player, CombatFeedbackType.GUARD, impactStrength, 1.0F, 1.0F, category);
    }

    private static void send(ServerPlayer player, CombatFeedbackType type, float intensity,
                             float durationScale, float strengthScale, WeaponCategory category) {
        // The check runs after the gain is applied, so only a zero or negative base intensity is
        // dropped.
        if (player == null || intensity <= 0.0F) {
            return;
        }
        ObviLinNetwork.CHANNEL.send(
                PacketDistributor.PLAYER.with(() -> player),
                new CombatFeedbackPacket(type, intensity, Math.max(0.05F, durationScale),
                        Math.max(0.0F, strengthScale), feedbackTempo(category)));
    }

    /**
     * Picks the feedback tempo for a weapon category: slower for heavy weapons,
     * faster for light ones.
     */
    private static float feedbackTempo(WeaponCategory category) {
        // A null category uses the FALLBACK tempo of 1.00.
        WeaponCategory resolved = category == null ? WeaponCategory.FALLBACK : category;
        return switch (resolved) {
            case HEAVY_SWORD, HEAVY_AXE, ARMOR_PIERCING_POLEARM, HAMMER, SCYTHE, PICKAXE -> 0.82F;
            case AXE, SPEAR, CROSSBOW, RIFLE, TRIDENT -> 0.92F;
            case SWORD, STAFF, FALLBACK -> 1.00F;
            case THRUSTING_SWORD, BOW, PISTOL -> 1.10F;
            case DAGGER, PIERCING_DAGGER, RAPIER -> 1.22F;
        };
    }
}
