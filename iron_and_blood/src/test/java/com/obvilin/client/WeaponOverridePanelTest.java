package com.obvilin.client;

import static com.obvilin.client.ScreenInput.click;
import static com.obvilin.client.ScreenInput.fields;
import static com.obvilin.client.ScreenInput.search;
import static com.obvilin.client.ScreenInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.obvilin.combat.WeaponStats;
import com.obvilin.combat.WeaponStatsResolver;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

class WeaponOverridePanelTest {

    /** Weapons panel: the iron sword picked with Browse Items, body damage typed, Save pressed. */
    static void saveIronSword(String bodyDamage) {
        click("Browse Items");
        search("iron_sword");
        click("minecraft:iron_sword");
        type(fields().get(1), bodyDamage);
        click("Save");
    }

    // The override saved from the Weapons panel (DD from the sword ratio) reaches the TOML and the resolver at
    // once; Delete removes it. The screen is used out of any world (Mods menu), where no server snapshot is installed.
    @Test
    void weaponOverrideSavedFromPanelChangesTheResolvedStats() throws Exception {
        ConfigScreenTest.openConfigScreen().logout();
        click("Weapons");
        saveIronSword("7");
        try {
            assertEquals(List.of("minecraft:iron_sword|7|1.4|category=sword"), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
            assertTrue(Files.readString(ConfigScreenTest.TOML).contains("minecraft:iron_sword|7|1.4|category=sword"));
            WeaponStats stats = WeaponStatsResolver.resolve(new ItemStack(Items.f_42383_), 6.0F);
            assertEquals(7.0, stats.bodyDamage(), 1.0E-9);
            assertEquals(1.4, stats.defenseDamage(), 1.0E-9);
        } finally {
            click("Delete");
        }
        assertEquals(List.of(), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
    }
}
