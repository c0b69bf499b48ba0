/*
 * Removes every optional mod and restarts the bridges, then checks in one test that each bridge
 * gives its neutral answer. Multipliers and stamina give 1.0, acting and consuming succeed, guard
 * and size states are false, and the corpse lookup is null. The body screen reports zero max
 * stamina. The test also checks that recovery exhaustion still reaches the player's food without
 * the endurance mod, and that the host finds the game test holder class.
 */
package com.obvilin.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.OptionalEnduranceBridge;
import com.obvilin.api.OptionalFoesBridge;
import com.obvilin.api.OptionalParryBridge;
import com.obvilin.fleshbone.data.BodyCapabilities;
import com.obvilin.fleshbone.network.OpenBodyScreenPacket;
import com.obvilin.fleshbone.recovery.RecoveryFoodBridge;
import com.obvilin.gametest.SimpleThermalGameTests;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** A start with none of the optional mods: each bridge gives its neutral answer; the game tests' holder is found. */
class OptionalModsAbsentTest {

    @Test
    void startWithoutOptionalModsGivesNeutralAnswers() {
        // uninstallAll ends with a restart, so every bridge looks up its mod again and finds none.
        OptionalMods.uninstallAll();
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 3.5, 64, 0.5);

        assertFalse(OptionalEnduranceBridge.present());
        // Each stamina and quality query answers 1.0, which leaves any formula that multiplies by
        // it unchanged.
        assertEquals(List.of(1.0D, 1.0D, 1.0D, 1.0D, 1.0D), List.of(OptionalEnduranceBridge.stamina(player), OptionalEnduranceBridge.maxStamina(player),
                OptionalEnduranceBridge.staminaRatio(player), OptionalEnduranceBridge.bodyDamageQuality(player), OptionalEnduranceBridge.defenseDamageQuality(player)));
        // canAct and tryConsume succeed and broken is false, so nothing is blocked on stamina.
        assertTrue(OptionalEnduranceBridge.canAct(player) && OptionalEnduranceBridge.tryConsume(player, 50.0D, 10) && !OptionalEnduranceBridge.broken(player));
        // The body screen status reports 0.0 max stamina, even though the bridge itself answers
        // 1.0.
        assertEquals(0.0D, OpenBodyScreenPacket.createStatus(player, BodyCapabilities.get(player).resolve().orElseThrow()).maxStamina());

        assertEquals(1.0D, OptionalFoesBridge.bodyDamageMultiplier(zombie));
        assertEquals(1.0D, OptionalFoesBridge.defenseDamageMultiplier(zombie));
        assertFalse(OptionalFoesBridge.forceSizeScale(zombie, 2.0D));

        assertEquals(1.0D, OptionalParryBridge.riposteDefenseMultiplier(player, zombie));
        assertFalse(OptionalParryBridge.isGuarding(zombie) || OptionalParryBridge.isExposed(zombie) || OptionalParryBridge.isRecovering(zombie)
                || OptionalParryBridge.canRiposte(player, zombie) || OptionalParryBridge.isGuardingContact(zombie, host.level.m_269111_().m_269075_(player)));

        // With no corpse mod, the lookup for a new corpse returns null.
        assertNull(OptionalRagdollCorpseBridge.findNewCorpseId(host.server, zombie.m_20148_(), 6));

        // The food guard's work is done here: the queued cost lands on the player's food at the end of the tick.
        float before = player.m_36324_().m_150380_();
        // 0.6 is the cost charged for one recovery pulse in OptionalModStandInsTest.
        RecoveryFoodBridge.queueRecoveryExhaustion(player, 0.6F);
        host.tick(1);
        assertEquals(before + 0.6F, player.m_36324_().m_150380_(), 1.0E-4F);

        // The game tests run only in the game; their holder is found as the host finds it.
        assertEquals(List.of(SimpleThermalGameTests.class), StandInHost.gameTestHolders());
        // The holder must declare at least one @GameTest method.
        assertTrue(Arrays.stream(SimpleThermalGameTests.class.getDeclaredMethods()).filter(m -> m.isAnnotationPresent(GameTest.class)).count() > 0);
    }
}
