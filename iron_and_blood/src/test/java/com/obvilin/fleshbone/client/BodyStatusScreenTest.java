package com.obvilin.fleshbone.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.network.OpenBodyScreenPacket;
import com.obvilin.network.ObviLinNetwork;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.simple.SimpleChannel;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class BodyStatusScreenTest {

    // A fall hurts the legs; the inventory's body button asks the server, whose answer opens the body screen.
    @Test
    void inventoryButtonOpensBodyScreenWithInjuredLegs() {
        StandInHost host = TestHost.world();
        host.joinClient();
        ServerPlayer player = host.player();
        player.m_6469_(player.m_269291_().fall(), 6.0F);
        // The ticks run between the fall and the screen, so the server has handled the damage
        // before the client asks for the body screen.
        host.tick(10);
        Minecraft minecraft = Minecraft.getInstance();
        minecraft.m_91152_(new InventoryScreen(minecraft.player));

        InventoryBodyStatusButton button = (InventoryBodyStatusButton) minecraft.screen.m_6702_().stream()
                .filter(InventoryBodyStatusButton.class::isInstance).findFirst().orElseThrow();
        // Adding 5 to both of the button's coordinates puts the click inside the button instead of
        // on its corner.
        minecraft.screen.m_6375_(button.m_252754_() + 5, button.m_252907_() + 5, 0);

        assertInstanceOf(BodyHealthScreen.class, minecraft.screen);
        List<SimpleChannel.Delivery> sent = ObviLinNetwork.CHANNEL.sentToClients();
        // Only the newest delivery is read, so this relies on the answer to the click being the
        // last packet sent to any client.
        OpenBodyScreenPacket opened = (OpenBodyScreenPacket) sent.get(sent.size() - 1).message();
        Map<BodyPart, Double> damage = opened.parts().stream()
                .collect(Collectors.toMap(OpenBodyScreenPacket.PartSnapshot::bodyPart, OpenBodyScreenPacket.PartSnapshot::damageHp));
        // Summing the two legs accepts any split of the fall's damage between them.
        assertTrue(damage.get(BodyPart.LEFT_LEG) + damage.get(BodyPart.RIGHT_LEG) > 0.0D);
        assertEquals(0.0D, damage.get(BodyPart.HEAD));
        assertTrue(minecraft.standInOverlays().keySet().containsAll(List.of("body_damage", "status_filters")));
        minecraft.standInRenderFrame(0.0F);
    }
}
