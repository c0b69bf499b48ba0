/*
 * Checks the rules around a hit: excluded targets, the vanilla-damage switch, armour responses by
 * material, how damage types are standardised, and weak points on non-humanoid mobs. In
 * @BeforeEach, a temporary data pack is written with an exclusion tag, two custom damage types and
 * an arcane tag. A new StandInHost is then built over that pack with a logged-in player. Results
 * are read from the static lists of CombatJobsTest, registered through its listen() and cleared
 * for each test. Tests that switch config values restore them in finally.
 */
package com.obvilin.combat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.api.ObviLinDamageEvent;
import com.obvilin.compat.DamageStandardResolver;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInHost;

/** The rules and error paths the combat jobs rest on. */
class CombatRulesTest {
    @TempDir
    static Path pack;
    StandInHost host;
    ServerPlayer player;

    @BeforeEach
    void world() throws IOException {
        write("tags/entity_types/excluded_entities.json", "{\"values\":[\"minecraft:pig\"]}");
        write("damage_type/hex.json", "{\"message_id\":\"hex\",\"exhaustion\":0.0,\"scaling\":\"never\"}");
        write("damage_type/odd.json", "{\"message_id\":\"odd\",\"exhaustion\":0.0,\"scaling\":\"never\"}");
        write("tags/damage_type/arcane_damage.json", "{\"values\":[\"iron_and_blood_test:hex\"]}");
        TestHost.world();
        // The host is built over the pack directory, so the tag and damage-type files written
        // above are present in this world.
        host = new StandInHost(List.of(pack));
        player = host.login("Player");
        CombatJobsTest.listen();
        CombatJobsTest.RESOLVED.clear();
        CombatJobsTest.FINAL.clear();
    }

    static void write(String path, String json) throws IOException {
        // The exclusion tag and the arcane tag go in the iron_and_blood namespace. The two damage
        // types go in iron_and_blood_test, so they are referred to as iron_and_blood_test:hex and
        // iron_and_blood_test:odd.
        String ns = path.startsWith("tags/entity_types") || path.startsWith("tags/damage_type/arcane") ? "iron_and_blood" : "iron_and_blood_test";
        Path file = pack.resolve("data/" + ns + "/" + path);
        Files.createDirectories(file.getParent());
        Files.writeString(file, json);
    }

    Mob spawn(String id, double x, double z) {
        return (Mob) host.spawn(new ResourceLocation(id), x, 64, z);
    }

    DamageSource source(String id) {
        return host.level.m_269111_().source(ResourceKey.m_135785_(Registries.f_268580_, new ResourceLocation(id)));
    }

    ObviLinDamageEvent last() {
        return CombatJobsTest.RESOLVED.get(CombatJobsTest.RESOLVED.size() - 1);
    }

    @Test
    void excludedTargetsAndVanillaDamageMobsAreLeftAlone() {
        Mob pig = spawn("minecraft:pig", 0.5, 2.5);
        Mob zombie = spawn("minecraft:zombie", 2.5, 0.5);
        // The pig is in the exclusion tag, and the second hit runs with vanilla mob damage on, so
        // neither hit is resolved. Both end at 3.0, taking the pig from 10 to 7 and the player
        // from 20 to 17.
        zombie.m_7327_(pig);
        ObviLinConfig.USE_VANILLA_MOB_DAMAGE.set(true);
        try {
            zombie.m_7327_(player);
        } finally {
            // The vanilla switch is turned back off in finally so that later tests see the mod's
            // own mob damage.
            ObviLinConfig.USE_VANILLA_MOB_DAMAGE.set(false);
        }
        assertTrue(CombatJobsTest.RESOLVED.isEmpty());
        assertEquals(List.of(3.0F, 3.0F), CombatJobsTest.FINAL);
        assertEquals(7.0F, pig.m_21223_());
        assertEquals(17.0F, player.m_21223_());
    }

    @Test
    void armourResponseFollowsTheMaterialAndStopsAWeakHit() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 1.5);
        zombie.m_7327_(player);
        // Unarmoured, the hit draws a NONE response and the damage goes through; the sets below
        // are then worn one after another against the same zombie.
        assertEquals(ArmorResponse.NONE, last().getArmorResponse());
        assertTrue(last().getHpDamage() > 0.0);
        Item[][] sets = {
            {Items.f_42407_, Items.f_42408_, Items.f_42462_, Items.f_42463_},
            {Items.f_42464_, Items.f_42465_, Items.f_42466_, Items.f_42467_},
            {Items.f_42468_, Items.f_42469_, Items.f_42470_, Items.f_42471_}};
        ArmorResponse[] responses = {ArmorResponse.SOFT, ArmorResponse.MAIL, ArmorResponse.HARD};
        for (int i = 0; i < sets.length; i++) {
            CombatJobsTest.wear(player, sets[i][0], sets[i][1], sets[i][2], sets[i][3]);
            host.tick(20);
            zombie.m_7327_(player);
            assertEquals(responses[i], last().getArmorResponse());
            // The part hit is drawn at random, so the defense is that of one piece of the set.
            assertTrue(last().getDefense() > 0.0);
            // Every material set stops this weak hit completely, so only the response type differs
            // between rounds.
            assertEquals(0.0, last().getHpDamage());
        }
    }

    @Test
    void damageTypesAreStandardizedByTagOrFallbackOrLeftUnhandled() {
        Mob zombie = spawn("minecraft:zombie", 0.5, 2.5);
        DamageSource hex = source("iron_and_blood_test:hex");
        DamageSource odd = source("iron_and_blood_test:odd");
        DamageSource fall = source("minecraft:fall");
        // The hex and odd files differ only in their message id, so the split between ARCANE and
        // GENERIC_SPECIAL comes from the arcane tag alone.
        assertEquals(ExternalDamageCurve.Profile.ARCANE, DamageStandardResolver.resolve(hex).profile());
        assertEquals(ExternalDamageCurve.Profile.GENERIC_SPECIAL, DamageStandardResolver.resolve(odd).profile());
        assertFalse(DamageStandardResolver.resolve(fall).handled());
        zombie.m_6469_(hex, 4.0F);
        // The 20-tick gap keeps the two hits apart, so each one adds its own entry to FINAL.
        host.tick(20);
        zombie.m_6469_(fall, 4.0F);
        // The arcane 4.0 is rewritten to about 0.6023, while the unhandled fall damage stays at
        // 4.0.
        assertEquals(0.6023F, CombatJobsTest.FINAL.get(0), 1e-4);
        assertEquals(4.0F, CombatJobsTest.FINAL.get(1));
    }

    @Test
    void weakPointsTakeNonHumanoidHitsButNotBosses() {
        Mob horse = spawn("minecraft:horse", 0.5, 2.5);
        Mob slime = spawn("minecraft:slime", 2.5, 0.5);
        Mob wither = spawn("minecraft:wither", -2.5, 0.5);
        // With non-humanoid body damage switched off, any body part reported for the horse and the
        // slime comes from the generic weak points.
        ObviLinConfig.ENABLE_NON_HUMANOID_BODY_DAMAGE.set(false);
        try {
            swing(horse);
            // Resolving the weak point directly, with the same attacker, direction and SWORD
            // category, gives the part name expected from the horse swing and the multiplier
            // checked at the end.
            GenericWeakPointManager.WeakPointHit hit = GenericWeakPointManager.resolve(horse, player, player,
                    DirectionResolver.resolve(player, horse), WeaponCategory.SWORD, false);
            assertEquals(hit.armorProxy().name(), last().getHitBodyPart());
            double weakPointHp = last().getHpDamage();
            swing(slime); // a single-core creature has only a critical zone and a core
            assertTrue(List.of("HEAD", "TORSO").contains(last().getHitBodyPart()), last().getHitBodyPart());
            swing(wither);
            // The wither reports no body part, so this boss takes no weak-point hit.
            assertEquals("", last().getHitBodyPart());
            ObviLinConfig.ENABLE_GENERIC_WEAK_POINTS.set(false);
            swing(horse);
            assertEquals("", last().getHitBodyPart());
            // With weak points off, the horse hit has no part. Dividing the earlier HP by this HP
            // recovers the weak point's multiplier; for example, a multiplier of 1.5 would mean
            // 6.0 HP against 4.0.
            assertEquals(hit.damageMultiplier(), weakPointHp / last().getHpDamage(), 1e-6);
        } finally {
            ObviLinConfig.ENABLE_NON_HUMANOID_BODY_DAMAGE.set(true);
            ObviLinConfig.ENABLE_GENERIC_WEAK_POINTS.set(true);
        }
    }

    void swing(Mob target) {
        // Each swing re-equips the sword and waits 20 ticks, so every hit starts from the same
        // attack state.
        player.m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));
        host.tick(20);
        player.attack(target);
    }
}
