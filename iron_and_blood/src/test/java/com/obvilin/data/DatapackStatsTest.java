/*
 * Loads the data_jobs or data_faults datapack into a host world and checks the stats it gives
 * weapons, armour, entities and bosses, either from the inspect commands' text or straight from
 * the resolvers. One test also writes a user entity_stats.json into the config directory before
 * the world is built, so it is merged with the datapack, and deletes it afterwards. Bad files and
 * entries are expected to be skipped one at a time. Unknown category and response values fall back
 * instead of dropping the whole entry.
 */
package com.obvilin.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.obvilin.TestHost;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.BossProfileResolver;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class DatapackStatsTest {

    /**
     * The checked URISyntaxException is rethrown unchecked, so tests can call pack inside
     * expressions without a throws clause.
     */
    static Path pack(String name) {
        try {
            return Path.of(DatapackStatsTest.class.getResource("/datapacks/" + name).toURI());
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Runs at permission 4 as the host player. Lines are stored without a success prefix, so they
     * compare as the command wrote them.
     */
    static List<String> run(StandInHost host, String command) {
        List<String> out = new ArrayList<>();
        host.command(command, host.player(), 4, (line, success) -> out.add(line.getString()));
        return out;
    }

    @Test
    void weaponStatsFileGivesIronSwordItsStats() {
        StandInHost host = TestHost.world(List.of(pack("data_jobs")));
        host.player().m_8061_(EquipmentSlot.MAINHAND, new ItemStack(Items.f_42383_));

        // Sent without a leading slash.
        List<String> out = run(host, "obvilin inspect hand");

        // The source line names the datapack weapon_stats file as where the stats come from.
        assertTrue(out.contains("  source=datapack weapon_stats override"), out.toString());
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  category=SWORD")), out.toString());
        // BD 7 and DD 4 are the datapack's values for the iron sword.
        assertTrue(out.stream().anyMatch(l -> l.startsWith("  BD=7.00") && l.contains("DD=4.00")), out.toString());
    }

    @Test
    void armorStatsFileGivesChestplateItsDefense() {
        StandInHost host = TestHost.world(List.of(pack("data_jobs")));
        host.player().m_8061_(EquipmentSlot.CHEST, new ItemStack(Items.f_42469_));

        List<String> out = run(host, "obvilin inspect armor");

        assertTrue(out.contains("  source=datapack/config defense profile, response=MAIL"), out.toString());
        // Defense 9 with MAIL response comes from the datapack's chestplate entry.
        assertTrue(out.stream().anyMatch(l -> l.contains("defense=9.00")), out.toString());
    }

    @Test
    void entityStatsFileAndUserFileMergeForASpawnedZombie() throws Exception {
        // The file goes into the live config directory, so finally deletes it.
        Path userFile = FMLPaths.CONFIGDIR.get().resolve("iron_and_blood/entity_stats.json");
        Files.createDirectories(userFile.getParent());
        // The pig entry's bad value skips that entry alone; the zombie entry after it still loads.
        Files.writeString(userFile, "{\"entries\":[{\"entity\":\"minecraft:pig\",\"max_health\":\"lots\"},"
                + "{\"entity\":\"minecraft:zombie\",\"max_health\":40}]}");
        try {
            // The world is built after the file exists, so the merge picks the file up.
            StandInHost host = TestHost.world(List.of(pack("data_jobs")));
            LivingEntity zombie = (LivingEntity) host.spawn(new ResourceLocation("minecraft:zombie"), 3, 64, 0);

            // The base of 40 comes from the user file. Natural defense 3 is a value the user file
            // does not set.
            assertEquals(40.0, zombie.m_21051_(Attributes.f_22276_).m_22115_());
            assertEquals(3.0, EntityStatOverrideLoader.naturalDefense(zombie).getAsDouble());
        } finally {
            Files.delete(userFile);
            // Rebuilds the world after deletion, so values loaded from the user file don't carry
            // into later tests.
            TestHost.world();
        }
    }

    @Test
    void bossProfileSetsHealthAndDamageTaken() {
        StandInHost host = TestHost.world(List.of(pack("data_jobs")));
        LivingEntity golem = (LivingEntity) host.spawn(new ResourceLocation("minecraft:iron_golem"), 3, 64, 0);

        // The boss profile gives the golem a base of 50 and halves the damage it takes.
        assertEquals(50.0, golem.m_21051_(Attributes.f_22276_).m_22115_());
        assertEquals(0.5, BossProfileResolver.damageTakenMultiplier(golem));
    }

    @Test
    void faultyFilesAndEntriesAreSkippedOrFallBack() {
        // Only data_faults is loaded, so every value below comes from what survives its faults.
        TestHost.world(List.of(pack("data_faults")));

        // The non-object file, the files with a bad value and the bad and unknown ids are skipped;
        // the good id keeps the entry, and its unknown category falls back.
        WeaponStats golden = WeaponStatsResolver.resolve(new ItemStack(Items.f_42430_), 1.0F);
        // The golden sword's 3 comes from the one entry with a good id.
        assertEquals(3.0, golden.bodyDamage());
        assertEquals(WeaponCategory.FALLBACK, golden.category());
        // A misspelled response is HARD; an entry with no defense value is skipped.
        assertEquals(ArmorResponse.HARD, ArmorStatOverrideLoader.resolve(new ItemStack(Items.f_42468_), EquipmentSlot.HEAD).orElseThrow().response());
        // The FEET lookup resolves empty.
        assertTrue(ArmorStatOverrideLoader.resolve(new ItemStack(Items.f_42471_), EquipmentSlot.FEET).isEmpty());
    }
}
