/*
 * Covers two scenarios. In the first, a player cut to bleeding level 2 keeps losing health over
 * 200 ticks, pulse events are posted, and every LivingDamageEvent on it carries the mod's bleeding
 * source. In the second, direct body edits show a LINEN bandage lowering one leg's bleeding while
 * the untreated leg keeps its 60.0; then a tourniquet, whose elapsed time is pushed to just under
 * its limit, damages that leg and health once.
 */
package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinBleedingPulseEvent;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.data.BodyPartState;
import com.obvilin.fleshbone.data.IBodyData;
import com.obvilin.fleshbone.medical.TreatmentType;
import com.obvilin.status.ObviLinBleedingDamage;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/**
 * A sword cut leaves a player Bleeding; bleeding drains health with the mod's bleeding damage and posts pulses;
 * a bandage slows a part's bleeding and a tourniquet hurts its limb once it has been on for 4800 ticks.
 */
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
        Anatomy.cutToBleedingLevel2(host, attacker, victim);
        assertTrue(ObviLinStatusManager.bleedingLevel(victim) >= 2);
        // Records from the cutting phase are dropped, so only the next 200 ticks are judged;
        // otherwise the sword hits' own damage sources would fail the allMatch below.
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

    @Test
    void aBandageSlowsBleedingAndATourniquetHurtsItsLimb() {
        StandInHost host = TestHost.world();
        ServerPlayer player = host.player();
        IBodyData body = Anatomy.body(player);
        // Both legs get the same injure call, so after 20 ticks the LEFT_LEG bandage is the only
        // difference between them.
        body.injure(BodyPart.LEFT_LEG, 1.0, 60.0);
        body.injure(BodyPart.RIGHT_LEG, 1.0, 60.0);
        body.applyTreatment(BodyPart.LEFT_LEG, TreatmentType.LINEN);
        host.tick(20);

        BodyPartState bandaged = body.part(BodyPart.LEFT_LEG);
        BodyPartState bare = body.part(BodyPart.RIGHT_LEG);
        assertTrue(bandaged.bleeding() < 60.0);
        assertEquals(60.0, bare.bleeding(), 1.0e-9); // level 2 needs treatment: no clotting
        assertTrue(bandaged.effectiveBleeding() < bare.effectiveBleeding());

        // The Optional from applyTreatment must be present for the tourniquet to count as applied.
        assertTrue(body.applyTreatment(BodyPart.RIGHT_LEG, TreatmentType.TOURNIQUET).isPresent());
        // Example: if player.f_19797_ % 20 is 7, this waits 13 ticks and lands on the next
        // multiple of 20.
        host.tick(20 - player.f_19797_ % 20); // treatment runs on ticks that are multiples of 20
        // The elapsed time is set by a serialize, edit, deserialize round trip on bare itself, so
        // the live part state changes in place; one more 20-tick step then takes 4780 to the 4800
        // named above.
        CompoundTag tag = bare.serializeNBT();
        tag.m_128356_("DressingElapsedTicks", 4780L);
        bare.deserializeNBT(tag);
        float health = player.m_21223_();
        host.tick(20);

        // The leg ends at exactly 2.0 damage and health at exactly 1.0 less, so the tourniquet's
        // hurt lands once in that single 20-tick step.
        assertEquals(2.0, bare.damage(), 1.0e-9);
        assertEquals(health - 1.0F, player.m_21223_(), 1.0e-4F);
    }
}
