/*
 * Installs one optional mod's API per test, then calls OptionalMods.restart() so the bridges look
 * up their mods again and find it. The tests then check that debug size, hemostasis, hit
 * classification, corpse blood pools and shock recovery behave as they do with that mod present.
 * The install has to come before restart, because the lookup runs once per restart. Results are
 * read through the command reply callback, other players' messages, the event bus, the level's
 * blood pool data and the bridge and capability queries. After each test, uninstall clears the
 * channel's client player and removes every mod again.
 */
package com.obvilin.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
import com.obvilin.TestHost;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.api.OptionalFoesBridge;
import com.obvilin.blood.ServerBloodPoolData;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.endurance.api.EnduranceApi;
import com.obvilin.endurance.physiology.EnduranceFoodExhaustionGuard;
import com.obvilin.foesfortune.api.FoesFortuneApi;
import com.obvilin.network.HemostasisPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.parry.api.ParryApi;
import com.obvilin.status.ManualHemostasis;
import com.obvilin.status.ObviLinStatusEffects;

import dev.ragdollcorpses.server.ServerCorpseManager;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** The jobs that change when one of the four optional mods the code reaches by reflection is installed. */
class OptionalModStandInsTest {

    @AfterEach
    void uninstall() {
        SimpleChannel.setClientPlayer(null);
        OptionalMods.uninstallAll();
    }

    private static LivingEntity zombie(StandInHost host, double x, double z) {
        return (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), x, 64, z);
    }

    @Test
    void debugSizeResizesTheTargetAndTellsTheOtherOperators() {
        // Without this install, debug size answers the "required" failure shown in
        // ObviLinCommandsTest.
        FoesFortuneApi.install();
        OptionalMods.restart();
        StandInHost host = TestHost.world();
        LivingEntity zombie = zombie(host, 3.5, 0.5);
        // A second player registered as an operator, who should receive the notice sent to other
        // operators.
        ServerPlayer other = new ServerPlayer(host.server, host.level, new GameProfile(UUID.randomUUID(), "Other"));
        host.level.m_7967_(other);
        host.server.m_6846_().standInOp(other.m_36316_());
        List<String> out = new ArrayList<>();

        host.command("/obvilin debug size @e[type=minecraft:zombie,limit=1] 2", host.player(), 2, (text, ok) -> out.add(text.getString()));

        // The reply names the target by its display name and prints the scale to two decimals, so
        // 2 becomes "2.00x".
        String said = "Set " + zombie.m_7755_().getString() + " to 2.00x size.";
        assertEquals(List.of(said), out);
        // The other operator gets the same text in brackets, prefixed with the sender's name.
        assertEquals("[Player: " + said + "]", other.standInMessages().get(0).getString());
        // After the resize, the bridge reports a body damage multiplier of 2.0 for the zombie.
        assertEquals(2.0D, OptionalFoesBridge.bodyDamageMultiplier(zombie));
    }

    @Test
    void hemostasisIsRefusedWithoutStamina() {
        EnduranceApi.install();
        OptionalMods.restart();
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // Bleeding plus a held shift key set up the hemostasis request. Between the two sends,
        // only the stamina changes.
        player.m_7292_(new MobEffectInstance(ObviLinStatusEffects.BLEEDING.get(), 600, 2));
        player.setShiftKeyDown(true);
        // sendToServer takes its sender from this supplier, so the packet is handled for this
        // player.
        SimpleChannel.setClientPlayer(() -> player);
        EnduranceApi.standInSetStamina(player, 10.0D);

        // With 10 stamina the request is refused. With 100 it starts.
        ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
        assertFalse(ManualHemostasis.active(player));

        EnduranceApi.standInSetStamina(player, 100.0D);
        ObviLinNetwork.CHANNEL.sendToServer(new HemostasisPacket(true));
        assertTrue(ManualHemostasis.active(player));
        // Stops the active hemostasis before the test ends.
        ManualHemostasis.stop(player);
    }

    @Test
    void anExposedTargetChangesTheResolvedHit() {
        ParryApi.install();
        OptionalMods.restart();
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        // Both zombies stand on the same spot, so the exposed flag on one of them is the only
        // difference between the two hits.
        LivingEntity open = zombie(host, 0.5, -1.5);
        LivingEntity exposed = zombie(host, 0.5, -1.5);
        ParryApi.standInExpose(exposed, true, false);
        Map<LivingEntity, ObviLinDamageEvent> hits = new ConcurrentHashMap<>();
        // LOWEST priority runs after the other listeners. putIfAbsent keeps the first event for
        // each target and ignores later ones.
        MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, ObviLinDamageEvent.class, e -> hits.putIfAbsent(e.getTarget(), e));

        // The same 40-tick wait before each attack lets the two swings start from equal footing.
        host.tick(40);
        player.attack(open);
        host.tick(40);
        player.attack(exposed);

        assertEquals(com.obvilin.api.EffectiveHitType.EXPOSED_TARGET, hits.get(exposed).getEffectiveHitType());
        assertNotEquals(com.obvilin.api.EffectiveHitType.EXPOSED_TARGET, hits.get(open).getEffectiveHitType());
    }

    @Test
    void aCorpseGetsAPoolSeepingUnderIt() {
        ServerCorpseManager.install();
        OptionalMods.restart();
        StandInHost host = TestHost.world();
        LivingEntity zombie = zombie(host, 4.5, 4.5);
        ServerBloodPoolData pools = ServerBloodPoolData.get(host.level);
        // Counts the pools already present, so only the pools this death adds are checked.
        int before = pools.pools().size();

        zombie.m_21153_(1.0F);
        // 1000 damage from a generic source is far beyond the 1 health left, so the zombie dies
        // outright.
        zombie.m_6469_(host.level.m_269111_().generic(), 1000.0F);
        // Gives the corpse and its pool time to appear.
        host.tick(100);

        List<ServerBloodPoolData.Pool> added = new ArrayList<>(pools.pools()).subList(before, pools.pools().size());
        assertFalse(added.isEmpty());
        for (ServerBloodPoolData.Pool pool : added) {
            // Each new pool must lie within one block of where the zombie stood.
            assertTrue(new Vec3(pool.x(), 64, pool.z()).m_82554_(new Vec3(4.5, 64, 4.5)) < 1.0D, pool.x() + "," + pool.z());
        }
    }

    @Test
    void recoveredHpIsHandedToTheFoodGuard() {
        EnduranceApi.install();
        OptionalMods.restart();
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // Starts the player with 1.0 HP of systemic shock to recover from.
        BodyCapabilities.get(player).resolve().orElseThrow().addSystemicShockHp(1.0D, 10.0D);

        // 1200 ticks is one minute at 20 ticks per second, so exactly one recovery pulse runs.
        host.tick(1200);

        // One recovery pulse a minute restores 0.1 HP of shock, charged as 6 exhaustion per HP.
        assertEquals(0.6F, EnduranceFoodExhaustionGuard.standInQueued(player), 1.0E-5F);
        // 1.0 minus the 0.1 recovered leaves 0.9.
        assertEquals(0.9D, BodyCapabilities.get(player).resolve().orElseThrow().systemicShockHp(), 1.0E-9D);
    }
}
