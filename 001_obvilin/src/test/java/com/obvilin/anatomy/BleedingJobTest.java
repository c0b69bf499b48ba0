package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinBleedingPulseEvent;
import com.obvilin.status.ObviLinBleedingDamage;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** J22: a sword cut leaves a player Bleeding; bleeding drains health with the mod's bleeding damage and posts pulses. */
class BleedingJobTest {

    @Test
    void aBleedingPlayerLosesHealthOverTicks() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        List<Double> pulses = new ArrayList<>();
        List<Boolean> bleedingDamage = new ArrayList<>();
        MinecraftForge.EVENT_BUS.addListener((ObviLinBleedingPulseEvent e) -> {
            if (e.getTarget() == victim) pulses.add(e.getAmount());
        });
        MinecraftForge.EVENT_BUS.addListener((LivingDamageEvent e) -> {
            if (e.getEntity() == victim) bleedingDamage.add(ObviLinBleedingDamage.is(e.getSource()));
        });
        host.tick(20);
        for (int i = 0; i < 8 && ObviLinStatusManager.bleedingLevel(victim) < 2; i++) {
            attacker.attack(victim);
            host.tick(20);
        }
        assertTrue(ObviLinStatusManager.bleedingLevel(victim) >= 2);
        pulses.clear();
        bleedingDamage.clear();

        victim.m_36324_().m_38705_(17); // hungry: no natural regeneration to hide the drain
        float before = victim.m_21223_();
        host.tick(200);

        assertTrue(victim.m_21223_() < before);
        assertFalse(pulses.isEmpty());
        assertFalse(bleedingDamage.isEmpty());
        assertTrue(bleedingDamage.stream().allMatch(Boolean::booleanValue));
    }
}
