package com.obvilin.client;

import static com.obvilin.client.ScreenInput.click;
import static com.obvilin.client.ScreenInput.fields;
import static com.obvilin.client.ScreenInput.screen;
import static com.obvilin.client.ScreenInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import org.junit.jupiter.api.Test;

class ConfigScreenChecksTest {
    private static final int RED = 0xFFFF7777;
    private static final int SELECTOR_RED = 0xFFE05A4F;

    // A number field holding text turns red, and Save then neither writes nor closes.
    @Test
    void redFieldBlocksSave() {
        ConfigScreenTest.openConfigScreen();
        type(fields().get(0), "acquired_duration_ticks");
        EditBox ticks = fields().get(1);
        type(ticks, "4x");
        click("Save");

        assertEquals(RED, ticks.standInTextColor());
        assertInstanceOf(ObviLinConfigScreen.class, screen());
        assertEquals(20, ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_TICKS.get());
    }

    // Weapons panel: an unknown item id turns the selector red and saves nothing; the same selector saved
    // again from a new form replaces its entry.
    @Test
    void weaponPanelRefusesUnknownItemsAndReplacesDuplicates() {
        ConfigScreenTest.openConfigScreen();
        click("Weapons");
        type(fields().get(0), "minecraft:not_an_item");
        click("Save");
        assertEquals(SELECTOR_RED, fields().get(0).standInTextColor());
        assertEquals(List.of(), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());

        WeaponOverridePanelTest.saveIronSword("7");
        click("New");
        WeaponOverridePanelTest.saveIronSword("8");
        try {
            assertEquals(List.of("minecraft:iron_sword|8|1.6|category=sword"), ObviLinConfig.WEAPON_DAMAGE_OVERRIDES.get());
        } finally {
            click("Delete");
        }
    }

    // Entity stats panel: an id no entity type is registered under turns red and is not saved.
    @Test
    void entityPanelRefusesUnregisteredIds() {
        ConfigScreenTest.openConfigScreen();
        click("Entity stats");
        type(fields().get(0), "minecraft:not_an_entity");
        type(fields().get(1), "40");
        click("SAVE");

        assertEquals(SELECTOR_RED, fields().get(0).standInTextColor());
        assertTrue(screen().m_6702_().stream().noneMatch(w -> w instanceof Button b
                && b.getMessage().getString().equals("minecraft:not_an_entity")));
    }
}
