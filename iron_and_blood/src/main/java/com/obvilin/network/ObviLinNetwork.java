/*
 * Builds the mod's single network channel and registers each packet type on it with a sequential
 * id. It then hands the next free id to FleshBoneNetwork so that packets registered there continue
 * the same numbering. register must run before any packet is sent or received on CHANNEL. send
 * delivers a packet to one given player only.
 */
package com.obvilin.network;

import com.obvilin.fleshbone.network.FleshBoneNetwork;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class ObviLinNetwork {

    /**
     * Both sides must report exactly this version string. A peer whose string differs fails the
     * two equality checks below and is rejected.
     */
    private static final String PROTOCOL_VERSION = "38";
    /**
     * In Forge the first predicate checks the version reported by the client and the second checks
     * the version reported by the server, and both demand an exact match.
     */
    public static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation("iron_and_blood", "main"),
            () -> PROTOCOL_VERSION,
            version -> PROTOCOL_VERSION.equals(version),
            version -> PROTOCOL_VERSION.equals(version)
    );

    private ObviLinNetwork() {
    }

    public static void register() {
        // Ids are handed out in call order starting at 0, so StopAttackSoundPacket gets 0 and
        // BloodPoolRequestPacket gets 13. Both sides must register the same packets in the same
        // order, because inserting one in the middle shifts every later id.
        int id = 0;
        CHANNEL.registerMessage(id++, StopAttackSoundPacket.class,
                StopAttackSoundPacket::encode, StopAttackSoundPacket::decode, StopAttackSoundPacket::handle);
        CHANNEL.registerMessage(id++, CombatFeedbackPacket.class,
                CombatFeedbackPacket::encode, CombatFeedbackPacket::decode, CombatFeedbackPacket::handle);
        CHANNEL.registerMessage(id++, BloodScreenSplashPacket.class,
                BloodScreenSplashPacket::encode, BloodScreenSplashPacket::decode, BloodScreenSplashPacket::handle);
        CHANNEL.registerMessage(id++, StartBloodWipePacket.class,
                StartBloodWipePacket::encode, StartBloodWipePacket::decode, StartBloodWipePacket::handle);
        CHANNEL.registerMessage(id++, BloodWipeAnimationPacket.class,
                BloodWipeAnimationPacket::encode, BloodWipeAnimationPacket::decode, BloodWipeAnimationPacket::handle);
        CHANNEL.registerMessage(id++, BleedingCameraTinglePacket.class,
                BleedingCameraTinglePacket::encode, BleedingCameraTinglePacket::decode, BleedingCameraTinglePacket::handle);
        CHANNEL.registerMessage(id++, HemostasisPacket.class,
                HemostasisPacket::encode, HemostasisPacket::decode, HemostasisPacket::handle);
        CHANNEL.registerMessage(id++, MedicalTreatmentStatePacket.class,
                MedicalTreatmentStatePacket::encode, MedicalTreatmentStatePacket::decode, MedicalTreatmentStatePacket::handle);
        CHANNEL.registerMessage(id++, ArmorStatsSyncPacket.class,
                ArmorStatsSyncPacket::encode, ArmorStatsSyncPacket::decode, ArmorStatsSyncPacket::handle);
        CHANNEL.registerMessage(id++, WeaponStatsSyncPacket.class,
                WeaponStatsSyncPacket::encode, WeaponStatsSyncPacket::decode, WeaponStatsSyncPacket::handle);
        CHANNEL.registerMessage(id++, ToxinStandardsSyncPacket.class,
                ToxinStandardsSyncPacket::encode, ToxinStandardsSyncPacket::decode, ToxinStandardsSyncPacket::handle);
        CHANNEL.registerMessage(id++, BloodPoolSyncPacket.class,
                BloodPoolSyncPacket::encode, BloodPoolSyncPacket::decode, BloodPoolSyncPacket::handle);
        CHANNEL.registerMessage(id++, BloodPoolBatchSyncPacket.class,
                BloodPoolBatchSyncPacket::encode, BloodPoolBatchSyncPacket::decode, BloodPoolBatchSyncPacket::handle);
        CHANNEL.registerMessage(id++, BloodPoolRequestPacket.class,
                BloodPoolRequestPacket::encode, BloodPoolRequestPacket::decode, BloodPoolRequestPacket::handle);
        // At this point id is 14, one past the last packet above, so FleshBoneNetwork's ids follow
        // on without clashing with these.
        FleshBoneNetwork.register(CHANNEL, id);
    }

    /**
     * PacketDistributor.PLAYER targets only this player's connection.
     */
    public static void send(ServerPlayer player, Object packet) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
