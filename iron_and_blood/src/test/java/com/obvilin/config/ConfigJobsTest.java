/*
 * Checks how the config file's override lists and the old-file migration change resolved stats.
 * Weapon and armour entries are written as pipe-separated strings, saved and reloaded, then read
 * back through WeaponStatsResolver and ArmorStatOverrideLoader on top of the data_jobs datapack.
 * Each override test empties both lists in finally, so later tests see datapack values only. The
 * migration test points the config directory at a scratch folder and writes old-style files there.
 * It then migrates, reloads and checks the new keys before switching back to the live directory.
 */
package com.obvilin.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import com.obvilin.TestHost;
import com.obvilin.combat.ArmorResponse;
import com.obvilin.combat.WeaponCategory;
import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.data.ArmorStatOverrideLoader;
import com.obvilin.data.ArmorStats;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.fml.config.ConfigTracker;
import net.minecraftforge.fml.loading.FMLPaths;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class ConfigJobsTest {

    /**
     * Resolves the data_jobs datapack from the test resources as a filesystem path.
     */
    private static Path pack() throws Exception {
        return Path.of(ConfigJobsTest.class.getResource("/datapacks/data_jobs").toURI());
    }

    // The operator's edit of the two lists, then Forge's reload of the file (ModConfigEvent.Reloading).
    private static void editOverrides(List<String> weapons, List<String> armor) {
        ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.set(weapons);
        ObviLinConfig.ARMOR_DEFENSE_OVERRIDES.set(armor);
        ObviLinConfig.SPEC.save();
        // save writes the values to the file and reloadConfigs reads them back, so the overrides
        // take effect through the reload path, not only through the in-memory set.
        ConfigTracker.reloadConfigs();
    }

    private static WeaponStats sword(Item item) {
        // Factor 1.0F returns the unscaled configured damage.
        return WeaponStatsResolver.resolve(new ItemStack(item), 1.0F);
    }

    private static ArmorStats armor(Item item, EquipmentSlot slot) {
        // orElseThrow fails the test if no datapack or config entry covers the item in that slot.
        return ArmorStatOverrideLoader.resolve(new ItemStack(item), slot).orElseThrow();
    }

    @Test
    void tomlEntriesBeatTheDatapack() throws Exception {
        StandInHost host = TestHost.world(List.of(pack()));
        // The client leaves, taking its server snapshot: the server answers from its own rules.
        host.logout();
        try {
            // The sword entry gives 9 body damage and the axe category. The chestplate entry gives
            // 12 defense with a SOFT response.
            editOverrides(List.of("minecraft:iron_sword|9|5|category=axe"), List.of("minecraft:iron_chestplate|12|response=soft"));

            // 9, not the datapack's 7, shows that the TOML entry wins.
            assertEquals(9.0, sword(Items.f_42383_).bodyDamage());
            assertEquals(WeaponCategory.AXE, sword(Items.f_42383_).category());
            assertEquals(new ArmorStats(12.0, ArmorResponse.SOFT), armor(Items.f_42469_, EquipmentSlot.CHEST));
            host.reload(); // a /reload reloads weapon_stats; the TOML entries are applied after it again
            assertEquals(9.0, sword(Items.f_42383_).bodyDamage());
        } finally {
            // Empty lists bring back datapack-only stats for the tests that follow.
            editOverrides(List.of(), List.of());
        }
    }

    @Test
    void faultyTomlEntriesAreSkipped() throws Exception {
        TestHost.world(List.of(pack())).logout();
        try {
            // Each iron sword entry breaks one rule: a missing field, a negative value, an unknown
            // category, or an option without "=". The unknown item is skipped too, and the golden
            // sword entry is well formed. The chestplate entries have no value, a negative value
            // or an unknown response. The helmet entry carries an unrecognised type key.
            editOverrides(
                    List.of("minecraft:iron_sword|9", "minecraft:iron_sword|-1|2", "minecraft:iron_sword|9|5|category=laser",
                            "minecraft:iron_sword|9|5|sharp", "minecraft:no_such_item|9|5", "minecraft:golden_sword|6|2"),
                    List.of("minecraft:iron_chestplate", "minecraft:iron_chestplate|-3", "minecraft:iron_chestplate|12|response=plate",
                            "minecraft:iron_helmet|4|type=mail"));

            // All four iron sword entries are rejected, so the datapack's 7 stays. The golden
            // sword takes its entry's 6.
            assertEquals(7.0, sword(Items.f_42383_).bodyDamage());
            assertEquals(6.0, sword(Items.f_42430_).bodyDamage());
            // All three chestplate entries fail, which leaves the datapack's 9 with MAIL.
            assertEquals(new ArmorStats(9.0, ArmorResponse.MAIL), armor(Items.f_42469_, EquipmentSlot.CHEST));
            assertEquals(new ArmorStats(4.0, ArmorResponse.MAIL), armor(Items.f_42468_, EquipmentSlot.HEAD));
        } finally {
            editOverrides(List.of(), List.of());
        }
    }

    @Test
    void oldKeysAndFilesMigrateBeforeTheSpecLoads() throws Exception {
        TestHost.world();
        // Keeps the live config directory so finally can switch back to it.
        Path live = FMLPaths.CONFIGDIR.get();
        Path dir = Path.of("run-migration", "config").toAbsolutePath();
        if (Files.exists(dir)) {
            try (Stream<Path> files = Files.walk(dir)) {
                // Reverse order deletes files before the folders that hold them, so each folder is
                // empty when its turn comes.
                files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        Files.createDirectories(dir);
        // Old layouts: a [damage] section in this mod's common file, plus common and client files
        // under the flesh_and_bone name.
        Files.writeString(dir.resolve("iron_and_blood-common.toml"), "[damage]\nno_damage_threshold_min = 0.12\n");
        Files.writeString(dir.resolve("flesh_and_bone-common.toml"), "[body_health]\nhead_ratio = 0.3\n");
        Files.writeString(dir.resolve("flesh_and_bone-client.toml"), "[hud]\nx_offset = 17\n");
        FMLPaths.CONFIGDIR.setPath(dir);
        try {
            // Migration runs before the reload, so the spec reads files already rewritten. The old
            // [damage] section is then gone.
            ObviLinConfigMigration.migrate();
            assertFalse(Files.readString(dir.resolve("iron_and_blood-common.toml")).contains("[damage]"));
            ConfigTracker.reloadConfigs();

            // Each old key's value now reads through its new config entry.
            assertEquals(0.12, ObviLinConfig.NO_DAMAGE_THRESHOLD_MIN.get());
            assertEquals(0.3, ObviLinConfig.BODY_PART_HEAD_HEALTH_RATIO.get());
            assertEquals(17, ObviLinConfig.BODY_DAMAGE_HUD_X_OFFSET.get());
        } finally {
            FMLPaths.CONFIGDIR.setPath(live);
            // Reloads from the live directory so later tests don't see the migrated values.
            ConfigTracker.reloadConfigs();
        }
    }
}
