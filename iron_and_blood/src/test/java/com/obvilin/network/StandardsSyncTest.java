/*
 * Checks that the standards a server sends at login (armor stats, weapon stats and toxin
 * standards) are what the resolvers use while the player is connected, and that logout drops them
 * so the local config applies again. The three helpers read values through the same resolvers, and
 * editServerConfig changes, saves and reloads the local config so that it differs from what was
 * synced. The last test feeds bad entry counts straight to two decoders.
 */
package com.obvilin.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.client.ClientToxinTooltipStandards;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.ArmorStats;

import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class StandardsSyncTest {

    private static double swordBodyDamage() {
        return WeaponStatsResolver.resolve(new ItemStack(Items.f_42383_), 1.0F).bodyDamage();
    }

    private static ArmorStats chest() {
        return ArmorStatOverrideLoader.resolve(new ItemStack(Items.f_42469_), EquipmentSlot.CHEST).orElseThrow();
    }

    private static int poisonTooltipTicks() {
        return ClientToxinTooltipStandards.standardize(new MobEffectInstance(MobEffects.f_19614_, 20, 0), 1.0F).m_19557_();
    }

    private static void editServerConfig(double poisonSeconds, List<String> weapons, List<String> armor) {
        ObviLinConfig.POISON_MINIMUM_DURATION_SECONDS.set(poisonSeconds);
        ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.set(weapons);
        ObviLinConfig.ARMOR_DEFENSE_OVERRIDES.set(armor);
        // All three values are saved and reloaded together, so they change in one step before the
        // next check.
        ObviLinConfig.SPEC.save();
        ConfigTracker.reloadConfigs();
    }

    @Test
    void joiningPlayerGetsTheStandardsAndLogoutClearsThem() throws Exception {
        StandInHost.loadMod(TestHost.RUN_DIR);
        StandInHost host = new StandInHost(List.of(Path.of(getClass().getResource("/datapacks/data_jobs").toURI())));
        // Records are cleared after the host is built, so only packets sent by this login are
        // counted.
        ObviLinNetwork.CHANNEL.clearRecords();
        ServerPlayer player = host.login("Player");

        List<SimpleChannel.Delivery> sent = ObviLinNetwork.CHANNEL.sentToClients().stream()
                .filter(d -> d.message() instanceof ArmorStatsSyncPacket || d.message() instanceof WeaponStatsSyncPacket
                        || d.message() instanceof ToxinStandardsSyncPacket).toList();
        // The three sync packets must go out in exactly this order, each only to the joining
        // player, with no delivery errors.
        assertEquals(List.of(ArmorStatsSyncPacket.class, WeaponStatsSyncPacket.class, ToxinStandardsSyncPacket.class),
                sent.stream().map(d -> d.message().getClass()).toList());
        assertTrue(sent.stream().allMatch(d -> d.player() == player));
        assertTrue(ObviLinNetwork.CHANNEL.deliveryErrors().isEmpty());
        try {
            // The server's settings change with no new sync: the client keeps what it was sent.
            editServerConfig(10.0, List.of("minecraft:iron_sword|9|5"), List.of("minecraft:iron_chestplate|12|response=soft"));
            // While logged in, the synced values still apply: body damage 7.0, a 9.0 MAIL chest
            // and 6000 tooltip ticks, not the newly set 9, 12/soft and 10 s.
            assertEquals(7.0, swordBodyDamage());
            assertEquals(new ArmorStats(9.0, ArmorResponse.MAIL), chest());
            assertEquals(6000, poisonTooltipTicks());

            host.logout();
            // After logout the local config applies: the 9|5 weapon entry gives body damage 9.0,
            // the chest entry gives 12.0 with SOFT response, and a 10 s poison minimum gives 10 ×
            // 20 = 200 tooltip ticks.
            assertEquals(9.0, swordBodyDamage());
            assertEquals(new ArmorStats(12.0, ArmorResponse.SOFT), chest());
            assertEquals(200, poisonTooltipTicks());
        } finally {
            // Puts back the default poison minimum and empty override lists whether or not the
            // assertions passed.
            editServerConfig(ObviLinConfig.POISON_MINIMUM_DURATION_SECONDS.getDefault(), List.of(), List.of());
        }
    }

    @Test
    void decodersRejectABadEntryCount() {
        FriendlyByteBuf negative = new FriendlyByteBuf(Unpooled.buffer());
        negative.m_130130_(-1);
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        tooMany.m_130130_(262_145);

        // Each buffer holds nothing but its count, -1 or 262145, and both decoders must reject it
        // with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> WeaponStatsSyncPacket.decode(negative));
        assertThrows(IllegalArgumentException.class, () -> ArmorStatsSyncPacket.decode(tooMany));
    }
}
