/*
 * Tests blood pools from deposit to removal: ServerBloodPools.deposit fills the
 * ServerBloodPoolData store, BloodPoolBatchSyncPacket carries pools to a client built in the same
 * JVM, and the level's data storage saves and reloads them. Pools must also burn off, vanish with
 * their support, and refuse bad deposits, bad saved entries and bad packets. Static state in
 * BloodPoolParticle, SimpleChannel and Minecraft is shared between tests, so resetClient clears it
 * around each one. The world tests tick the host to let the server run, then read the pool store
 * and the channel's recorded deliveries.
 */
package com.obvilin.blood;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.client.BloodPoolParticle;
import com.obvilin.network.BloodPoolBatchSyncPacket;
import com.obvilin.network.BloodPoolRequestPacket;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.particle.ObviLinParticles;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** Sprayed drops land as pools that are saved, synced, burnt and dropped with their support. */
class BloodPoolsTest {

    /**
     * Runs both before and after each test, so a failed test cannot leave server pools, a client
     * player or a client level behind for the next one.
     */
    @BeforeEach
    @AfterEach
    void resetClient() {
        BloodPoolParticle.clearServerPools();
        SimpleChannel.setClientPlayer(null);
        Minecraft.standInReset();
    }

    @Test
    void swordHitOnZombieLeavesPoolsThatAreSyncedSavedAndLoaded() {
        StandInHost host = TestHost.world();
        ClientLevel clientLevel = new ClientLevel();
        Minecraft.m_91087_().standInSetLevel(clientLevel);
        // Without this provider, the pools synced to the client would create no particles, and the
        // client count compared with the server store below could never match.
        Minecraft.m_91087_().f_91061_.register(ObviLinParticles.BLOOD_POOL.get(), BloodPoolParticle.Provider::new);
        // Packets the client sends to the server are credited to the host's player.
        SimpleChannel.setClientPlayer(host::player);
        ObviLinNetwork.CHANNEL.clearRecords();
        host.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        Entity zombie = host.spawn(new ResourceLocation("minecraft", "zombie"), 0.5, 64, 2.5);
        host.tick(20);
        // Twenty ticks after setup, before any pool exists, the client must already have asked for
        // pools and the server must have answered with a batch marked as the end of the snapshot.
        assertTrue(ObviLinNetwork.CHANNEL.sentToServer().stream()
                .anyMatch(d -> d.player() == host.player() && d.message() instanceof BloodPoolRequestPacket));
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().stream()
                .anyMatch(d -> d.message() instanceof BloodPoolBatchSyncPacket batch && batch.snapshotEnd()));

        host.player().attack(zombie);
        host.tick(60);

        ServerLevel level = host.level;
        // A copy is taken so the comparison after the reload keeps this snapshot even if the store
        // changes.
        List<ServerBloodPoolData.Pool> pools = List.copyOf(ServerBloodPoolData.get(level).pools());
        assertFalse(pools.isEmpty());
        for (ServerBloodPoolData.Pool pool : pools) {
            // Every pool lies on an upward face 0.003 above the floor at y 64, and its support is
            // the block below its column: a pool at x 0.7, z 3.2 rests on block (0, 63, 3).
            assertEquals(Direction.UP, pool.surfaceFace());
            assertEquals(64.003, pool.y(), 1.0E-9);
            assertEquals(new BlockPos((int) Math.floor(pool.x()), 63, (int) Math.floor(pool.z())), pool.support().block());
        }
        // Only particles that are still alive are counted, and there must be exactly one per
        // server pool.
        long clientPools = Minecraft.m_91087_().f_91061_.standInParticles().stream()
                .filter(particle -> particle instanceof BloodPoolParticle && particle.m_107276_()).count();
        assertEquals(pools.size(), clientPools);

        // The save and reload round trip must keep the pools in the same order, with the same id,
        // position, deposits and support.
        level.m_8895_().standInSave();
        level.m_8895_().standInReload();
        List<ServerBloodPoolData.Pool> loaded = List.copyOf(ServerBloodPoolData.get(level).pools());
        assertEquals(pools.size(), loaded.size());
        for (int i = 0; i < pools.size(); i++) {
            assertEquals(pools.get(i).id(), loaded.get(i).id());
            assertEquals(pools.get(i).x(), loaded.get(i).x());
            assertEquals(pools.get(i).z(), loaded.get(i).z());
            assertEquals(pools.get(i).deposits(), loaded.get(i).deposits());
            assertEquals(pools.get(i).support(), loaded.get(i).support());
        }
    }

    @Test
    void poolNextToFireBurnsOff() {
        StandInHost host = TestHost.world();
        // A pool of 4 deposits, centred on block column (3, 3) at floor height.
        ServerBloodPools.deposit(host.level, 3.5, 64.003, 3.5, 4);
        ServerBloodPoolData.Pool pool = ServerBloodPoolData.get(host.level).pools().iterator().next();
        assertFalse(pool.burning());

        // Placing this block in the pool's own space at y 64 marks the pool burning at once,
        // without a tick.
        host.level.m_46597_(new BlockPos(3, 64, 3), Blocks.f_50083_.m_49966_());
        assertTrue(pool.burning());
        // The pool survives 99 ticks of burning and is gone on the 100th. The records are cleared
        // just before that tick, so the removal batch found must come from it and must list
        // exactly this pool's id.
        host.tick(99);
        assertEquals(1, ServerBloodPoolData.get(host.level).pools().size());
        ObviLinNetwork.CHANNEL.clearRecords();
        host.tick(1);

        assertTrue(ServerBloodPoolData.get(host.level).pools().isEmpty());
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().stream().anyMatch(d -> d.player() == host.player()
                && d.message() instanceof BloodPoolBatchSyncPacket batch && batch.removals().equals(List.of(pool.id()))));
    }

    @Test
    void removingTheBlockUnderAPoolRemovesIt() {
        StandInHost host = TestHost.world();
        // Centred over block (-3, 63, 5), since floor(-2.5) is -3 and floor(5.5) is 5; that is the
        // support replaced below.
        ServerBloodPools.deposit(host.level, -2.5, 64.003, 5.5, 3);
        long id = ServerBloodPoolData.get(host.level).pools().iterator().next().id();

        host.level.m_46597_(new BlockPos(-3, 63, 5), Blocks.f_50016_.m_49966_());
        // Within 40 ticks the pool must be dropped, and a batch naming its id among the removals
        // must reach the host's player.
        host.tick(40);

        assertTrue(ServerBloodPoolData.get(host.level).pools().isEmpty());
        assertTrue(ObviLinNetwork.CHANNEL.sentToClients().stream().anyMatch(d -> d.player() == host.player()
                && d.message() instanceof BloodPoolBatchSyncPacket batch && batch.removals().contains(id)));
    }

    @Test
    void nonFiniteOrUnsupportedDepositsLeaveNoPool() {
        StandInHost host = TestHost.world();
        // A NaN x, an infinite y and a point the test expects to have nothing beneath it must each
        // be refused without creating a pool.
        ServerBloodPools.deposit(host.level, Double.NaN, 64.003, 0.5, 3);
        ServerBloodPools.deposit(host.level, 0.5, Double.POSITIVE_INFINITY, 0.5, 3);
        ServerBloodPools.deposit(host.level, 0.5, 70.5, 0.5, 3);

        assertTrue(ServerBloodPoolData.get(host.level).pools().isEmpty());
    }

    @Test
    void invalidSavedEntriesAreDroppedOnLoad() {
        StandInHost host = TestHost.world();
        ListTag list = new ListTag();
        // Of these five entries, only id 5 is valid. The others carry id 0, a NaN x, a dilution of
        // 1.0 or a burn count of 100, and the test expects each of them to be dropped.
        list.add(savedPool(5, 1.5, 0.2F, 0));
        list.add(savedPool(0, 2.5, 0.2F, 0));
        list.add(savedPool(6, Double.NaN, 0.2F, 0));
        list.add(savedPool(7, 3.5, 1.0F, 0));
        list.add(savedPool(8, 4.5, 0.2F, 100));
        CompoundTag root = new CompoundTag();
        // The saved next id is 1, which is lower than the kept id 5.
        root.m_128356_("NextId", 1L);
        root.m_128365_("Pools", list);
        // Writing the tag under the store's key and then reloading makes the store read it as if
        // it had been saved earlier.
        host.level.m_8895_().standInSaved().put("iron_and_blood_blood_pools", root);
        host.level.m_8895_().standInReload();

        ServerBloodPoolData data = ServerBloodPoolData.get(host.level);
        assertEquals(List.of(5L), data.pools().stream().map(ServerBloodPoolData.Pool::id).toList());
        // The new pool must get id 6: one past the highest kept id rather than the saved NextId of
        // 1. That id was also used by a dropped entry, so only kept entries count.
        ServerBloodPools.deposit(host.level, -4.5, 64.003, -4.5, 1);
        assertTrue(data.pools().stream().anyMatch(pool -> pool.id() == 6L));
    }

    @Test
    void batchWithBadCountOrDownFaceIsRejected() {
        // A count one above MAX_ENTRIES must be refused at decode, before any entry is read.
        FriendlyByteBuf tooMany = new FriendlyByteBuf(Unpooled.buffer());
        tooMany.m_130130_(BloodPoolBatchSyncPacket.MAX_ENTRIES + 1);
        tooMany.writeBoolean(true);
        assertThrows(IllegalArgumentException.class, () -> BloodPoolBatchSyncPacket.decode(tooMany));

        // An entry facing down or with a dilution of 1.5 is refused. The same entry facing up with
        // a dilution of 0.5 decodes, even with the NaN float written after the face.
        assertThrows(IllegalArgumentException.class, () -> BloodPoolBatchSyncPacket.decode(oneEntry(Direction.DOWN, 0.5F)));
        assertThrows(IllegalArgumentException.class, () -> BloodPoolBatchSyncPacket.decode(oneEntry(Direction.UP, 1.5F)));
        assertEquals(1, BloodPoolBatchSyncPacket.decode(oneEntry(Direction.UP, 0.5F)).entries().size());
    }

    /**
     * Builds one saved pool entry. Y, z and deposits are fixed, so entries differ only in id, x,
     * dilution and burn ticks.
     */
    private static CompoundTag savedPool(long id, double x, float dilution, int burnTicks) {
        CompoundTag tag = new CompoundTag();
        tag.m_128356_("Id", id);
        tag.m_128347_("X", x);
        tag.m_128347_("Y", 64.003);
        tag.m_128347_("Z", 0.5);
        tag.m_128405_("Deposits", 3);
        tag.m_128350_("Dilution", dilution);
        tag.m_128405_("BurnTicks", burnTicks);
        return tag;
    }

    /**
     * Writes a one-entry batch by hand in the order the decoder reads it: the count, a flag, a
     * long of 3, x, y, z, then the remaining fields. Only the face and the dilution change between
     * calls.
     */
    private static FriendlyByteBuf oneEntry(Direction face, float dilution) {
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        buffer.m_130130_(1);
        buffer.writeBoolean(false);
        buffer.writeLong(3L);
        buffer.writeDouble(0.5);
        buffer.writeDouble(64.003);
        buffer.writeDouble(0.5);
        buffer.m_130130_(2);
        buffer.writeFloat(dilution);
        buffer.writeBoolean(false);
        buffer.m_130068_(face);
        buffer.writeFloat(Float.NaN);
        buffer.m_130130_(0);
        buffer.writeBoolean(false);
        buffer.m_130130_(0);
        return buffer;
    }
}
