/*
 * Tests the medical items end to end through the packet flow. Using a held item makes the server
 * send an OpenBodyScreenPacket to clients; lastScreen finds the newest one, and select sends back
 * the SelectBodyPartPacket a client would, after which ticks let the treatment run. Injuries are
 * set up directly on the body capability through bleedingLeg, and results are read from the part's
 * dressing, bleeding and damage, the item stack and the player's last chat message. The test that
 * changes the server config restores it in finally.
 */
package com.obvilin.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.api.FleshBoneMedicalApi;
import com.obvilin.fleshbone.config.FleshBoneServerConfig;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.DressingType;
import com.obvilin.fleshbone.network.FleshBoneNetwork;
import com.obvilin.fleshbone.network.OpenBodyScreenPacket;
import com.obvilin.fleshbone.network.SelectBodyPartPacket;
import com.obvilin.item.ObviLinItems;
import com.obvilin.network.ObviLinNetwork;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import org.junit.jupiter.api.Test;
import net.minecraftforge.network.simple.SimpleChannel;
import standin.StandInHost;

/** Dressing a chosen part (and sneak-use removing it) or a target without anatomy, and the chirurgeon's kit. */
class MedicalItemTest {

    @Test
    void bandageDressesTheChosenLegOfABleedingPlayer() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        BodyPartState leg = bleedingLeg(player);
        // The returned stack is the one now in the hand, so its count shows how many bandages the
        // treatment used.
        ItemStack bandages = hold(player, ObviLinItems.LINEN_BANDAGE.get(), 4);

        // A use with no target entity aims at the player's own body; it returns CONSUME and sends
        // the body screen read just below.
        assertEquals(InteractionResult.CONSUME, host.use(player, null));
        OpenBodyScreenPacket screen = lastScreen();
        // The packet's parts are indexed by BodyPart ordinal, so its list follows enum order: the
        // bleeding leg is treatable and the unhurt head is not.
        assertTrue(screen.parts().get(BodyPart.LEFT_LEG.ordinal()).canTreat());
        assertFalse(screen.parts().get(BodyPart.HEAD.ordinal()).canTreat());
        select(screen, BodyPart.LEFT_LEG);
        // 100 ticks gives the chosen treatment time to finish before its results are checked.
        host.tick(100);

        assertEquals(DressingType.LINEN_BANDAGE, leg.dressing());
        assertTrue(leg.effectiveBleeding() < leg.bleeding(), "the dressing holds back the bleeding");
        assertEquals(3, bandages.m_41613_());
        assertEquals("Treatment applied.", lastMessage(player));

        // A sneaking use with the bandages still in hand removes the dressing at once, with no
        // screen, selection or ticks.
        player.setShiftKeyDown(true);
        host.use(player, null);
        assertEquals(DressingType.NONE, leg.dressing());
        assertEquals("Dressing removed.", lastMessage(player));
    }

    // A target without anatomy loses 1 bleeding level to linen, 2 to a tourniquet.
    @Test
    void nonAnatomyTargetLosesBleedingLevels() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // With this option off the pig has no anatomy, so the bandage works on its bleeding level;
        // the finally block puts true back because the config is shared with other tests.
        FleshBoneServerConfig.NON_HUMANOID_BODY_DAMAGE.set(false);
        try {
            LivingEntity pig = cutPig(host, player);
            hold(player, ObviLinItems.LINEN_BANDAGE.get(), 4);
            assertEquals(InteractionResult.CONSUME, host.use(player, pig));
            host.tick(100);
            // Level 2 from the cut, minus 1 for linen, leaves 1.
            assertEquals(1, ObviLinStatusManager.bleedingLevel(pig));
            assertEquals("Treatment applied.", lastMessage(player));

            // A fresh pig is cut, because the first one is already down to level 1.
            pig = cutPig(host, player);
            hold(player, ObviLinItems.LEATHER_TOURNIQUET.get(), 1);
            host.use(player, pig);
            host.tick(70);
            // Level 2 minus 2 for the tourniquet reaches 0.
            assertEquals(0, ObviLinStatusManager.bleedingLevel(pig));
        } finally {
            FleshBoneServerConfig.NON_HUMANOID_BODY_DAMAGE.set(true);
        }
    }

    // A tourniquet left on harms the limb once 4800 ticks after it went on, whatever the tick.
    @Test
    void tourniquetLeftOnHarmsTheLimbAt4800Ticks() {
        StandInHost host = TestHost.world();
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 4.5, 64, 0.5);
        host.tick(3);
        BodyPartState leg = bleedingLeg(zombie);
        // The API call skips item use and the body screen; its return value names the part that
        // was treated.
        assertEquals("LEFT_LEG", FleshBoneMedicalApi.apply(host.player(), zombie, "LEFT_LEG", "TOURNIQUET"));
        double injury = leg.injuryPercent();
        // 4799 ticks stays one short of the 4800-tick mark, so the injury must be unchanged; the
        // next 20 ticks cross the mark whichever tick the count started on.
        host.tick(4799);
        assertEquals(injury, leg.injuryPercent());
        host.tick(20);
        assertTrue(leg.injuryPercent() > injury);
        injury = leg.injuryPercent();
        // A further 2000 ticks with no change shows the harm is applied once and not repeated.
        host.tick(2000);
        assertEquals(injury, leg.injuryPercent());
    }

    // A fresh pig cut once with an iron sword: severe bleeding (level 2) that needs treatment.
    private static LivingEntity cutPig(StandInHost host, ServerPlayer player) {
        LivingEntity pig = (LivingEntity) host.spawn(new ResourceLocation("minecraft:pig"), 1.5, 64, 0.5);
        hold(player, Items.f_42383_, 1);
        host.tick(20);
        player.attack(pig);
        // Asserting level 2 here gives every caller a known starting level to count the removed
        // levels from.
        assertEquals(2, ObviLinStatusManager.bleedingLevel(pig));
        return pig;
    }

    @Test
    void kitStabilizesThenHealsTheChosenPart() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        BodyPartState leg = bleedingLeg(player);
        ItemStack kit = hold(player, ObviLinItems.CHIRURGEONS_KIT.get(), 1);

        host.use(player, null);
        select(lastScreen(), BodyPart.LEFT_LEG);
        // 51 ticks lets the stabilization finish while the use is still held, and the later ticks
        // go on into healing pulses.
        host.tick(51);
        assertEquals(DressingType.TREATED, leg.dressing());
        assertTrue(leg.bleeding() < 5.0D, "stabilizing leaves a tenth of the bleeding");
        // The kit is tracked by item damage, not count: one stabilization sets its damage to 1.
        assertEquals(1, kit.m_41773_());
        double damage = leg.damage();
        host.tick(60);
        assertTrue(leg.damage() < damage, "pulses heal the part while held");
        // Releasing the use stops the pulses, so the damage must not change over the next 20
        // ticks.
        host.release(player);
        damage = leg.damage();
        host.tick(20);
        assertEquals(damage, leg.damage());
    }

    @Test
    void refusedTreatments() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        hold(player, ObviLinItems.LINEN_BANDAGE.get(), 4);
        // Out of reach, then behind a wall: nothing opens.
        LivingEntity far = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 7.5, 64, 0.5);
        bleedingLeg(far);
        assertEquals(InteractionResult.FAIL, host.use(player, far));
        // Moved to x 3.5, close enough to reach, so the second failure comes from the blocks
        // placed at x 2 over heights 64 to 66 between the two.
        far.setPos(3.5, 64, 0.5);
        for (int y = 64; y <= 66; y++) host.level.m_7731_(new BlockPos(2, y, 0), Blocks.f_50069_.m_49966_(), 3);
        assertEquals(InteractionResult.FAIL, host.use(player, far));
        assertFalse(player.m_6117_());

        // No dressing to remove.
        player.setShiftKeyDown(true);
        host.use(player, null);
        assertEquals("No dressing to remove.", lastMessage(player));
        player.setShiftKeyDown(false);

        // A tourniquet on the head is refused when the selection comes back.
        BodyPartState head = bodyOf(player).part(BodyPart.HEAD);
        // The head is hurt so it has an injury to treat, yet the screen still marks it untreatable
        // for a tourniquet.
        bodyOf(player).injure(BodyPart.HEAD, 0.5D, 20.0D);
        bleedingLeg(player);
        hold(player, ObviLinItems.LEATHER_TOURNIQUET.get(), 1);
        host.use(player, null);
        assertFalse(lastScreen().parts().get(BodyPart.HEAD.ordinal()).canTreat());
        // The selection is sent anyway, as a client ignoring canTreat would; the server has to
        // refuse it, start no use and leave the head undressed.
        select(lastScreen(), BodyPart.HEAD);
        assertFalse(player.m_6117_());
        assertEquals("Treatment failed.", lastMessage(player));
        assertEquals(DressingType.NONE, head.dressing());
    }

    private static IBodyData bodyOf(LivingEntity entity) {
        // Throws if the entity has no body capability, so helpers fail at once on a target without
        // anatomy.
        return BodyCapabilities.get(entity).resolve().orElseThrow();
    }

    private static BodyPartState bleedingLeg(LivingEntity entity) {
        // Callers keep the returned state and read it again after ticks, so they rely on
        // treatments changing this state in place.
        bodyOf(entity).injure(BodyPart.LEFT_LEG, 3.0D, 40.0D);
        return bodyOf(entity).part(BodyPart.LEFT_LEG);
    }

    private static ItemStack hold(ServerPlayer player, Item item, int count) {
        ItemStack stack = new ItemStack(item, count);
        // Replaces whatever the main hand held, so a later hold swaps the item without the test
        // clearing the hand.
        player.m_8061_(EquipmentSlot.MAINHAND, stack);
        return stack;
    }

    private static OpenBodyScreenPacket lastScreen() {
        List<SimpleChannel.Delivery> sent = ObviLinNetwork.CHANNEL.sentToClients();
        // Scans from newest to oldest, so the screen answering the latest use is found even if
        // other packets followed it; the AssertionError fails the test when none was sent.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i).message() instanceof OpenBodyScreenPacket packet) return packet;
        }
        throw new AssertionError("no body screen was sent");
    }

    // What the body screen sends once a part is clicked twice.
    private static void select(OpenBodyScreenPacket screen, BodyPart part) {
        // Hand and target are taken from the screen packet, so the selection refers to the same
        // use and entity the server opened the screen for.
        FleshBoneNetwork.sendToServer(new SelectBodyPartPacket(screen.hand(), screen.targetEntityId(), part));
    }

    private static String lastMessage(ServerPlayer player) {
        List<Component> messages = player.standInMessages();
        // Reads the newest chat message; with no messages recorded the index is -1 and get throws
        // IndexOutOfBoundsException.
        return messages.get(messages.size() - 1).getString();
    }
}
