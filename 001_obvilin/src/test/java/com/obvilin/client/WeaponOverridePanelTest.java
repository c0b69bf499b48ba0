package com.obvilin.client;

import static com.obvilin.client.ScreenInput.click;
import static com.obvilin.client.ScreenInput.fields;
import static com.obvilin.client.ScreenInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.Minecraft;
import org.junit.jupiter.api.Test;

class WeaponOverridePanelTest {

    /** Weapons panel: the iron sword picked with Browse Items, body damage typed, Save pressed. */
    static void saveIronSword(String bodyDamage) {
        click("Browse Items");
        type(fields().get(0), "iron_sword");
        Minecraft.getInstance().standInTick();
        click("minecraft:iron_sword");
        type(fields().get(1), bodyDamage);
        click("Save");
    }

    // J39: the override saved from the Weapons panel (DD from the sword ratio) reaches the TOML; Delete removes it.
    // (Its effect on WeaponStatsResolver is shadowed by the server snapshot installed at login: see the report.)
    @Test
    void weaponOverrideSavedFromPanelReachesTheToml() throws Exception {
        ConfigScreenTest.openConfigScreen();
        click("Weapons");
        saveIronSword("7");
        try {
            assertEquals(List.of("minecraft:iron_sword|7|1.4|category=sword"), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
            assertTrue(Files.readString(ConfigScreenTest.TOML).contains("minecraft:iron_sword|7|1.4|category=sword"));
        } finally {
            click("Delete");
        }
        assertEquals(List.of(), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
    }
}
