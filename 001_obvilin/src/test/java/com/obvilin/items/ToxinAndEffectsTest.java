package com.obvilin.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.combat.ToxinDoseManager;
import com.obvilin.config.ObviLinConfig;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyCapabilities;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import org.junit.jupiter.api.Test;
import standin.StandInHost;

/** J26 poison as a toxin dose, J27 minimum durations of wither and burning. */
class ToxinAndEffectsTest {

    @Test
    void poisonBecomesADoseThatDealsToxinDamageUpToTheLethalStage() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, 600, 5));
        CompoundTag dose = player.getPersistentData().m_128469_("ObviLinToxinDose");
        assertEquals(1, dose.m_128437_("Packets", 10).size());

        host.tick(400);
        assertEquals(6, ToxinDoseManager.activeTier(player));
        assertEquals(6 - 1, player.m_21124_(MobEffects.f_19614_).m_19564_());
        // Damage of the toxin type is spread onto the torso by the anatomy.
        assertTrue(BodyCapabilities.get(player).resolve().orElseThrow().part(BodyPart.TORSO).damage() > 0.0D);
        assertTrue(player.m_21223_() < 20.0F);

        host.tick(200);
        assertTrue(ToxinDoseManager.lethalStageReached(player));
        host.tick(600);
        assertFalse(player.m_6084_(), "past the lethal stage the toxin may kill");
    }

    @Test
    void witherAndBurningLastTheirMinimum() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, 40, 0));
        assertEquals(ticks(ObviLinConfig.WITHER_MINIMUM_DURATION_SECONDS.get()), player.m_21124_(MobEffects.f_19615_).m_19557_());

        player.m_7311_(20);
        host.tick(1);
        assertEquals(ticks(ObviLinConfig.BURNING_MINIMUM_DURATION_SECONDS.get()) - 1, player.m_20094_());
    }

    @Test
    void effectsLeftAlone() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        // An infinite poison is not turned into a dose.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19614_, MobEffectInstance.INFINITE_DURATION, 2));
        host.tick(1);
        assertFalse(player.getPersistentData().m_128441_("ObviLinToxinDose"));
        assertTrue(player.m_21124_(MobEffects.f_19614_).m_267577_());
        // A wither already longer than the floor keeps its own duration.
        int longer = ticks(ObviLinConfig.WITHER_MINIMUM_DURATION_SECONDS.get()) + 100;
        player.m_7292_(new MobEffectInstance(MobEffects.f_19615_, longer, 0));
        assertEquals(longer, player.m_21124_(MobEffects.f_19615_).m_19557_());
    }

    private static int ticks(double seconds) {
        return (int) Math.ceil(seconds * 20.0D);
    }
}
