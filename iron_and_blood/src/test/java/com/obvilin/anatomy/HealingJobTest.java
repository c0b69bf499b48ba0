package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.TreatmentType;
import com.obvilin.status.NaturalRegenerationContext;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/**
 * A heal is spread over the injured parts; natural regeneration is cancelled while bleeding at level 2;
 * a night's sleep restores systemic loss and heals treated parts, and what it restores costs food.
 */
class HealingJobTest {

    @Test
    void aHealIsSpreadOverPartsAndNaturalRegenerationStopsWhileBleeding() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        Anatomy.cutToBleedingLevel2(host, attacker, victim);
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

    @Test
    void aNightsSleepRestoresLossAndHealsTreatedPartsForFood() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        IBodyData body = woundedAndTreated(player);
        double legBefore = body.part(BodyPart.LEFT_LEG).damage();
        float exhaustionBefore = player.m_36324_().m_150380_();

        sleep(host, player, 13_000L, 100, 0L);
        host.tick(1); // the food cost is paid at the end of the server tick

        assertEquals(0.8, body.systemicBloodLossHp(), 1.0e-9);
        assertEquals(legBefore - 0.2, body.part(BodyPart.LEFT_LEG).damage(), 1.0e-9);
        assertEquals(exhaustionBefore + 0.4F * 6.0F, player.m_36324_().m_150380_(), 1.0e-4F);
    }

    @Test
    void aShortSleepOrWakingAtNightGivesNoRecovery() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        IBodyData body = woundedAndTreated(player);
        sleep(host, player, 13_000L, 99, 0L);
        sleep(host, player, 13_000L, 200, 18_000L);
        assertEquals(1.0, body.systemicBloodLossHp(), 1.0e-9);
    }

    /** 1 HP of systemic blood loss and a left leg dressed by a healer kit. */
    private static IBodyData woundedAndTreated(ServerPlayer player) {
        IBodyData body = Anatomy.body(player);
        body.addSystemicBloodLossHp(1.0, player.m_21233_());
        body.injure(BodyPart.LEFT_LEG, 3.0, 0.0);
        assertTrue(body.applyTreatment(BodyPart.LEFT_LEG, TreatmentType.HEALER_KIT).isPresent());
        return body;
    }

    /** Lies down at dayTime lieAt, sleeps for ticks, and wakes at dayTime wakeAt. */
    private static void sleep(StandInHost host, ServerPlayer player, long lieAt, int ticks, long wakeAt) {
        host.level.standInSetDayTime(lieAt);
        player.standInStartSleeping(new BlockPos(0, 64, 0));
        host.tick(ticks);
        host.level.standInSetDayTime(wakeAt);
        player.standInStopSleeping(false, true);
    }
}
