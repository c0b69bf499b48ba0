/*
 * Opens the mod's config screen and checks that an edited number reaches both the live config
 * value and the common TOML file under the run directory. Other screen tests reuse
 * openConfigScreen and TOML.
 */
package com.obvilin.client;

import static com.obvilin.client.ScreenInput.click;
import static com.obvilin.client.ScreenInput.fields;
import static com.obvilin.client.ScreenInput.screen;
import static com.obvilin.client.ScreenInput.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import com.obvilin.TestHost;
import com.obvilin.config.ObviLinConfig;

import net.minecraft.client.Minecraft;
import net.minecraftforge.client.ConfigScreenHandler;
import net.minecraftforge.fml.ModLoadingContext;
import org.junit.jupiter.api.Test;

import standin.StandInHost;

class ConfigScreenTest {
    static final Path TOML = TestHost.RUN_DIR.resolve("config/iron_and_blood-common.toml");

    /** Mods -> Iron and Blood -> Config: the screen the mod registered, over no parent. */
    static StandInHost openConfigScreen() {
        StandInHost host = TestHost.world();
        host.joinClient();
        Minecraft minecraft = Minecraft.getInstance();
        // orElseThrow fails the calling test at once if no config screen factory was registered.
        minecraft.m_91152_(ModLoadingContext.get().getExtensionPoint(ConfigScreenHandler.ConfigScreenFactory.class)
                .orElseThrow().screenFunction().apply(minecraft, null));
        return host;
    }

    // A number typed into a found setting is saved to the TOML.
    @Test
    void savesAChangedNumber() throws Exception {
        openConfigScreen();
        // The first field takes the name of the setting to find; only after that search does the
        // second field edit that setting.
        type(fields().get(0), "acquired_duration_ticks");
        try {
            type(fields().get(1), "45");
            click("Save");

            // A null screen shows that Save closed the screen after writing.
            assertNull(screen());
            assertEquals(45, ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_TICKS.get());
            assertTrue(Files.readString(TOML).contains("acquired_duration_ticks = 45"));
        } finally {
            // The value is restored to 20 and saved in finally, because other screen tests expect
            // the default of 20 in the same config and file.
            ObviLinConfig.STEALTH_ACQUIRED_DEFENSE_TICKS.set(20);
            ObviLinConfig.SPEC.save();
        }
    }
}
