/*
 * Drives a real fight between two players and then checks the three public API classes against the
 * body capability. The attacker swings every 20 ticks until the victim bleeds at level 1 or eight
 * swings pass; the part with the highest bleeding then becomes the subject for reads, a LINEN
 * treatment, removing the worst dressing and applying pressure.
 */
package com.obvilin.anatomy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvilin.TestHost;
import com.obvilin.fleshbone.anatomy.BodyPart;
import com.obvilin.fleshbone.api.FleshBoneApi;
import com.obvilin.fleshbone.api.FleshBoneMedicalApi;
import com.obvilin.fleshbone.api.FleshBoneWoundApi;
import com.obvilin.status.ObviLinStatusManager;

import net.minecraft.server.level.ServerPlayer;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

/** Another mod reads and treats a body through FleshBoneApi, FleshBoneMedicalApi and FleshBoneWoundApi. */
class AnatomyApiJobTest {

    @Test
    void anotherModReadsAndTreatsABody() {
        StandInHost host = TestHost.world();
        ServerPlayer victim = host.player();
        ServerPlayer attacker = Anatomy.swordsman(host, "Attacker", 30.0F);
        host.tick(20);
        // Stops as soon as bleeding reaches level 1, a lower bar than Anatomy.cutToBleedingLevel2;
        // if eight swings never get there, the asserts below fail.
        for (int i = 0; i < 8 && ObviLinStatusManager.bleedingLevel(victim) < 1; i++) {
            attacker.attack(victim);
            host.tick(20);
        }

        // FleshBoneApi reads what the hits did.
        BodyPart bleedingPart = java.util.Arrays.stream(BodyPart.values())
                .max(java.util.Comparator.comparingDouble(part -> Anatomy.body(victim).part(part).bleeding())).orElseThrow();
        // Each API read is compared with the capability value for the same part, within 1e-9.
        assertEquals(Anatomy.body(victim).part(bleedingPart).damage(), FleshBoneApi.status(victim, bleedingPart).orElseThrow().damage(), 1.0e-9);
        assertEquals(Anatomy.body(victim).part(bleedingPart).injuryPercent(), FleshBoneApi.injury(victim, bleedingPart.name()), 1.0e-9);
        assertTrue(FleshBoneApi.totalBleeding(victim) > 0.0);
        // TAIL is not a BodyPart name, so injury gives 0.0 rather than throwing.
        assertEquals(0.0, FleshBoneApi.injury(victim, "TAIL"));
        assertFalse(FleshBoneApi.isDowned(victim));

        // FleshBoneMedicalApi: a bandage on the leg; unknown names give nothing.
        assertTrue(FleshBoneMedicalApi.eligible(victim));
        assertTrue(FleshBoneMedicalApi.canTreat(victim, bleedingPart.name(), "LINEN"));
        // apply returns the treated part's name on success and an empty string for an unknown part
        // name, as the TAIL call shows.
        assertEquals(bleedingPart.name(), FleshBoneMedicalApi.apply(attacker, victim, bleedingPart.name(), "LINEN"));
        assertEquals("LINEN_BANDAGE", Anatomy.body(victim).part(bleedingPart).dressing().name());
        assertEquals("", FleshBoneMedicalApi.apply(attacker, victim, "TAIL", "LINEN"));
        // Treatment names match case-sensitively, so lowercase linen is refused, and a null
        // patient is refused too.
        assertFalse(FleshBoneMedicalApi.canTreat(victim, bleedingPart.name(), "linen"));
        assertFalse(FleshBoneMedicalApi.canTreat(null, bleedingPart.name(), "LINEN"));
        // With one dressing on, removeWorst returns the name of that bandaged part.
        assertEquals(bleedingPart.name(), FleshBoneMedicalApi.removeWorst(victim));

        // FleshBoneWoundApi: open wounds tracked; pressure lowers part bleeding.
        assertTrue(FleshBoneWoundApi.tracksOpenWounds(victim));
        assertTrue(FleshBoneWoundApi.openWoundLevel(victim) >= 1);
        // Pressure is judged by total bleeding before and after, so applyPressure must lower it at
        // once, not on a later tick.
        double bleeding = FleshBoneApi.totalBleeding(victim);
        assertTrue(FleshBoneWoundApi.applyPressure(victim));
        assertTrue(FleshBoneApi.totalBleeding(victim) < bleeding);
    }
}
