package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.status.NaturalRegenerationContext;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** J19: a heal is spread over the injured parts; natural regeneration is cancelled while bleeding at level 2. */
class HealingJobTest {

    @Test
    void aHealIsSpreadOverPartsAndNaturalRegenerationStopsWhileBleeding() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        host.tick(20);
        for (int i = 0; i < 8 && ObviLinStatusManager.bleedingLevel(victim) < 2; i++) {
            attacker.attack(victim);
            host.tick(20);
        }
        assertTrue(ObviLinStatusManager.bleedingLevel(victim) >= 2);

        double partsBefore = BodyDamageJobTest.totalDamage(Anatomy.body(victim));
        float healthBefore = victim.m_21223_();
        victim.m_5634_(2.0F);
        float healed = victim.m_21223_() - healthBefore;
        assertTrue(healed > 0.0F);
        assertEquals(partsBefore - healed, BodyDamageJobTest.totalDamage(Anatomy.body(victim)), 1.0e-3);

        // The food tick bracketed as the FoodData mixin does: its regeneration pulses are natural.
        float beforeRegen = victim.m_21223_();
        NaturalRegenerationContext.beginFoodTick();
        try {
            for (int i = 0; i < 80; i++) victim.m_36324_().tick(victim);
        } finally {
            NaturalRegenerationContext.endFoodTick();
        }
        assertEquals(beforeRegen, victim.m_21223_());
    }
}
